/*
 * Extends ListView so that a downward drag at the top opens a header and an upward drag at the end
 * lifts the footer. Releasing past a density-scaled distance starts a refresh or a load and calls
 * the listener. onTouchEvent keeps the raw Y of the previous event and sends each move to
 * pullHeader or pullFooter. On release or cancel it decides whether to start and then snaps back.
 * The refreshing and loading flags block repeat calls until stopRefresh or stopLoadMore clears
 * them.
 */
package com.ui.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with pull-to-refresh at its top (XListViewHeader) and pull-up or tap to load more at
 * its bottom (XListViewFooter). The listener's a() asks for a refresh and b() for more items; the
 * list's own a() and b() end them.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		/** refresh */
		void onRefresh();

		/** load more */
		void onLoadMore();
	}

	// a pull moves the header or footer by the finger's distance divided by this
	private static final float PULL_RESISTANCE = 1.8f;

	private XListViewHeader header;
	private XListViewFooter footer;
	private IXListViewListener listener;
	/**
	 * -1 means no move has been tracked since the last up or cancel, so the first move after that
	 * gives dy 0.
	 */
	private float lastY = -1;
	/**
	 * Visible header height in pixels, kept at 0 or more.
	 */
	private int headerPull;
	private final int refreshDistance;
	private final int loadDistance;
	private boolean refreshEnabled = true;
	private boolean refreshing;
	private boolean loadEnabled;
	private boolean loading;
	private boolean footerAdded;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// For example, at density 2 this is 120 px, which takes about 216 px of finger travel (120
		// × 1.8).
		refreshDistance = (int) (60 * density);
		loadDistance = (int) (50 * density);
		header = new XListViewHeader(context);
		addHeaderView(header);
		footer = new XListViewFooter(context);
		// The footer stays hidden until setPullLoadEnable(true).
		footer.hideContent();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added only once, however often an adapter is set.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
		if (!enable) {
			headerPull = 0;
			header.setVisiableHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		if (enable) {
			// Enabling again also drops any load still marked as running.
			loading = false;
			footer.showContent();
			footer.setState(0);
			footer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			footer.hideContent();
			footer.setOnClickListener(null);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/** Ends a refresh: the header closes. */
	public void stopRefresh() {
		refreshing = false;
		header.setState(0);
		headerPull = 0;
		header.setVisiableHeight(0);
	}

	/** Ends a load of more items. */
	public void stopLoadMore() {
		loading = false;
		footer.setState(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header takes the move while the first row is visible and the header is already
			// open or the drag goes down. Returning true keeps the list from scrolling at the same
			// time.
			if (refreshEnabled && getFirstVisiblePosition() == 0 && (headerPull > 0 || dy > 0)) {
				pullHeader(dy / PULL_RESISTANCE);
				return true;
			} else if (loadEnabled && getLastVisiblePosition() == getCount() - 1
					&& (footer.getBottomMargin() > 0 || dy < 0)) {
				// dy is negative for an upward drag, so it is negated to grow the margin. This
				// branch still falls through to the list's own handling.
				pullFooter(-dy / PULL_RESISTANCE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (refreshEnabled && headerPull > 0) {
				// For example, at density 2 a release at 130 px (above 120) starts a refresh, and
				// the header then stays open at 120. A release at 100 px closes it to 0.
				if (!refreshing && headerPull > refreshDistance) {
					refreshing = true;
					header.setState(2);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				headerPull = refreshing ? refreshDistance : 0;
				header.setVisiableHeight(headerPull);
			}
			if (loadEnabled && footer.getBottomMargin() > 0) {
				// The footer margin returns to 0 whether or not a load starts.
				if (footer.getBottomMargin() > loadDistance) {
					startLoadMore();
				}
				footer.setBottomMargin(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void pullHeader(float delta) {
		// The delta is truncated to whole pixels, and the clamp lets an upward drag close the
		// header but not go below 0.
		headerPull = Math.max(0, headerPull + (int) delta);
		header.setVisiableHeight(headerPull);
		if (!refreshing) {
			header.setState(headerPull > refreshDistance ? 1 : 0);
		}
		// Keeps the list pinned to its top while the header grows.
		setSelection(0);
	}

	private void pullFooter(float delta) {
		int margin = Math.max(0, footer.getBottomMargin() + (int) delta);
		if (!loading) {
			footer.setState(margin > loadDistance ? 1 : 0);
		}
		footer.setBottomMargin(margin);
	}

	private void startLoadMore() {
		// Stops a footer click and a pull release from both calling onLoadMore.
		if (loading) {
			return;
		}
		loading = true;
		footer.setState(2);
		if (listener != null) {
			listener.onLoadMore();
		}
	}
}
