/*
 * Stand-in for the app's GL preview renderer (not in the project; the host has no GL, see README).
 * It keeps the settings that the preview view sets and hands each camera frame on in Java: every
 * frame given to onFrameData counts as drawn, so frame observers are told, the texture listener
 * gets the frame as ARGB pixels (turned and mirrored as the preview shows it) and the buffer
 * listener gets the camera frame itself. While an observer waits, the renderer draws again
 * (as GL does in continuous mode) so a capture does not depend on the next camera frame.
 * readPixels gives observers the drawn frame, as glReadPixels does inside a draw. A colour-keeping
 * effect's colour table is filled with the colour picked at its point.
 */
package com.alletro.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;

import com.rensabex.BitmapEngine;
import com.rensabex.EffectEngine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    public interface TextureListener {
        void onTextureFrame(int[] pixels, int width, int height);
    }

    public interface BufferListener {
        void onBufferFrame(ByteBuffer frame, int format);
    }

    /** Time between two draws while an observer waits, as at 30 frames a second. */
    private static final long REDRAW_DELAY_MS = 33;

    /** The renderer whose draw runs on this thread. */
    private static final ThreadLocal<BaseRenderer> drawing = new ThreadLocal<BaseRenderer>();

    private final List<FrameObserver> observers = new CopyOnWriteArrayList<FrameObserver>();
    private volatile TextureListener textureListener;
    private volatile BufferListener bufferListener;

    /** Quarter turns, clockwise, from the camera frame to the picture shown. */
    protected int orientation;
    protected int mirrorMode;
    protected int scaleMode;
    protected int effectId;
    protected int effectPercent = 100;
    protected float focusX = 50f;
    protected float focusY = 50f;
    protected int[] effectColor;
    protected int[] colorTable;
    protected int surfaceWidth;
    protected int surfaceHeight;

    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int frameFormat;
    private Thread redrawThread;

    public void addObserver(FrameObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        requestRedraw();
    }

    public void removeObserver(FrameObserver observer) {
        observers.remove(observer);
    }

    public void setTextureListener(TextureListener listener) {
        textureListener = listener;
    }

    public void setBufferListener(BufferListener listener) {
        bufferListener = listener;
    }

    /** Width of the drawn picture: the camera frame turned by the orientation. */
    public synchronized int getWidth() {
        return orientation % 2 == 0 ? frameWidth : frameHeight;
    }

    public synchronized int getHeight() {
        return orientation % 2 == 0 ? frameHeight : frameWidth;
    }

    public void setOrientation(int quarterTurns) {
        orientation = ((quarterTurns % 4) + 4) % 4;
    }

    public void setMirrorMode(int mirror) {
        mirrorMode = mirror;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    /** Sets the live effect. */
    public void setDisplayRotation(int effect) {
        effectId = effect;
    }

    /** Sets the strength of the live effect in percent. */
    public void setPreviewIndex(int percent) {
        effectPercent = percent;
    }

    /** Sets the point, in percent of the picture, that a point effect works on. */
    public void setPosition(float x, float y) {
        focusX = x;
        focusY = y;
    }

    /** Sets the colour that a colour-keeping effect keeps. */
    public void onTexturesReady(int[] colors) {
        effectColor = colors;
    }

    /** Sets the colour table of a colour-keeping effect. */
    public void onTexturesRemoved(int[] colors) {
        colorTable = colors;
    }

    /** Takes one camera frame (format in the engines' codes, e.g. 4115 for NV21) and draws it. */
    public void onFrameData(byte[] data, int width, int height, int format) {
        if (data == null) {
            return;
        }
        synchronized (this) {
            if (frame == null || frame.length != data.length) {
                frame = new byte[data.length];
            }
            System.arraycopy(data, 0, frame, 0, data.length);
            frameWidth = width;
            frameHeight = height;
            frameFormat = format;
        }
        drawFrame(true);
    }

    private synchronized boolean hasFrame() {
        return frame != null;
    }

    /**
     * One draw: the observers first, then the listeners. A redraw of the same frame tells only the
     * observers.
     */
    private void drawFrame(boolean newFrame) {
        // One draw at a time tells the observers, as on the single GL thread: an observer that
        // removes itself is not told again by a draw running on another thread.
        synchronized (observers) {
            drawing.set(this);
            try {
                for (FrameObserver observer : observers) {
                    observer.onFrameReady();
                }
            } finally {
                drawing.remove();
            }
        }
        if (!newFrame) {
            return;
        }
        pickColours();
        TextureListener texture = textureListener;
        if (texture != null) {
            Bitmap picture = drawPicture();
            if (picture != null) {
                int[] pixels = new int[picture.getWidth() * picture.getHeight()];
                picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
                texture.onTextureFrame(pixels, picture.getWidth(), picture.getHeight());
                picture.recycle();
            }
        }
        BufferListener buffer = bufferListener;
        if (buffer != null) {
            ByteBuffer copy;
            int format;
            synchronized (this) {
                copy = ByteBuffer.allocate(frame.length);
                copy.put(frame);
                format = frameFormat;
            }
            copy.position(0);
            buffer.onBufferFrame(copy, format);
        }
    }

    /** Draws the held frame again on a draw thread while an observer waits for a frame. */
    private synchronized void requestRedraw() {
        if (frame == null || redrawThread != null) {
            return;
        }
        redrawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!observers.isEmpty() && hasWaitingObserver()) {
                        Thread.sleep(REDRAW_DELAY_MS);
                        drawFrame(false);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    synchronized (BaseRenderer.this) {
                        redrawThread = null;
                    }
                }
            }
        }, "PreviewRedraw");
        redrawThread.setDaemon(true);
        redrawThread.start();
    }

    /** Observers that stay for the whole preview do not keep the redraw going. */
    private boolean hasWaitingObserver() {
        for (FrameObserver observer : observers) {
            if (!(observer instanceof FrameWorker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The colour-keeping effects (63 keeps, 75 removes a colour) read back into the colour table
     * the colour range found around their point, as the preview's shader does: the effect engine
     * picks it from a 32x32 square of the frame there.
     */
    private void pickColours() {
        int[] table = colorTable;
        if (table == null || (effectId != 63 && effectId != 75)) {
            return;
        }
        int[] argb;
        int width;
        int height;
        synchronized (this) {
            if (frame == null) {
                return;
            }
            width = frameWidth;
            height = frameHeight;
            argb = toArgb(frame, width, height, frameFormat);
        }
        int size = Math.min(32, Math.min(width, height));
        int left = Math.max(0, Math.min((int) (width * focusX / 100f) - size / 2, width - size));
        int top = Math.max(0, Math.min((int) (height * focusY / 100f) - size / 2, height - size));
        int[] square = new int[size * size];
        for (int row = 0; row < size; row++) {
            System.arraycopy(argb, (top + row) * width + left, square, row * size, size);
        }
        EffectEngine engine = new EffectEngine();
        engine.initialize(effectId);
        engine.setPoint(50, 50);
        engine.executeInts(square, size, size);
        engine.readParams(table);
        engine.release();
    }

    /**
     * Reads a rectangle of the picture being drawn, as glReadPixels does: (x, y) is its lower left
     * corner, rows counted from the bottom. Only from a frame observer, on the thread that tells
     * it; null elsewhere. The bitmap has its top row first.
     */
    public static Bitmap readPixels(int x, int y, int width, int height) {
        BaseRenderer renderer = drawing.get();
        if (renderer == null) {
            return null;
        }
        Bitmap picture = renderer.drawPicture();
        if (picture == null) {
            return null;
        }
        y = picture.getHeight() - (y + height);
        x = Math.max(0, Math.min(x, picture.getWidth() - 1));
        y = Math.max(0, Math.min(y, picture.getHeight() - 1));
        width = Math.max(1, Math.min(width, picture.getWidth() - x));
        height = Math.max(1, Math.min(height, picture.getHeight() - y));
        Bitmap part = Bitmap.createBitmap(picture, x, y, width, height);
        if (part != picture) {
            picture.recycle();
        }
        return part;
    }

    /**
     * The picture as the preview shows it: the frame converted to ARGB, with the live effect drawn
     * by the effect engine on the frame as the camera delivers it (as the shader draws it on the
     * camera's texture), then turned and mirrored.
     */
    protected Bitmap drawPicture() {
        int[] argb;
        int width;
        int height;
        synchronized (this) {
            if (frame == null) {
                return null;
            }
            width = frameWidth;
            height = frameHeight;
            argb = toArgb(frame, width, height, frameFormat);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        if (effectId != 0) {
            BitmapEngine.applyEffectWithConfig(null, bitmap, null, effectId);
        }
        if (orientation != 0 || mirrorMode == 1) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90 * orientation);
            if (mirrorMode == 1) {
                matrix.postScale(-1, 1);
            }
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            if (turned != bitmap) {
                bitmap.recycle();
            }
            bitmap = turned;
        }
        return bitmap;
    }

    /**
     * YUV to ARGB with the preview shader's coefficients. 4115 is NV21 (Y plane, then V/U pairs),
     * 4114 I420 (Y, U, V planes), 4097 YV12 (Y, V, U planes), 4098 NV12 (Y plane, then U/V pairs).
     */
    private static int[] toArgb(byte[] yuv, int width, int height, int format) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        int quarter = frameSize / 4;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int chroma = (row / 2) * (width / 2) + col / 2;
                int pair = frameSize + (row / 2) * width + (col & ~1);
                int u;
                int v;
                switch (format) {
                    case 4114:
                        u = yuv[frameSize + chroma] & 0xff;
                        v = yuv[frameSize + quarter + chroma] & 0xff;
                        break;
                    case 4097:
                        v = yuv[frameSize + chroma] & 0xff;
                        u = yuv[frameSize + quarter + chroma] & 0xff;
                        break;
                    case 4098:
                        u = yuv[pair] & 0xff;
                        v = yuv[pair + 1] & 0xff;
                        break;
                    default:
                        v = yuv[pair] & 0xff;
                        u = yuv[pair + 1] & 0xff;
                        break;
                }
                float y = (yuv[row * width + col] & 0xff) / 255f;
                float fu = u / 255f - 0.5f;
                float fv = v / 255f - 0.5f;
                int r = clamp(y + 1.13983f * fv);
                int g = clamp(y - 0.39465f * fu - 0.58060f * fv);
                int b = clamp(y + 2.03211f * fu);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(float value) {
        int v = Math.round(value * 255f);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Called when the drawing is done with: drops the frame and the listeners' frames. */
    public void onStart() {
        synchronized (this) {
            frame = null;
            frameWidth = 0;
            frameHeight = 0;
        }
        textureListener = null;
        bufferListener = null;
    }

    /** Back to the state of a new preview: no frame and no live effect. */
    public void resetDefaults() {
        synchronized (this) {
            frame = null;
        }
        effectId = 0;
        effectPercent = 100;
        focusX = 50f;
        focusY = 50f;
        effectColor = null;
        colorTable = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /** Frames are handed on from onFrameData; a GL draw adds nothing here. */
    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
