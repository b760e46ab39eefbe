/*
 * A horizontal scroll view that keeps its scroll position at least one pixel away from both ends.
 * Only scroll changes that land strictly inside that range are passed to the superclass and to an
 * optional listener. Positions at either end are pushed back by scrollTo instead of being
 * reported.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {

    private ScrollChangeListener onScrollChangeListener;
    
    public HScrollView(Context context) {
        super(context);
    }
    
    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setOnScrollChangeListener(ScrollChangeListener l) {
        onScrollChangeListener = l;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The maximum offset is the content width minus the visible width. With 1000 px of content
        // in a 400 px view the maximum is 600, so offset 0 moves to 1 and offset 600 moves to 599.
        int maxScrollAmount = computeHorizontalScrollRange() - getWidth();
        int curScrollAmount = l;
        if (curScrollAmount < 1) {
            scrollTo(1, 0);
        } else if (curScrollAmount >= maxScrollAmount) {
            scrollTo(maxScrollAmount - 1, 0);
        } else {
            // Only this branch reports a scroll. Clamped positions reach neither the superclass
            // nor the listener.
            super.onScrollChanged(l, t, oldl, oldt);
            if (onScrollChangeListener != null) {
                onScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
            }
        }
    }
    
    /**
     * Receives the new left and top offsets, followed by the old ones, in the same order as
     * View.onScrollChanged.
     */
    public interface ScrollChangeListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

}
