package com.rensabex;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alletro.filter.PassThroughFilter;
import com.camera.anim.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The capture pipeline on EditEngine's image buffer. Besides a file, the source can be a camera
 * frame or a region of the frame being rendered. Saves are JPEG at the quality set last (95 until
 * set) and return 0 on success. The effect works on the picture as its source gives it (a camera
 * frame as the camera delivers it): a turn, and the date stamp and logo drawn for the turned
 * picture, are done when the picture is saved, after the effect.
 */
public class ImageEngine extends EditEngine {
    private final List<Runnable> afterEffect = new ArrayList<Runnable>();
    private int quality = 95;
    private int left;
    private int top;
    private int width;
    private int height;

    /** Sets the region of the rendered frame that readRegion() reads. */
    public void setReadRegion(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        ensureHandle();
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /** 1 while the engine holds an image buffer. */
    public int hasImage() {
        return (handle != 0) ? 1 : 0;
    }

    /** Reads the region set by setReadRegion(left, top, width, height) from the GL frame buffer; GL thread only. */
    public void readRegion() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(left, top, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // GL gives RGBA bytes with the rows bottom-up, whatever byte order the platform's bitmaps use.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = ((height - 1 - y) * width + x) * 4;
                pixels[y * width + x] = (buffer.get(at + 3) & 255) << 24 | (buffer.get(at) & 255) << 16
                        | (buffer.get(at + 1) & 255) << 8 | (buffer.get(at + 2) & 255);
            }
        }
        load(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    /** Takes a camera frame of the given engine pixel format (4115 NV21, ...) as the source. */
    public void loadFrame(byte[] frame, int width, int height, int format) {
        int[] pixels = new int[width * height];
        CSConvEngine.convertBI(frame, pixels, format, 8193, width, height);
        load(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    // The image buffer loads from files only, so the pixels pass through a lossless temporary one.
    private void load(Bitmap bitmap) {
        try {
            File file = File.createTempFile("frame", ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            setSource(file.getPath(), 1);
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
    }

    @Override
    public void setSource(String path, int params) {
        afterEffect.clear();
        super.setSource(path, params);
        BitmapUtils.Size2 size = BitmapUtils.getImageSize(path);
        if (size != null) {
            width = size.width;
            height = size.height;
        }
    }

    @Override
    public int rotate(final int angle) {
        afterEffect.add(() -> {
            super.rotate(angle);
            if (angle == 90 || angle == 270) {
                int t = width;
                width = height;
                height = t;
            }
        });
        return (handle != 0) ? 0 : -1;
    }

    @Override
    public boolean drawTextStamp(final int[] pixels, final int width, final int height) {
        afterEffect.add(() -> super.drawTextStamp(pixels, width, height));
        return handle != 0;
    }

    @Override
    public boolean drawWatermark(final int[] pixels, final int width, final int height, final int position) {
        afterEffect.add(() -> super.drawWatermark(pixels, width, height, position));
        return handle != 0;
    }

    public int save(String path) {
        for (Runnable step : afterEffect) {
            step.run();
        }
        afterEffect.clear();
        return saveCompressed(path, quality) ? 0 : -1;
    }

    /** Renders the effect set by ensureEffect, then filter over it, and saves. */
    public int renderAndSave(String path, PassThroughFilter filter) {
        renderEffect(width, height, 90, filter);
        return save(path);
    }
}
