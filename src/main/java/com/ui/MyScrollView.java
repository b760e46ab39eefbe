/*
 * A vertical scroll view whose scrolling can be switched off. While disabled, it both refuses
 * touch events and declines to intercept them, so it cannot scroll and touches reach its children.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	private boolean scrollEnabled = true;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scrolling is enabled by default. A change applies from the next touch event.
	 */
	public void setScroll(boolean scroll) {
		scrollEnabled = scroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled ? super.onTouchEvent(ev) : false;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

}
