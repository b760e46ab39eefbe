/*
 * Stand-in for the app's two-texture GL filter (the app's GL renderer is not in the project; see
 * README). Subclasses put a bitmap into overlayBitmap (setting bitmapChanged); it is uploaded on
 * the draw thread and bound to the sampler inputImageTexture2 of the shader.
 */
package com.alletro.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alletro.render.util.RandomUtil;

public class OverlayFilter extends TextureFilter {
    protected int overlayTexture = -1;
    protected Bitmap overlayBitmap;
    protected boolean bitmapChanged;
    private int overlayLocation = -1;

    public OverlayFilter(int inputFormat) {
        super(inputFormat);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        overlayLocation = GLES20.glGetUniformLocation(getProgramHandle(), "inputImageTexture2");
    }

    @Override
    public int processTexture(boolean flipY, int textureUnit) {
        int unit = super.processTexture(flipY, textureUnit);
        if (overlayBitmap != null && !overlayBitmap.isRecycled()
                && (overlayTexture == -1 || bitmapChanged)) {
            overlayTexture = RandomUtil.bitmapToTexture(overlayBitmap, overlayTexture, false);
            bitmapChanged = false;
        }
        return bindTexture(overlayTexture, overlayLocation, unit);
    }

    @Override
    public int postProcess(int textureUnit) {
        return super.postProcess(unbindTexture(overlayTexture, textureUnit));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (overlayTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {overlayTexture}, 0);
            overlayTexture = -1;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }
}
