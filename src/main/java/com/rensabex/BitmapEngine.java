/*
 * Static helpers apply image effects, flips, colour combining and shape crops to Android bitmaps
 * through native code loaded in the static initializer. The wrapper methods return -1 for a null
 * or recycled bitmap, and also when no native effect handle could be created. Most effect methods
 * follow one pattern: create a native handle from the id, set parameters on it, turn an optional
 * Rect into a four-int bounds array, run nativeDoEffect and release the handle. Ids for which
 * EffectEngine.isSupportedType is true go through an EffectEngine instance instead, using the
 * shared static mode.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import com.alletro.filter.PassThroughFilter;
import com.camera.anim.FileUtils;
import com.camera.anim.ApplicationUtils;
import com.garnobex.DataChunk;
import com.garnobex.EffectManager;

public class BitmapEngine {
	
	/**
	 * Rendering mode handed to EffectEngine.process by every Java-side effect path; being static,
	 * one setMode call affects all later calls from any caller, and the static initializer starts
	 * it at 0.
	 */
	private static int mode;
	
	static {
		// Each load is wrapped so a missing library does not abort class initialization; the C++
		// runtime is taken from the system path when that file exists.
		try {
			if(FileUtils.fileExists("/system/lib/libstdc++.so")){
				System.load("/system/lib/libstdc++.so");
			} else {
				System.loadLibrary("stdc++");
			}
		} catch (UnsatisfiedLinkError e) {
		}
		
		// Below API 21 the bitmap access library is loaded explicitly.
		if (Build.VERSION.SDK_INT < 21) {
			try {
				if(FileUtils.fileExists("/system/lib/libjnigraphics.so")){
					System.load("/system/lib/libjnigraphics.so");
				} else {
					System.loadLibrary("jnigraphics");
				}
			} catch (UnsatisfiedLinkError e) {	
			}
        }
		
		try {
			// One try covers the whole list, so the first library that fails to load skips every
			// one after it, and the error is dropped.
			loadNativeLibraries();
		} catch (UnsatisfiedLinkError e) {
		}
		mode = 0;
	}
	
	private static void loadNativeLibraries(){
		// Suffixed names pick the build matching ApplicationUtils.getCpuSuffix; FlipEngine,
		// PngEngine and BmpEngine have one name only.
		System.loadLibrary("CSConvEngine"+ApplicationUtils.getCpuSuffix());
		System.loadLibrary("EffectEngine"+ApplicationUtils.getCpuSuffix());
		System.loadLibrary("FlipEngine");
		System.loadLibrary("RotateEngine"+ApplicationUtils.getCpuSuffix());
		System.loadLibrary("JpegEngine"+ApplicationUtils.getCpuSuffix());
		System.loadLibrary("PngEngine");
		System.loadLibrary("BmpEngine");
		System.loadLibrary("EditEngine"+ApplicationUtils.getCpuSuffix());
		System.loadLibrary("BitmapEngine"+ApplicationUtils.getCpuSuffix());
	}
	
	protected static final native int nativeCombineColor(Bitmap dst, int color);

	public static native int nativeBlur(Bitmap dst, int opt);

	protected static final native int nativeCropBS(Bitmap dst, String maskPath, int[] bounds);
	
	protected static final native int nativeDoEffect(Bitmap dst, byte[] raw, int offset, int length, int lut_type, int hEffect, int[] bounds);

	protected static final native int nativeFlip(Bitmap dst, int type);
	
	/**
	 * A null or recycled bitmap returns -1 without reaching native code; otherwise the native
	 * result is returned unchanged, and flip below guards the same way.
	 */
	public static final int combineColor(Bitmap dst, int color) {
		if ((dst != null) && !dst.isRecycled()) {
			return nativeCombineColor(dst, color);
		} else {
			return -1;
		}
	}
	
	public static final int flip(Bitmap dst, int type) {
		if ((dst != null) && !dst.isRecycled()) {
			return nativeFlip(dst, type);
		} else {
			return -1;
		}
	}	
	
	/**
	 * Stores opt in the shared mode read by later EffectEngine.process calls; nothing is checked.
	 */
	public static final void setMode(int opt) {
		mode = opt;
	}
	
	/**
	 * The handle path runs when isSupportedType(id) is false, then the EffectEngine path runs when
	 * it is true or pass is non-null. The checks are independent, so an unsupported id with a
	 * non-null pass runs both and returns 0 whatever nativeDoEffect gave; an unsupported id, null
	 * pass and failed nativeCreate leaves -1.
	 */
	public static final int applyEffectWithConfig(final PassThroughFilter pass, Bitmap dst, final Rect region, final int id) {
		int hEffect = 0;
		int result = -1;
		if ((dst != null) && !dst.isRecycled()) {
			if (!EffectEngine.isSupportedType(id)) {
				hEffect = EffectEngine.nativeCreate(id);
				if (hEffect != 0) {
					int[] bounds = toBounds(region, dst.getWidth(), dst.getHeight());

					// The default chunk's fields are what nativeDoEffect receives for ids up to
					// 2048.
					DataChunk chunk = new DataChunk();
					try {
						// effect ids above 2048 need extra raw data
						if (id > 2048) {
							chunk = EffectManager.loadRawImage(id);
						}
						result = nativeDoEffect(dst, chunk.data, chunk.offset, chunk.length, chunk.flags, hEffect, bounds);
					} catch (Exception e) {
						e.printStackTrace();
						result = -1;
					}
					EffectEngine.nativeRelease(hEffect);
				}
			}
			if (EffectEngine.isSupportedType(id) || (pass != null)) {
				EffectEngine effect = new EffectEngine();
				if (effect != null) {
					effect.initialize(id);
					effect.process(dst, mode, pass);
					effect.release();
					result = 0;
				}
			}
		}
		return result;
	}

	/**
	 * Same handle path, but the two paths are exclusive and no pass filter is used; level is set
	 * on the handle before the effect and ignored on the EffectEngine path.
	 */
	public static final int applyEffectWithLevel(Bitmap dst, final Rect region, final int id, final int level) {
		int hEffect = 0;
		int result = -1;
		if ((dst != null) && !dst.isRecycled()) {
			if (!EffectEngine.isSupportedType(id)) {
				hEffect = EffectEngine.nativeCreate(id);
				if (hEffect != 0) {
					int[] bounds = toBounds(region, dst.getWidth(), dst.getHeight());

					EffectEngine.setParamInt(hEffect, level);

					DataChunk chunk = new DataChunk();
					if (id > 2048) {
						chunk = EffectManager.loadRawImage(id);
					}
					result = nativeDoEffect(dst, chunk.data, chunk.offset, chunk.length, chunk.flags, hEffect, bounds);
					EffectEngine.nativeRelease(hEffect);
				}
			} else {
				EffectEngine effect = new EffectEngine();
				if (effect != null) {
					effect.initialize(id);
					effect.process(dst, mode, null);
					effect.release();
					result = 0;
				}
			}
		}
		return result;
	}

	public static final int applyEffectWithPoints(Bitmap dst, final Rect region, final int id, final int[] points) {
		// NaN tells applyEffectWithStrength to leave the scalar parameter unset.
		return applyEffectWithStrength(dst, region, id, points, Float.NaN); 
	}

	/**
	 * For id 1041, points is read as level, fd, smooth, whitener and red, so it needs at least
	 * five entries; other ids ignore points and strength.
	 */
	public static final int applyEffectWithStrength(Bitmap dst, final Rect region, final int id, final int[] points, final float strength) {
		int hEffect = 0;
		int result = -1;
		if ((dst != null) && !dst.isRecycled()) {
			if (!EffectEngine.isSupportedType(id)) {
				hEffect = EffectEngine.nativeCreate(id);
				if (hEffect != 0) {
					switch (id) {
					case 1041:
						int level = points[0];
						int fd = points[1];
						int smooth = points[2]; 
						int whitener = points[3]; 
						int red = points[4];
						EffectEngine.setParamPair(hEffect, level, fd);
						EffectEngine.setParamFlag512(hEffect, smooth);
						EffectEngine.setParamFlag2048(hEffect, red);
						EffectEngine.setParamFlag1024(hEffect, whitener);
						// NaN never equals itself, so isNaN is the test: applyEffectWithPoints
						// passes NaN and skips this call, while 0.5f would be set.
						if (!Float.isNaN(strength)) EffectEngine.setParamScalar(hEffect, strength);
						break;
					}
					int[] bounds = toBounds(region, dst.getWidth(), dst.getHeight());

					DataChunk chunk = new DataChunk();
					if (id > 2048) {
						chunk = EffectManager.loadRawImage(id);
					}
					result = nativeDoEffect(dst, chunk.data, chunk.offset, chunk.length, chunk.flags, hEffect, bounds);
					EffectEngine.nativeRelease(hEffect);
				}
			} else {
				EffectEngine effect = new EffectEngine();
				if (effect != null) {
					effect.initialize(id);
					effect.process(dst, mode, null);
					effect.release();
					result = 0;
				}
			}
		}
		return result;
	}

	/**
	 * Ids 75 and 63 take a rectangle from o[0..3] when o is non-null, otherwise a point from i[0]
	 * and i[1], so i then needs two entries; other ids ignore both arrays.
	 */
	public static final int applyEffectWithArrays(Bitmap dst, final Rect region, final int id, final int[] o, final int[] i) {
		int hEffect = 0;
		int result = -1;
		if ((dst != null) && !dst.isRecycled()) {
			if (!EffectEngine.isSupportedType(id)) {
				hEffect = EffectEngine.nativeCreate(id);
				if (hEffect != 0) {
					if ((id == 75) || (id == 63)) {
						if (o != null) {
							EffectEngine.setParamRect(hEffect, o[0], o[1], o[2], o[3]);
						} else {
							EffectEngine.setParamPoint(hEffect, (float) i[0], (float) i[1]);
						}
					}
					int[] bounds = toBounds(region, dst.getWidth(), dst.getHeight());

					DataChunk chunk = new DataChunk();
					if (id > 2048) {
						chunk = EffectManager.loadRawImage(id);
					}
					result = nativeDoEffect(dst, chunk.data, chunk.offset, chunk.length, chunk.flags, hEffect, bounds);
					EffectEngine.nativeRelease(hEffect);
				}
			} else {
				EffectEngine effect = new EffectEngine();
				if (effect != null) {
					effect.initialize(id);
					effect.process(dst, mode, null);
					effect.release();
					result = 0;
				}
			}
		}
		return result;
	}
	
	/**
	 * Crops render within region, or the whole bitmap when region is null, passing saveTo as the
	 * native path argument; -1 when saveTo is null or render is unusable.
	 */
	public static final int cropByShape(String saveTo, Bitmap render, final Rect region) {
		int result = -1;
		if ((saveTo != null) && (render != null) && !render.isRecycled()) {
			int[] bounds = toBounds(region, render.getWidth(), render.getHeight());
			result = nativeCropBS(render, saveTo, bounds);
		}
		return result;
	}
	
	/**
	 * Runs effect 63 over the whole bitmap with start and end as its point and no raw data, then
	 * copies the handle's parameters into out.
	 */
	public static final int applyShift(Bitmap dst, final float start, final float end, int[] out) {
		int id = 63;
		int handle = 0;
		int result = -1;
		// out needs at least 4 ints, because getParam fills it after the effect.
		if ((dst != null) && !dst.isRecycled() && (out != null) && (out.length >= 4)) {
			handle = EffectEngine.nativeCreate(id);
			if (handle != 0) {
				EffectEngine.setParamPoint(handle, start, end);
				result = nativeDoEffect(dst, null, 0, 0, 0, handle, toBounds(null, dst.getWidth(), dst.getHeight()));
				// getParam reads from the handle, so it has to run before nativeRelease.
				EffectEngine.getParam(handle, out);
				EffectEngine.nativeRelease(handle);
			}
		}
		return result;
	}

	/**
	 * Order is left, top, right, bottom; a null rect means the whole image, so 640x480 gives {0,
	 * 0, 640, 480}. A given rect is copied as is, without clamping to w and h.
	 */
	private static int[] toBounds(final Rect rect, final int w, final int h) {
		int[] bounds = new int[4];
		if (rect != null) {
			bounds[0] = rect.left;
			bounds[1] = rect.top;
			bounds[2] = rect.right;
			bounds[3] = rect.bottom;
		} else {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = w;
			bounds[3] = h;
		}
		return bounds;
	}
	
}
