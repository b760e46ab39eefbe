/*
 * Pull-to-refresh without a header view. On down it records whether the list is at its top. On up
 * it calls refresh() if the finger has moved down at least 60 dp since the down. The status text
 * is drawn over the list in dispatchDraw, and a null message draws nothing. The refreshing flag
 * blocks new reloads until notifyDidRefresh or notifyRefreshError clears it.
 */
package com.wshz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import milero.activity.R;

/**
 * A list that asks its listener to reload when it is pulled down from the top. The state of a
 * reload is written over the top of the list until the listener reports it done.
 */
public class LazyListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh(LazyListView view);
	}

	private OnRefreshListener listener;
	private boolean refreshEnabled = true;
	private boolean refreshing = false;
	private boolean pullStarted = false;
	private float downY;
	/**
	 * For example, 90 px at density 1.5.
	 */
	private final float pullDistance;
	private String message;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LazyListView(Context context) {
		this(context, null);
	}

	public LazyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		pullDistance = 60 * density;
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(14 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setLazyListListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public BaseAdapter getAdapter() {
		// Callers must set a BaseAdapter, or this cast fails.
		return (BaseAdapter) super.getAdapter();
	}

	public void enableRefresh(boolean enabled) {
		refreshEnabled = enabled;
	}

	public void notifyDidRefresh() {
		refreshing = false;
		showMessage(null);
	}

	public void notifyRefreshError() {
		refreshing = false;
		// The error text stays drawn until the next refresh or notifyDidRefresh.
		showMessage(getContext().getString(R.string.lazylist_refresh_failed));
	}

	/**
	 * Starts a reload unless one is running or reloading is switched off.
	 */
	public void refresh() {
		// Without a listener this does nothing, and refreshing stays false.
		if (!refreshEnabled || refreshing || listener == null) {
			return;
		}
		refreshing = true;
		showMessage(getContext().getString(R.string.lazylist_refreshing));
		// The listener must end with notifyDidRefresh or notifyRefreshError, or no later pull can
		// start a reload.
		listener.onRefresh(this);
	}

	private void showMessage(String text) {
		message = text;
		invalidate();
	}

	private boolean isAtTop() {
		// An empty list counts as at its top. Otherwise the first row must be visible with its top
		// not above the list padding.
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			// Decided only at the down event, so a gesture that scrolls back to the top midway
			// does not count.
			pullStarted = isAtTop();
			break;
		case MotionEvent.ACTION_UP:
			// Measured as a straight difference from the down point, so moving up and back down
			// again still counts.
			if (pullStarted && ev.getY() - downY >= pullDistance) {
				refresh();
			}
			pullStarted = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			pullStarted = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (message != null) {
			// ascent() is negative, so the baseline sits the text's full ascent plus 8 px below
			// the top padding, keeping the text inside the view.
			canvas.drawText(message, getWidth() / 2f, getPaddingTop() - textPaint.ascent() + 8,
					textPaint);
		}
	}
}
