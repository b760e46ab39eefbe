package com.ui;

import android.content.Context;
import android.view.View;

/**
 * An empty view laid behind the content of its parent. It reports when the area it fills changes
 * size (first layout, a banner or bar taking space), so the owner can lay out again.
 */
public class TouchDetectView extends View {

    public interface OnDetectListener {
        void onDetect();
    }

    private OnDetectListener listener;

    public TouchDetectView(Context context) {
        super(context);
    }

    public void setOnDetectListener(OnDetectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onDetect();
        }
    }
}
