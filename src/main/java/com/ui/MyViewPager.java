package com.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The effect panel's pager. Swiping can be switched off, and it carries the panel's mode: in
 * select mode a tap applies an effect, in edit mode it marks a favourite.
 */
public class MyViewPager extends ViewPager {

	private boolean scrollEnabled = true;
	private boolean edit = false;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScroll(boolean scroll) {
		scrollEnabled = scroll;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public boolean isSelectMode() {
		return !edit;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}
}
