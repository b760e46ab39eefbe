/*
 * Stand-in for the app's GL renderer of the preview and of still pictures (not in the project; the
 * host has no GL, see README). As the preview renderer it is a BaseRenderer; for a still picture it
 * holds the effect filter, the picture source and the settings that an off-screen draw uses.
 */
package com.alletro.render;

import android.graphics.Bitmap;

import com.alletro.filter.JpgOverlayFilter;
import com.alletro.filter.SakuraParticleEffect;
import com.alletro.filter.SnowEffectFilter;
import com.alletro.filter.TextureFilter;
import com.alletro.render.filter.BaseFilter;
import com.camera.anim.PrefsUtil;

public class PreviewRenderer extends BaseRenderer {
    private TextureFilter filter;
    private int renderMode;
    private boolean blendNext;
    private boolean flipY;
    private int sourceHandle;
    private int sourceWidth;
    private int sourceHeight;
    private Bitmap sourceBitmap;
    private boolean recycleSource;

    public PreviewRenderer() {
    }

    public PreviewRenderer(TextureFilter filter) {
        this.filter = filter;
    }

    TextureFilter getFilter() {
        return filter;
    }

    /**
     * A new filter for the decoration chosen for the live preview (preference
     * special_effect_decorate_id), for a photo: snow (8393), sakura (8394) or a picture overlay
     * (8193 to 8392); null when none is chosen.
     */
    public BaseFilter createDecorateEffect() {
        int id = PrefsUtil.getInt("special_effect_decorate_id", 0);
        boolean front = mirrorMode == 1;
        BaseFilter effect = null;
        if (id > 0x2000) {
            if (id > 0x20C8) {
                if (id == 8393) {
                    SnowEffectFilter snow = new SnowEffectFilter(0);
                    snow.configure(front, 640, 480, id);
                    snow.updateFlakes();
                    effect = snow;
                } else if (id == 8394) {
                    SakuraParticleEffect sakura = new SakuraParticleEffect(0);
                    sakura.loadIconBitmaps(front, 640, 480, id);
                    sakura.initParticles();
                    effect = sakura;
                }
            } else {
                JpgOverlayFilter overlay = new JpgOverlayFilter();
                overlay.loadBitmap(front, id);
                effect = overlay;
            }
        }
        return effect;
    }

    /** Render mode, whether an appended filter is blended in, and whether the picture is flipped. */
    public void configure(int mode, boolean blend, boolean flip) {
        renderMode = mode;
        blendNext = blend;
        flipY = flip;
    }

    /** The picture to draw is the image of an edit-engine instance, width x height pixels. */
    public void loadTexture(int handle, int width, int height) {
        sourceHandle = handle;
        sourceWidth = width;
        sourceHeight = height;
    }

    public void setBitmap(Bitmap bitmap, boolean recycle) {
        sourceBitmap = bitmap;
        sourceWidth = bitmap != null ? bitmap.getWidth() : 0;
        sourceHeight = bitmap != null ? bitmap.getHeight() : 0;
        recycleSource = recycle;
    }

    /** Frees the filter chain and, when asked for, the source bitmap. */
    public void release() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        if (recycleSource && sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
        sourceHandle = 0;
    }
}
