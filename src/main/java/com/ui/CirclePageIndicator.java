/*
 * Pager events and setViewPager keep currentPage and pageOffset up to date, and onDraw turns them
 * into the filled dot's position, so it slides between the outlined dots while a swipe is under
 * way. The number of dots comes from the pager's adapter each time the view is measured or drawn,
 * so it changes only after a new layout. setViewPager must be called before any dots appear.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot filled. It listens to the
 * pager itself and hands every page event on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float pageOffset;
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Four density units in pixels; the stroke is a third of it, and dot centres are four radii
	 * apart, so the gap between dots is one diameter.
	 */
	private final float radius;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * context.getResources().getDisplayMetrics().density;
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(radius / 3);
		strokePaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
	}

	/**
	 * Follows the pager's pages; called again after the pager gets a new adapter.
	 */
	public void setViewPager(ViewPager pager) {
		// The listener is moved only when the pager changes, so calling this again with the same
		// pager adds no second registration but still re-reads the page and asks for a new layout.
		if (viewPager != pager) {
			if (viewPager != null) {
				viewPager.removeOnPageChangeListener(this);
			}
			viewPager = pager;
			viewPager.addOnPageChangeListener(this);
		}
		currentPage = viewPager.getCurrentItem();
		pageOffset = 0f;
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		listener = l;
	}

	private int getCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = Math.max(1, getCount());
		// Count diameters plus count - 1 one-diameter gaps plus one pixel: 3 dots at radius 8 give
		// 48 + 32 + 1 = 81 plus padding; with no adapter it keeps room for one dot.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius * 2 + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float step = radius * 4;
		float total = (count - 1) * step;
		// Centres the row: 3 dots with step 32 span 64 between the outer centres, so a 100-pixel
		// view starts at 18.
		float startX = (getWidth() - total) / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(startX + i * step, cy, radius, strokePaint);
		}
		// Page 1 at offset 0.5 puts the filled dot 48 pixels past the first centre, halfway
		// between dots 1 and 2.
		canvas.drawCircle(startX + (currentPage + pageOffset) * step, cy, radius, fillPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		pageOffset = 0f;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
