/*
 * Keeps the preview bitmaps for the edit screen: a decoded source, a working copy that later edits
 * change, and a blurred square display image. Call setSize, then reloadSource, then renderSource;
 * renderSource bakes the default flip, effect and orientation into source and creates working.
 * Rotations and effect refreshes after that change only working and report it through
 * ImageListener. The render, rotate and apply methods are synchronized, so the thread that
 * refreshAsync starts waits for any render that is running.
 */
package milero.activity.autoreview;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.rensabex.BitmapEngine;

import java.lang.ref.WeakReference;

public class ReviewBitmaps {
	private Bitmap source;
	private Bitmap working;
	private Bitmap display;
	private String path;
	private int viewWidth, viewHeight;
	private ImageListener listener;

	public ReviewBitmaps(String imgPath) {
		BitmapUtils.recycleBitmap(source);
		source = null;
		this.path = imgPath;
	}

	public void setSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public void setListener(ImageListener l) {
		this.listener = l;
	}

	public Bitmap getDisplay() {
		return this.display;
	}

	/**
	 * Crops a centred square of the shorter side, shrinks it, blurs it natively and scales it to a
	 * square with the screen's short side. Does nothing until reloadSource has produced source,
	 * and any exception is printed and swallowed.
	 */
	public void applyBlur(int value) {
		if (source == null) {
			return;
		}
		try {
			int radius = value * 2;
			int srcWidth = source.getWidth();
			int srcHeight = source.getHeight();

			int minSide;
			if (srcHeight > srcWidth) {
				minSide = srcWidth;
			} else {
				minSide = srcHeight;
			}
			Bitmap tmp = BitmapUtils.cropCenterScaled(source,
					minSide, minSide);
			Bitmap copy = tmp.copy(Config.ARGB_8888, true);
			if (tmp != source) {
				BitmapUtils.recycleBitmap(tmp);
			}

			// The shrink grows with the blur: value 1 gives radius 2 and factor 0.5 - 2*0.025 =
			// 0.45, so a 1000x800 source scales to 450x360. Value 10 gives factor 0; from there on
			// the size is not positive, createScaledBitmap throws, and the catch absorbs it.
			float factor = 0.5f - radius * 0.25f / 10.0f;
			Bitmap copyScaled = Bitmap.createScaledBitmap(copy,
					(int) (srcWidth * factor), (int) (srcHeight * factor),
					true);
			BitmapUtils.recycleBitmap(copy);
			if (radius > 0) {
				BitmapEngine.nativeBlur(copyScaled, radius);
			}
			BitmapUtils.recycleBitmap(display);
			display = null;
			display = Bitmap.createScaledBitmap(copyScaled,
					ApplicationUtils.getScreenShortSide(),
					ApplicationUtils.getScreenShortSide(), true);
			BitmapUtils.recycleBitmap(copyScaled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the file to fit the view, as ARGB_8888 on capable devices and RGB_565 otherwise.
	 * Skipped while either size is zero; an OutOfMemoryError leaves source null.
	 */
	public void reloadSource() {
		try {
			if (viewWidth * viewHeight != 0) {
				Config config;
				if (ApplicationUtils.isMultiCoreHighMemory()) {
					config = Config.ARGB_8888;
				} else {
					config = Config.RGB_565;
				}
				BitmapUtils.recycleBitmap(source);
				source = null;
				source = BitmapUtils.decodeFit(path, viewWidth,
						viewHeight, config);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recycles the old working bitmap before copying, to free its memory first. onRenderStart
	 * fires only when an older working bitmap existed.
	 */
	private void copyToWorking() {
		try {
			if (working != null) {
				if (listener != null) {
					listener.onRenderStart();
				}
			}

			BitmapUtils.recycleBitmap(working);
			working = null;
			Config config = Config.RGB_565;
			if (ApplicationUtils.isMultiCoreHighMemory()) {
				config = Config.ARGB_8888;
			}
			working = source.copy(config, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public synchronized void renderSource(int originalFlip, WeakReference defaultEffect, int orientation) {
		System.gc();
		try {
			if (source == null) {
				if (listener != null) {
					listener.onBitmapReady(null);
				}
				return;
			}

			// Same rule as ReviewEditor.initEdit: the default flip is skipped when the request has
			// a filter or value 0x0016, so the preview matches the saved file.
			if ((((EditRequest) defaultEffect.get()).effect != null) || ((EditRequest) defaultEffect.get()).value == 0x0016) {
				// do nothing
			} else {
				BitmapEngine.flip(source, originalFlip);
			}
			// The effect goes into source itself, so a later copyToWorking starts from the edited
			// image.
			applyEffect(source, new EditRequest((EditRequest) defaultEffect.get()));
			Bitmap afterRotate = null;
			afterRotate = BitmapUtils
					.rotateAndFlip(source, orientation, 0);

			if (afterRotate != null && afterRotate != source) {
				source.recycle();
				source = afterRotate;
			}

			if (working == null) {
				Config config;
				if (ApplicationUtils.isMultiCoreHighMemory()) {
					config = Config.ARGB_8888;
				} else {
					config = Config.RGB_565;
				}
				working = source.copy(config, true);
			}

			if (listener != null) {
				listener.onBitmapReady(working);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onBitmapReady(null);
			}
		}
	}

	/**
	 * Rebuilds working from source before turning it, so the turn counts from the source and is
	 * not added to earlier turns. Java's remainder keeps the sign: 0 to 270 gives 270, which
	 * becomes -90; 90 to 0 gives -90 directly; 270 to 0 gives -270, which is passed on unchanged.
	 */
	public synchronized void applyOrientation(int originalRotation, int newRotation) {
		if (listener != null) {
			copyToWorking();

			int deltaAngle = (-originalRotation + newRotation) % 360;
			if (deltaAngle == 270) {
				deltaAngle = -90;
			}

			Bitmap tempBitmap = null;
			tempBitmap = BitmapUtils.rotateAndFlip(working,
					deltaAngle, 0);
			if (tempBitmap != null && tempBitmap != working) {
				working.recycle();
				working = tempBitmap;
			}

			if (listener != null && working != null) {
				listener.onBitmapReady(working);
			}
		}
	}

	public void refresh(WeakReference defaultEffectRequest) {
		refreshAsync(defaultEffectRequest, true);
	}

	public void rotateWorking(int angle) {
		rotateWorkingCopy(0, angle, true);
	}

	private void notifyBegin() {
		if (working != null) {
			if (listener != null) {
				listener.onRenderStart();
			}
		}
	}

	/**
	 * Turns working from its current state, unlike applyOrientation, and replaces it only when
	 * rotateAndFlip returns a new bitmap.
	 */
	private synchronized void rotateWorkingCopy(int flipMode, int rotation,
			boolean shouldCallback) {
		try {
			notifyBegin();
			if (working != null) {
				Bitmap temp = BitmapUtils.rotateAndFlip(working,
						rotation, flipMode);
				if (temp != null && temp != working) {
					working.recycle();
					working = temp;
				}
				if (listener != null && shouldCallback) {
					listener.onBitmapReady(working);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the request on the calling thread, so the copy exists even if the weak reference is
	 * cleared before the worker runs.
	 */
	public void refreshAsync(WeakReference defaultEffectRequest,
			final boolean isFullSize) {
		final EditRequest tmp = new EditRequest((EditRequest) defaultEffectRequest
				.get());
		new Thread() {
			public void run() {
				applyEdits(tmp, isFullSize);
			}
		}.start();
	}

	/**
	 * Skips a working bitmap that release has recycled. With isFullSize false the effect is
	 * applied but no bitmap is reported.
	 */
	private synchronized void applyEdits(EditRequest request, boolean isFullSize) {
		if (working != null && !working.isRecycled()) {
			applyEffect(working, request);
			if (listener != null && isFullSize) {
				listener.onBitmapReady(working);
			}
		}
	}

	/**
	 * Chooses the native call by effect value, with the same branches as
	 * ReviewEditor.applyRequest: 0x0411 reads levels, 0x004b and 0x003f read bounds and offsets,
	 * and any other value uses the attached filter.
	 */
	public void applyEffect(Bitmap src, EditRequest effect) {
		if (src == null) {
			return;
		}
		BitmapEngine.setMode(90);
		if (effect.value == 0x0411) {
			BitmapEngine.applyEffectWithPoints(src,
					null, effect.value, effect.levels);
		} else if (effect.value == 0x004b
				|| effect.value == 0x003f) {
			BitmapEngine.applyEffectWithArrays(src,
					null, effect.value, effect.bounds, effect.offsets);
		} else {
			BitmapEngine.applyEffectWithConfig(
					effect.effect, src, null, effect.value);
		}
	}

	public synchronized void release() {
		BitmapUtils.recycleBitmap(source);
		BitmapUtils.recycleBitmap(working);
		BitmapUtils.recycleBitmap(display);
		source = null;
		working = null;
		listener = null;
	}

	public interface ImageListener {
		void onRenderStart();

		void onBitmapReady(Bitmap bmp);
	}
}
