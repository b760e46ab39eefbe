/*
 * Stand-in for the app's animated sticker filter base (the app's GL renderer is not in the
 * project; see README). It holds what the stickers share: the frame size, visibility, the
 * worker thread that steps the animation while the sticker is hidden, and small helpers.
 */
package com.alletro.filter;

import android.opengl.GLES20;

import com.alletro.render.filter.BaseFilter;
import com.alletro.render.util.RandomUtil;

public class StickerFilter extends BaseFilter {
    protected final int filterId;
    protected boolean visible;
    /** Set while the worker must stop; the worker loops end when they see it. */
    protected volatile boolean reloadPending;
    protected int width;
    protected int height;
    protected Thread worker;

    public StickerFilter(int filterId) {
        this.filterId = filterId;
    }

    /** A visible sticker steps on the draw thread; a hidden one on its worker. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Ends the worker thread and waits for it, then allows stepping again. */
    protected void stopWorker() {
        Thread t = worker;
        if (t != null) {
            reloadPending = true;
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        reloadPending = false;
    }

    protected int getProgram() {
        return program;
    }

    /** The value is set on the draw thread, while the program is in use. */
    protected void setUniformFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected float randomFloat(float min, float max) {
        return min + (float) Math.random() * (max - min);
    }

    protected int randomInt(int min, int max) {
        return RandomUtil.randomInt(min, max);
    }
}
