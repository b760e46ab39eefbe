/*
 * Wraps one native image-editing instance, held as an int handle, and a second native effect
 * instance taken from EffectEngine. Callers load an image with setSource, which creates the edit
 * handle if needed, then crop, rotate, draw, build collages or render effects, and finally save
 * the image. Almost every wrapper checks the edit handle first and returns -1 or false when it is
 * zero instead of calling native code. renderEffect applies the effect set by ensureEffect, either
 * natively with optional lookup data or through a filter chain drawn by PreviewRenderer. release
 * frees both handles.
 */
package com.rensabex;

import android.graphics.Bitmap;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;
import com.alletro.filter.ColorEffectFilter;
import com.alletro.render.filter.GrainFilter;
import com.alletro.filter.HaldLookupFilter;
import com.alletro.filter.PassThroughFilter;
import com.alletro.render.filter.SepiaFilter;
import com.alletro.filter.StickerFilter;
import com.alletro.filter.TextureFilter;
import com.alletro.render.filter.VignetteFilter;
import com.alletro.render.PictureCapabilityChecker;
import com.alletro.render.PreviewRenderer;
import com.garnobex.DataChunk;
import com.garnobex.EffectManager;

public class EditEngine {
    static {
        try {
            // The system copy of libstdc++ is loaded by absolute path when it exists. Otherwise
            // the name is resolved through the app's library path.
            if (FileUtils.fileExists("/system/lib/libstdc++.so")) {
                System.load("/system/lib/libstdc++.so");
            } else {
                System.loadLibrary("stdc++");
            }
        } catch (UnsatisfiedLinkError e) {
        }
        try {
            if (FileUtils.fileExists("/system/lib/libjnigraphics.so")) {
                System.load("/system/lib/libjnigraphics.so");
            } else {
                System.loadLibrary("jnigraphics");
            }
        } catch (UnsatisfiedLinkError e2) {
            e2.printStackTrace();
        }
        try {
            // Runs last, so the C++ and jnigraphics runtimes are already loaded when the engine
            // libraries are linked.
            loadNativeLibraries();
        } catch (UnsatisfiedLinkError e3) {
        }
    }

    /**
     * The libraries load in this order, and the first failure propagates and skips the rest. The
     * CPU suffix picks the build for this device in three of the names; the PNG and BMP libraries
     * have a single build.
     */
    private static void loadNativeLibraries() {
        System.loadLibrary("EffectEngine" + ApplicationUtils.getCpuSuffix());
        System.loadLibrary("JpegEngine" + ApplicationUtils.getCpuSuffix());
        System.loadLibrary("PngEngine");
        System.loadLibrary("BmpEngine");
        System.loadLibrary("EditEngine" + ApplicationUtils.getCpuSuffix());
    }

    /**
     * Native edit instance; zero means none exists yet, and most wrappers then return -1 or false
     * without touching native code.
     */
    protected int handle;
    private int sourceParam;
    /**
     * Set by setSource; renderEffect loads lookup data only once this is non-null.
     */
    private String sourcePath;
    /**
     * Lookup data cached for the current effect type; ensureEffect drops it whenever the type
     * changes.
     */
    private DataChunk lutData;
    /**
     * Native EffectEngine instance owned here; zero means none, and effectType is reset to 0
     * whenever it is freed.
     */
    private int effectHandle;
    private int effectType;

    protected static final native int nativeCreate();

    protected static final native int nativeRelease(int handle);

    protected static final native void nativeSetCollageFiles(int handle,
            int numBlocks,
            int screenWidth, int screenHeight,
            int photoCount,
            String idents);

    protected static final native int nativeCollageFileofIndex(int handle,
            int direction, int originalFile);

    protected static final native int nativeCollageFileofCircle(int handle,
            int index, int direction);

    protected static final native int nativeCollageFileofIndexArt1(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt2(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt3(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt4(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt5(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt6(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt7(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt8(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt9(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt10(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt11(int handle,
            int index);

    protected static final native int nativeCollageFileofIndexArt12(int handle,
            int index);

    protected static final native int nativeGetArt12Point(int handle,
            int index, int offset, int point);

    protected static final native int nativeCollageFileofIndexArt13(int handle,
            int index);

    protected static final native int nativeGetArt13Point(int handle,
            int index, int point);

    protected static final native int nativeCollageFileofIndexArt14(int handle,
            int index);

    protected static final native int nativeDoEffect(int handle, int effect,
            byte[] lutData, int file_offset, int file_length, int param_len);

    protected static final native int nativeCrop(int handle, int srcX, int srcY, int width,
            int height);

    protected static final native int nativeCropFourEdges(int handle, int window_x, int window_y,
            int framewidth, int frameheight, int windowwidth, int windowheight, int ratio_x,
            int ratio_y);

    protected static final native int nativeCropResize(int handle, int left, int top,
            int size, int srcsize, int srcX, int srcY, int width,
            int height);

    protected static final native int nativeRotate(int handle, int angle);

    protected static final native int nativeFlip(int handle, int direction);

    protected static final native int nativeSetS(int handle, String path,
            int params);

    protected static final native int nativeClear(int handle);

    protected static final native int nativeSaveS(int handle, String path);

    protected static final native int nativeQSaveS(int handle, String path,
            int size);

    protected static final native int nativeSetSpaceWidth(int handle, int width);

    protected static final native int nativeSetSpaceRGB(int handle, int r, int g, int b);

    protected static final native int nativeSetScaleValue(int handle, int scaleValue);

    protected static final native int nativeSetBackGroundBitmap(int handle, Bitmap bmp);

    protected static final native int nativeGetColorFormat(int handle);

    protected static final native int nativeSavePixelsToImageBuf(int handle);

    public static final native int nativeGetType(String path);

    public static final native int nativeLoadTexture(int handle, int textureWidth, int textureHeight, int format);

    protected static final native int nativeDrawTS(int handle, int[] pixels, int srcX, int srcY);

    protected static final native int nativeDrawWM(int handle, int[] pixels, int srcX, int srcY, int size);

    protected static final native int nativeSaveLargeImageFile(int handle, String path);

    /**
     * Creates the edit handle only on the first call. If nativeCreate returns 0, the next call
     * tries again.
     */
    public int ensureHandle() {
        if (handle == 0) {
            handle = nativeCreate();
        }
        return handle;
    }

    /**
     * Frees the edit handle and then the effect handle. A second call does nothing because both
     * handles are already zero.
     */
    public void release() {
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }

        releaseEffect();
    }

    public int rotate(int angle) {
        return (handle != 0) ? nativeRotate(handle, angle) : -1;
    }

    public int flip(int direction) {
        return (handle != 0) ? nativeFlip(handle, direction) : -1;
    }


    public int crop(int x, int y, int s, int v) {
        return (handle != 0) ? nativeCrop(handle, x, y, s, v) : -1;
    }

    /**
     * Reuses the effect handle while the type stays the same. For example, with type 5 active,
     * ensureEffect(7) frees the type-5 instance, drops the cached lookup data and creates a type-7
     * instance, while a second ensureEffect(7) returns that same handle. A zero from creation is
     * returned as is, and the next call retries.
     */
    public int ensureEffect(int type) {
        if (effectType != type) {
            if (effectHandle != 0) {
                EffectEngine.nativeRelease(effectHandle);
                effectHandle = 0;
                effectType = 0;
            }

            // Cleared whenever the type differs, even when no effect handle existed, so lookup
            // data from one type is never applied to another.
            lutData = null;
        }

        if (effectHandle == 0) {
            effectHandle = EffectEngine.nativeCreate(type);
            effectType = type;
        }

        return effectHandle;
    }

    /**
     * Leaves lutData in place, but because effectType becomes 0, the next ensureEffect with a
     * nonzero type clears it anyway.
     */
    public void releaseEffect() {
        if (effectHandle != 0) {
            EffectEngine.nativeRelease(effectHandle);
            effectHandle = 0;
            effectType = 0;
        }
    }

    /**
     * Renders the loaded image through a filter chain and stores the result back in the native
     * image buffer. The main filter uses the image's native color format and is chosen by the
     * first test that matches, in the order color effect, grain, vignette, sepia, then a lookup
     * filter loaded for the type. A type that isEffectEngine.isSupportedType rejects gets a plain
     * TextureFilter. renderMode is not read.
     */
    private void renderPixels(final int pixelWidth, final int pixelHeight, final int renderMode,
                              final PassThroughFilter appendFilter) {
        final int format = nativeGetColorFormat(handle);
        final TextureFilter mainFilter;

        if (EffectEngine.isSupportedType(effectType)) {
            if (ColorEffectFilter.requiresExtraShader(effectType)) {
                mainFilter = new ColorEffectFilter(format, effectType);
            } else if (GrainFilter.supports(effectType)) {
                mainFilter = new GrainFilter(effectType, format);
            } else if (VignetteFilter.supports(effectType)) {
                mainFilter = new VignetteFilter(format);
            } else if (SepiaFilter.supports(effectType)) {
                mainFilter = new SepiaFilter(format);
            } else {
                mainFilter = new HaldLookupFilter(format);

                ((HaldLookupFilter) mainFilter).loadLutResource(effectType);
            }
        } else {
            mainFilter = new TextureFilter(format);
        }

        final PreviewRenderer rdr = new PreviewRenderer(mainFilter);

        rdr.configure(0, false, false);
        rdr.setScaleMode(1);

        final PictureCapabilityChecker checker = new PictureCapabilityChecker(pixelWidth, pixelHeight);

        // An optional second filter is chained after the main one, and the renderer is
        // reconfigured with that filter's validity flag.
        if (appendFilter != null) {
            appendFilter.destroy();

            // A sticker filter is made visible only while this render runs and is hidden again
            // once the pixels are stored.
            if (appendFilter instanceof StickerFilter) {
                ((StickerFilter) appendFilter).setVisible(true);
            }
            mainFilter.setNextFilter(appendFilter);
            rdr.configure(0, appendFilter.isValid(), false);
        }

        // The renderer must be attached and given the native image as a texture before the checker
        // starts, because nativeSavePixelsToImageBuf reads what that pass produced.
        checker.attachRenderer(rdr);
        rdr.loadTexture(handle, pixelWidth, pixelHeight);

        checker.start();
        nativeSavePixelsToImageBuf(handle);
        if (appendFilter != null && appendFilter instanceof StickerFilter) {
            ((StickerFilter) appendFilter).setVisible(false);
        }

        // Teardown runs after the pixels are stored, and the renderer is released last.
        rdr.onStart();
        checker.stop();
        rdr.release();
    }

    /**
     * Native effects and filter rendering can both run in one call. A type that isSupportedType
     * rejects runs nativeDoEffect when both handles exist. Filter rendering then runs if the type
     * is supported or an extra filter is given. For example, type 100 runs natively and is
     * followed by a filter pass only when appendFilter is non-null, while type 5000 runs only the
     * filter pass. The method always returns 0, even when nothing ran.
     */
    public int renderEffect(final int pixelWidth, final int pixelHeight, final int renderMode,
                            final PassThroughFilter appendFilter) {
        if (EffectEngine.isSupportedType(effectType) == false) {
            if (handle != 0 && effectHandle != 0) {
                // Lookup data is read only for types above 2048, only after a source is set, and
                // only once per type. Because types from 4096 up are supported, this native branch
                // sees only types from 2049 to 4095.
                if ((effectType > 2048) && (lutData == null)
                        && (sourcePath != null)) {
                    lutData = EffectManager.loadRawImage(effectType);
                }

                if (lutData != null) {
                    nativeDoEffect(handle, effectHandle, lutData.data, lutData.offset,
                            lutData.length, lutData.flags);
                } else {
                    // Without lookup data the effect still runs, with a null array and zero
                    // offset, length and flags.
                    nativeDoEffect(handle, effectHandle, null, 0, 0, 0);
                }
            }
        }

        // A supported type, or an extra filter such as a sticker, needs the filter pass. A
        // native-only type with no extra filter skips it.
        if (EffectEngine.isSupportedType(effectType) || appendFilter != null) {
            renderPixels(pixelWidth, pixelHeight, renderMode,
                    appendFilter);
        }

        return 0;
    }

    public int cropResize(int left, int top,
                          int size, int srcsize, int srcX, int srcY,
                          int width, int height) {
        return (handle != 0) ? nativeCropResize(handle, left, top, size, srcsize, srcX, srcY, width, height) : -1;
    }

    public int cropFourEdges(int window_x, int window_y,
                             int frameheight, int framewidth, int windowwidth, int windowheight,
                             int ratio_x, int ratio_y) {
        return (handle != 0) ? nativeCropFourEdges(handle, window_x, window_y, frameheight, framewidth, windowwidth, windowheight, ratio_x, ratio_y) : -1;
    }

    /**
     * Unlike the other wrappers, this creates the edit handle on demand. It clears any previous
     * image before loading the new one, and the path and params are recorded even if the native
     * load fails.
     */
    public void setSource(String path, int params) {
        if (handle == 0) {
            handle = nativeCreate();
        }
        nativeClear(handle);
        nativeSetS(handle, path, params);

        sourcePath = path;
        sourceParam = params;
    }

    /**
     * True only when a handle exists and the native save returns 0. Any other native result reads
     * as failure.
     */
    public boolean saveToFile(String path) {
        return (handle != 0) && (nativeSaveS(handle, path) == 0);
    }

    public boolean saveCompressed(String path, int quality) {
        return (handle != 0) && (nativeQSaveS(handle, path, quality) == 0);
    }

    public boolean drawTextStamp(int[] pixels, int size, int type) {
        return (handle != 0) && (nativeDrawTS(handle, pixels, size, type) == 0);
    }

    public boolean drawWatermark(int[] pixels, int srcX, int srcY, int size) {
        return (handle != 0) && (nativeDrawWM(handle, pixels, srcX, srcY, size) == 0);
    }

    public int setSpaceWidth(int width) {
        return (handle != 0) ? nativeSetSpaceWidth(handle, width) : -1;
    }

    public int setSpaceRGB(int r, int g, int b) {
        return (handle != 0) ? nativeSetSpaceRGB(handle, r, g, b) : -1;
    }

    public void setCollageFiles(int numBlocks,
                                int screenWidth, int screenHeight,
                                int photoCount,
                                String idents) {
        if (handle != 0) {
            nativeSetCollageFiles(handle, numBlocks, screenWidth, screenHeight, photoCount, idents);
        }
    }

    public int getCollageFileOfIndex(int index, int signals) {
        return (handle != 0) ? nativeCollageFileofIndex(handle, index, signals) : -1;
    }

    public int getCollageFileOfCircle(int index, int signals) {
        return (handle != 0) ? nativeCollageFileofCircle(handle, index, signals) : -1;
    }

    public int getCollageFileArt1(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt1(handle, imageIndex) : -1;
    }

    public int getCollageFileArt2(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt2(handle, imageIndex) : -1;
    }

    public int getCollageFileArt3(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt3(handle, imageIndex) : -1;
    }

    public int getCollageFileArt4(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt4(handle, imageIndex) : -1;
    }

    public int getCollageFileArt5(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt5(handle, imageIndex) : -1;
    }

    public int getCollageFileArt6(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt6(handle, imageIndex) : -1;
    }

    public int getCollageFileArt7(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt7(handle, imageIndex) : -1;
    }

    public int getCollageFileArt8(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt8(handle, imageIndex) : -1;
    }

    public int getCollageFileArt9(int imageWidth) {
        return (handle != 0) ? nativeCollageFileofIndexArt9(handle, imageWidth) : -1;
    }

    public int getCollageFileArt10(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt10(handle, imageIndex) : -1;
    }

    public int getCollageFileArt11(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt11(handle, imageIndex) : -1;
    }

    public int getCollageFileArt12(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt12(handle, imageIndex) : -1;
    }

    public int getArt12Point(int index, int imageWidth, int imageHeight) {
        return (handle != 0) ? nativeGetArt12Point(handle, index, imageWidth, imageHeight) : -1;
    }

    public int getCollageFileArt13(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt13(handle, imageIndex) : -1;
    }

    public int getArt13Point(int index, int offset) {
        return (handle != 0) ? nativeGetArt13Point(handle, index, offset) : -1;
    }

    public int getCollageFileArt14(int imageIndex) {
        return (handle != 0) ? nativeCollageFileofIndexArt14(handle, imageIndex) : -1;
    }


    public int setScaleValue(int scaleValue) {
        return (handle != 0) ? nativeSetScaleValue(handle, scaleValue) : -1;
    }

    /**
     * The bitmap must be non-null and not recycled before it reaches native code. Unlike the other
     * wrappers, this returns 0 rather than -1 when the handle or bitmap is missing.
     */
    public int setBackground(Bitmap bmp) {
        return ((handle != 0) && (bmp != null) && (!bmp.isRecycled())) ? nativeSetBackGroundBitmap(handle, bmp) : 0;
    }

    public boolean saveLargeImage(String path) {
        return (handle != 0) && (nativeSaveLargeImageFile(handle, path) == 0);
    }
}
