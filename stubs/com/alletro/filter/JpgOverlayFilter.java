/*
 * Stand-in for the app's picture-overlay decoration (the app's GL renderer is not in the project;
 * see README). The decoration's picture (lomo or film texture, ids 8194 and 8201-8204) is
 * multiplied onto the photo by the shader snippet; for the mirrored front preview it is flipped.
 */
package com.alletro.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alletro.render.filter.BaseFilter;
import com.alletro.render.util.RandomUtil;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;

public class JpgOverlayFilter extends BaseFilter {
    private Bitmap overlayBitmap;
    private int overlayTexture = -1;
    private int overlayLocation = -1;
    private int mirrorLocation = -1;

    @Override
    public String getFragmentHeader() {
        return "uniform sampler2D inputTextureOverlay;uniform lowp float overlayMirror;";
    }

    @Override
    public String getFragmentMain() {
        return "highp vec2 overlayPos = vec2(abs(overlayMirror - textureCoordinate.x), textureCoordinate.y);"
                + "vec4 overlayColor = texture2D(inputTextureOverlay, overlayPos);"
                + "gl_FragColor.rgb = gl_FragColor.rgb * overlayColor.rgb;";
    }

    /** Decodes the picture of the decoration; front marks the mirrored front preview. */
    public void loadBitmap(boolean front, int decorationId) {
        this.valid = front;
        try {
            FilterItem item = SpecialFilters.findFilterById(decorationId);
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }
            overlayBitmap = decodeDecoration(item.filterPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        overlayLocation = GLES20.glGetUniformLocation(program, "inputTextureOverlay");
        mirrorLocation = GLES20.glGetUniformLocation(program, "overlayMirror");
    }

    @Override
    public int processTexture(boolean flipY, int textureUnit) {
        int unit = super.processTexture(flipY, textureUnit);
        if (overlayTexture == -1 && overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayTexture = RandomUtil.bitmapToTexture(overlayBitmap, overlayTexture, false);
        }
        if (overlayTexture != -1) {
            GLES20.glUniform1f(mirrorLocation, valid ? 1.0f : 0.0f);
        }
        return bindTexture(overlayTexture, overlayLocation, unit);
    }

    @Override
    public int postProcess(int textureUnit) {
        return super.postProcess(unbindTexture(overlayTexture, textureUnit));
    }

    @Override
    protected void onDestroy() {
        if (overlayTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] {overlayTexture}, 0);
            overlayTexture = -1;
        }
        onReleaseResources();
    }

    @Override
    public void onReleaseResources() {
        if (skipProcessing) {
            return;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        super.onReleaseResources();
    }
}
