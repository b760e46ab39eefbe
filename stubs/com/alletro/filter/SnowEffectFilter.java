/*
 * Stand-in for the app's falling-snow sticker (the app's GL renderer is not in the project; see
 * README). Flakes (the icon of decoration 8393) drift across a transparent frame bitmap, which the
 * shader snippet blends over the picture by its alpha.
 */
package com.alletro.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.alletro.render.util.RandomUtil;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;

public class SnowEffectFilter extends StickerFilter {
    private static final int FLAKE_COUNT = 40;

    private Bitmap flakeBitmap;
    private Bitmap frameBitmap;
    private boolean frameChanged;
    private float[] flakeX;
    private float[] flakeY;
    private float[] flakeScale;
    private float[] flakeSpeed;
    private long lastStepTime;
    private int maskTexture = -1;
    private int maskLocation = -1;

    public SnowEffectFilter(int filterId) {
        super(filterId);
    }

    @Override
    public String getFragmentHeader() {
        return "uniform sampler2D inputTextureSnow;";
    }

    @Override
    public String getFragmentMain() {
        return "vec4 snowColor = texture2D(inputTextureSnow, textureCoordinate);"
                + "gl_FragColor.rgb = mix(gl_FragColor.rgb, snowColor.rgb, snowColor.a);";
    }

    /**
     * Loads the flake icon of the decoration and scatters the flakes over a width x height frame.
     * With front set the flakes travel the other way, as the front preview is mirrored.
     */
    public void configure(boolean front, int width, int height, int decorationId) {
        this.valid = front;
        this.width = width;
        this.height = height;
        try {
            FilterItem item = SpecialFilters.findFilterById(decorationId);
            if (flakeBitmap != null) {
                flakeBitmap.recycle();
            }
            flakeBitmap = decodeDecoration(item.filterPath.split(",")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        flakeX = new float[FLAKE_COUNT];
        flakeY = new float[FLAKE_COUNT];
        flakeScale = new float[FLAKE_COUNT];
        flakeSpeed = new float[FLAKE_COUNT];
        for (int i = 0; i < FLAKE_COUNT; i++) {
            flakeX[i] = RandomUtil.randomInt(0, Math.max(0, width - 1));
            flakeY[i] = RandomUtil.randomInt(0, Math.max(0, height - 1));
            flakeScale[i] = randomFloat(0.1f, 0.5f);
            // pixels per second along the frame's long side
            flakeSpeed[i] = randomFloat(0.05f, 0.2f) * width;
        }
        lastStepTime = 0;
    }

    /** Moves the flakes by the time since the last step and draws them into the frame bitmap. */
    public void updateFlakes() {
        if (flakeX == null || width <= 0 || height <= 0 || !running) {
            return;
        }
        long now = System.currentTimeMillis();
        float seconds = lastStepTime == 0 ? 0f : (now - lastStepTime) / 1000f;
        lastStepTime = now;

        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        for (int i = 0; i < flakeX.length; i++) {
            // The frame is the landscape camera frame, so "down" on screen runs along x.
            float step = flakeSpeed[i] * seconds;
            flakeX[i] += valid ? -step : step;
            if (flakeX[i] < 0 || flakeX[i] >= width) {
                flakeX[i] = valid ? width - 1 : 0;
                flakeY[i] = RandomUtil.randomInt(0, height - 1);
            }
            if (flakeBitmap != null && !flakeBitmap.isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.postScale(flakeScale[i], flakeScale[i]);
                matrix.postTranslate(flakeX[i], flakeY[i]);
                canvas.drawBitmap(flakeBitmap, matrix, null);
            }
        }
        synchronized (this) {
            if (frameBitmap != null) {
                frameBitmap.recycle();
            }
            frameBitmap = frame;
            frameChanged = true;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        maskLocation = GLES20.glGetUniformLocation(getProgram(), "inputTextureSnow");
    }

    @Override
    public int processTexture(boolean flipY, int textureUnit) {
        if (!skipProcessing) {
            updateFlakes();
        }
        int unit = super.processTexture(flipY, textureUnit);
        synchronized (this) {
            if (frameChanged && frameBitmap != null) {
                maskTexture = RandomUtil.bitmapToTexture(frameBitmap, maskTexture, false);
                frameChanged = false;
            }
        }
        return bindTexture(maskTexture, maskLocation, unit);
    }

    @Override
    public int postProcess(int textureUnit) {
        return super.postProcess(unbindTexture(maskTexture, textureUnit));
    }

    @Override
    protected void onDestroy() {
        if (maskTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {maskTexture}, 0);
            maskTexture = -1;
        }
        onReleaseResources();
    }

    @Override
    public void onReleaseResources() {
        // A one-shot render keeps its frame until it is done.
        if (skipProcessing) {
            return;
        }
        synchronized (this) {
            if (frameBitmap != null) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
        }
        if (flakeBitmap != null) {
            flakeBitmap.recycle();
            flakeBitmap = null;
        }
        super.onReleaseResources();
    }
}
