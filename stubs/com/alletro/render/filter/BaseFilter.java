/*
 * Stand-in for the app's decoration (sticker) filter base (the app's GL renderer is not in the
 * project; see README). A decoration is appended to the effect filter of a photo; while
 * skipProcessing is set it takes no animation steps, so a one-shot render keeps its state.
 */
package com.alletro.render.filter;

import com.alletro.filter.PassThroughFilter;

public class BaseFilter extends PassThroughFilter {
    protected boolean skipProcessing;

    public void setSkipProcessing(boolean skip) {
        this.skipProcessing = skip;
    }
}
