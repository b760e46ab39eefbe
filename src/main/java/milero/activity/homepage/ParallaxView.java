package milero.activity.homepage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws its background image wider than itself and slides it as the pages of a pager scroll: on
 * the first page the image's left edge shows, on the last page its right edge. The view shows
 * overlapPercentage of the image's width at a time.
 */
public class ParallaxView extends View {
	private Drawable image;
	private float overlapPercentage = 1f;
	private int count = 1;
	private float scrollPosition;
	private boolean started;

	public ParallaxView(Context context) {
		super(context);
	}

	public ParallaxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The background is kept here and drawn by onDraw at the scroll offset, instead of being
	 * stretched over the view.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable background) {
		image = background;
		invalidate();
	}

	public void setOverlapPercentage(float percentage) {
		if (percentage > 0f && percentage <= 1f) {
			overlapPercentage = percentage;
			invalidate();
		}
	}

	/**
	 * Starts drawing the image; until then the view shows nothing.
	 */
	public void start() {
		started = true;
		invalidate();
	}

	public void release() {
		started = false;
		image = null;
	}

	/**
	 * The number of pages the image spans.
	 */
	public void setCount(int count) {
		this.count = Math.max(1, count);
		scrollPosition = Math.min(scrollPosition, this.count - 1);
		invalidate();
	}

	/**
	 * The pager's scroll: page position plus the fraction (0..1) towards the next page.
	 */
	public void onPageScroll(int position, float positionOffset) {
		scrollPosition = position + positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!started || image == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		int imageWidth = (int) (width / overlapPercentage);
		float progress = count > 1 ? scrollPosition / (count - 1) : 0f;
		int left = -Math.round((imageWidth - width) * progress);
		image.setBounds(left, 0, left + imageWidth, height);
		image.draw(canvas);
	}
}
