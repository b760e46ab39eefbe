/*
 * Wraps a native canvas, identified by an int handle, on which colours and bitmaps are drawn
 * before it is saved to a file. create must come first: it releases any earlier canvas, stores the
 * new handle and remembers width and height as default bounds for calls given no region. Until
 * create succeeds, or after release, clear, drawColor and saveFile return -1 without native calls,
 * as does drawBitmap for a usable bitmap. Static initialization loads the C++ runtime, the bitmap
 * access library below API 21, and the JPEG, PNG and collage libraries, swallowing load errors.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import com.camera.anim.FileUtils;
import com.camera.anim.ApplicationUtils;

public final class CollageEngine {
	/**
	 * Zero means no native canvas; each instance method checks it before calling native code.
	 */
	private int handle;
	private int width;
	private int height;
	
	static {
		try {
			if(FileUtils.fileExists("/system/lib/libstdc++.so")){
				System.load("/system/lib/libstdc++.so");
			} else {
				System.loadLibrary("stdc++");
			}
		} catch (UnsatisfiedLinkError e) {
		}
		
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
			loadNativeLibraries();
		} catch (UnsatisfiedLinkError e) {
		}
	}
	
	private static void loadNativeLibraries(){
		System.loadLibrary("JpegEngine"+ApplicationUtils.getCpuSuffix());
        System.loadLibrary("PngEngine");
		System.loadLibrary("CollageEngine"+ApplicationUtils.getCpuSuffix());
	}
	
	private static final native int nativeCreate(int width, int height);
	
	private static final native int nativeRelease(int handle);
	
	private static final native int nativeClear(final int handle, final int[] bounds, int color);
	
	private static final native int nativeDrawColor(final int handle, final int color, final int[] bounds);
	
	private static final native int nativeDrawBitmap(final int handle, final Bitmap bitmap, final int[] rect, final int[] bounds, final int[] options); 
	
	private static final native int nativeSaveFile(final int handle, final String saveTo, final int quality);
	
	/**
	 * Width and height are stored even when nativeCreate returns 0, but the zero handle keeps the
	 * drawing methods from using them.
	 */
	public boolean create(int width, int height) {
		release();

		this.handle = nativeCreate(width, height);
		this.width = width;
		this.height = height;
		
		return (this.handle != 0);
	}

	/**
	 * After the first call the handle is zero, so repeated calls do nothing.
	 */
	public void release() {
		if (this.handle != 0) {
			nativeRelease(this.handle);
			this.handle = 0;
		}
	}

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
	
	public int clear(final Rect region, int color) {
		int result = -1;
		if (handle != 0) {
			final int[] bounds = toBounds(region, width, height);
			
			result = nativeClear(handle, bounds, color);
		}
		return result;
	}
	
	public int drawColor(final int color, final Rect region) {
		int result = -1;
		if (handle != 0) {
			final int[] bounds = toBounds(region, width, height);
			
			result = nativeDrawColor(handle, color, bounds);
		}
		return result;
	}
	
	public int drawBitmap(final Bitmap bitmap, final Rect source, final Rect target, final int color) {
		int result = -1;
		if ((bitmap != null) && !bitmap.isRecycled()) {
			if (handle != 0) {
				// Opaque bitmaps put 0xFF in options[1]; bitmaps with an alpha channel leave it 0.
				int alpha = (!bitmap.hasAlpha()) ? 0xFF : 0x00;
				final int[] rect = toBounds(source, bitmap.getWidth(), bitmap.getHeight());
				final int[] bounds = toBounds(target, width, height);
				final int[] options = new int[5]; options[0] = 0; options[1] = 0; options[2] = 0; options[3] = 0; options[4] = 0;
				// options[0] carries color only when non-zero, and options[2] to options[4] stay
				// 0.
				if (color != 0) options[0] = color;
				if (alpha != 0) options[1] = alpha;
				
				result = nativeDrawBitmap(handle, bitmap, rect, bounds, options);
			}
		} else result = -2;
		return result;
	}
	
	public int saveFile(final String saveTo) {
		int result = -1;
		if (handle != 0) {
			// Quality is fixed at 90, and saveTo goes to native code unchecked.
			result = nativeSaveFile(handle, saveTo, 90);
		}
		return result;
	}

}
