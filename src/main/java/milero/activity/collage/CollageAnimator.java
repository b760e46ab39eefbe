/*
 * Animates collage cells by adding a temporary ImageView overlay to the PuzzleLayout2 container
 * and moving it with translate, scale and rotate animations while the real cell stays hidden.
 * animateRectsWithBitmaps walks the cells and either snapshots each cell's drawing cache or takes
 * a supplied bitmap; after a 200 ms delay, animateToRect flies an overlay from the given rect into
 * the cell's slot. The first cell's animation start calls the listener's onStart, and the last
 * cell's end posts to the shared handler, which calls onEnd. animateSwap moves a snapshot between
 * two cells the same way, and fadeInBitmap cross-fades a bitmap using the views passed to
 * setViews, which must be called first.
 */
package milero.activity.collage;

import com.camera.anim.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class CollageAnimator {
	private Callback listener;
	private PuzzleLayout2 container;
	private View view;
	private ImageView imageView;
	/**
	 * Delivers onEnd as a posted message rather than a direct call, so it runs after the current
	 * animation callback returns.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (listener != null) {
				listener.onEnd();
			}
			return true;
		}
	});
	/**
	 * Shared by every animation here; fadeInBitmap uses half of it, 250 ms, for its second fade.
	 */
	private long duration = 500l;

	public CollageAnimator(PuzzleLayout2 container) {
		this.container = container;
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

	public void setContainer(PuzzleLayout2 container) {
		this.container = container;
	}

	/**
	 * With no bitmaps, each cell is captured from its own drawing cache.
	 */
	public void animateRects(int cells, ArrayList rects, boolean singleCell) {
		animateRectsWithBitmaps(cells, rects, null, singleCell);
	}

	public void animateRectsWithBitmaps(int cells, final ArrayList rects, final ArrayList bitmaps,
			boolean singleCell) {
		// When bitmaps are given, they must hold at least cells entries, matched to cells by
		// index.
		boolean singleSpace = (bitmaps != null);
		if (rects != null) {
			// rects is read by index up to cells, so it must hold at least that many entries.
			for (int i = 0; i < cells && !rects.isEmpty(); i++) {
				Rect rect;
				FrameLayout.LayoutParams params;
				rect = (Rect) rects.get(i);
				final CollageCell cell = container.getCell(i);
				// In single-cell mode the source rect is the cell's own size placed just above the
				// top edge, for example a 200 px tall cell gets top -200 and bottom 0, so the
				// overlay drops in from above at full scale.
				if (singleCell) {
					params = (FrameLayout.LayoutParams) cell.getLayoutParams();
					rect = new Rect(0, -params.height, params.width, 0);
				}
				// 1: first cell, 2: last cell, 3: the only cell
				int position = 0;
				// For three cells this gives 1, 0, 2; the cells == 1 check runs last so a lone
				// cell gets 3 and fires both start and end.
				if (i == 0) {
					position = 1;
				} else if (i == cells - 1) {
					position = 2;
				}
				if (cells == 1) {
					position = 3;
				}
				if (!singleSpace) {
					captureAndAnimate(rect, cell, position);
				} else {
					final Bitmap bitmap = (Bitmap) bitmaps.get(i);
					scheduleAnimation(rect, cell, bitmap, position);
				}
			}
		}
	}

	/**
	 * The cache is copied into a mutable ARGB_4444 bitmap because disabling the cache releases it;
	 * on OutOfMemoryError the fragment stays null and the overlay animates with no image.
	 */
	public void captureAndAnimate(final Rect rect, final CollageCell cell, final int position) {
		Bitmap fragment = null;
		cell.setDrawingCacheEnabled(true);
		if (cell.getDrawingCache() != null) {
			try {
				fragment = cell.getDrawingCache().copy(Bitmap.Config.ARGB_4444, true);
			} catch (java.lang.OutOfMemoryError outOfMemoryError) {
			}
		}
		cell.setDrawingCacheEnabled(false);
		scheduleAnimation(rect, cell, fragment, position);
	}

	/**
	 * Creates a Handler on the calling thread's looper and starts the animation 200 ms later.
	 */
	public void scheduleAnimation(final Rect rect, final CollageCell cell, final Bitmap bitmap, final int position) {
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				animateToRect(rect, cell, bitmap, position);
				return false;
			}
		}).sendEmptyMessageDelayed(0, 200);
	}


	public void animateToRect(final Rect rect, final CollageCell cell, final Bitmap bitmap, final int position) {
		ImageView addedOverlay = null;
		try {
			// The cell stays hidden until the overlay's animation ends, so only the moving overlay
			// is seen.
			cell.setVisibility(View.INVISIBLE);
			ViewGroup.MarginLayoutParams cellParams = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
			final ImageView overlay = new ImageView(container.getContext());
			// Copying the cell's layout params places the overlay exactly in the cell's slot,
			// which is where every animation ends.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellParams);
			params.gravity = Gravity.TOP;
			container.addView(overlay, params);
			addedOverlay = overlay;
			cell.setDrawingCacheEnabled(false);
			if (bitmap != null) {
				overlay.setImageBitmap(bitmap);
			}
			AnimationSet animationSet = new AnimationSet(false);
			// A rect of 100x100 over a 200x200 cell gives 0.5, so the overlay starts at half size
			// and grows to full.
			float scaleX = (1.0f * rect.width()) / cellParams.width;
			float scaleY = (1.0f * rect.height()) / cellParams.height;
			// Offset between centers: a cell at left margin 0 with width 200 has center 100, and a
			// rect at left 300 with width 100 has center 350, so moveX is -250 and the translation
			// starts at 500 after dividing by the 0.5 scale.
			float moveX = ((float) (cellParams.leftMargin + cellParams.width / 2)) -
					((float) (rect.left + rect.width() / 2));
			float moveY = ((float) (cellParams.topMargin + cellParams.height / 2)) -
					((float) (rect.top + rect.height() / 2));
			int rotation = 0;
			// Only a RotateImageView2 rotates, turning from 0 to its own angle.
			if (cell instanceof RotateImageView2) {
				rotation = ((RotateImageView2) cell).getAngle();
			}
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, -moveX / scaleX,
					Animation.ABSOLUTE, 0f,
					Animation.ABSOLUTE, -moveY / scaleY,
					Animation.ABSOLUTE, 0.0f);
			ScaleAnimation scaleAnimation = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			RotateAnimation rotateAnimation = new RotateAnimation(0.0f, rotation, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			translateAnimation.setDuration(duration);
			scaleAnimation.setDuration(duration);
			rotateAnimation.setDuration(duration);
			animationSet.addAnimation(translateAnimation);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(rotateAnimation);
			// Keeps the overlay at its final transform until it is removed.
			animationSet.setFillAfter(true);
			overlay.startAnimation(animationSet);
			final Bitmap bitmap2 = bitmap;
			Handler.Callback hdrCallBack = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// Runs 200 ms after the end; the bitmap is recycled here, so a bitmap passed
					// in is consumed by this call.
					BitmapUtils.recycleBitmap(bitmap2);
					overlay.setImageBitmap(null);
					container.removeView(overlay);
					return true;
				}
			};
			final Handler hdr = new Handler(hdrCallBack);
			animationSet.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Only the first or only cell reports the start of the batch.
					if (listener != null && (position == 1 || position == 3)) {
						listener.onStart();
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					cell.setVisibility(View.VISIBLE);
					hdr.sendEmptyMessageDelayed(0, 200);
					if (listener != null && (position == 2 || position == 3)) {
						handler.sendEmptyMessageDelayed(0, 0);
					}
				}
			});
		} catch (java.lang.OutOfMemoryError e) {
			// On memory failure the cell is shown again, any overlay removed, and the listener
			// still gets the same start and end calls, so a waiting caller is still notified.
			e.printStackTrace();
			cell.setVisibility(View.VISIBLE);
			if (addedOverlay != null) {
				addedOverlay.setImageBitmap(null);
				container.removeView(addedOverlay);
			}
			if (listener != null) {
				if (position == 1 || position == 3) {
					listener.onStart();
				}
				if (position == 2 || position == 3) {
					handler.sendEmptyMessageDelayed(0, 100);
				}
			}
		}
	}

	/**
	 * The overlay sits in src's slot but starts at dst's center and size, then shrinks or grows
	 * and moves into src's slot.
	 */
	public void animateSwap(final CollageCell src, final CollageCell dst) {
		src.setVisibility(View.INVISIBLE);
		ViewGroup.MarginLayoutParams srcParams = (ViewGroup.MarginLayoutParams) src.getLayoutParams();
		FrameLayout.LayoutParams dstParams = (FrameLayout.LayoutParams) dst.getLayoutParams();
		final ImageView overlay = new ImageView(container.getContext());
		src.setDrawingCacheEnabled(true);
		Bitmap cache = src.getDrawingCache();
		// Without a drawing cache nothing is animated; both cells are made visible and the method
		// returns.
		if (cache == null) {
			src.setDrawingCacheEnabled(false);
			dst.setVisibility(View.VISIBLE);
			src.setVisibility(View.VISIBLE);
			return;
		}
		// Copies the cache so the snapshot outlives disabling the drawing cache on the next line.
		final Bitmap snapshot = Bitmap.createBitmap(cache);
		src.setDrawingCacheEnabled(false);
		overlay.setImageBitmap(snapshot);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(srcParams);
		params.gravity = Gravity.TOP;
		container.addView(overlay, params);
		float scaleX = (1.0f * dstParams.width) / srcParams.width;
		float scaleY = (1.0f * dstParams.height) / srcParams.height;
		float moveX = ((float) (dstParams.leftMargin + dstParams.width / 2)) -
				((float) (srcParams.leftMargin + srcParams.width / 2));
		float moveY = ((float) (dstParams.topMargin + dstParams.height / 2)) -
				((float) (srcParams.topMargin + srcParams.height / 2));
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, moveX / scaleX,
				Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, moveY / scaleY,
				Animation.ABSOLUTE, 0.0f);
		ScaleAnimation scaleAnimation = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		translateAnimation.setDuration(duration);
		scaleAnimation.setDuration(duration);
		rotateAnimation.setDuration(duration);
		// Passing true makes the three animations share one interpolator.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(rotateAnimation);
		overlay.startAnimation(animationSet);
		Handler.Callback hdrCallBack = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				overlay.setImageBitmap(null);
				container.removeView(overlay);
				snapshot.recycle();
				return true;
			}
		};
		final Handler hdr = new Handler(hdrCallBack);
		animationSet.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Cells are shown at once; the overlay is hidden, then removed and its snapshot
				// recycled 100 ms later.
				overlay.clearAnimation();
				dst.clearAnimation();
				src.clearAnimation();

				dst.setVisibility(View.VISIBLE);
				src.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.GONE);
				hdr.sendEmptyMessageDelayed(0, 100);
			}
		});
	}

	/**
	 * Grows or shrinks the view from the given factors back to its normal size about its center.
	 */
	public void animateScale(View view, float fromX, float fromY) {
		ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, 1.0f, fromY, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(duration);
		view.startAnimation(scaleAnimation);
	}

	public void setViews(View view, ImageView imageView) {
		this.view = view;
		this.imageView = imageView;
	}

	public void fadeInBitmap(final Bitmap bitmap) {
		if (bitmap != null) {
			// Runs only when the maximum heap exceeds 16 MiB; otherwise the bitmap is recycled at
			// once without any fade.
			if (Runtime.getRuntime().maxMemory() > 16777216l) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(duration);
				alphaAnimation.setAnimationListener(new SimpleAnimationListener());
				view.startAnimation(alphaAnimation);
				// The overlay image fades from full to half opacity during the second half of
				// view's fade-in, then is cleared, recycled and hidden.
				alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
				alphaAnimation.setStartOffset(duration / 2);
				alphaAnimation.setDuration(duration / 2);
				alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation4) {
						imageView.setImageBitmap(null);
						BitmapUtils.recycleBitmap(bitmap);
						imageView.setVisibility(View.GONE);
					}
				});
				imageView.startAnimation(alphaAnimation);
			} else if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * onStart fires once per batch at the first cell's start; onEnd fires after the last cell's
	 * end.
	 */
	public interface Callback {

		void onStart();

		void onEnd();
	}

	/**
	 * No-op base so callers override only the callbacks they need.
	 */
	public static class SimpleAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	}
}
