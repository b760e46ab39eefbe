/*
 * Stand-in for the app's off-screen GL surface (not in the project; see README). On a device it
 * draws still pictures through a PreviewRenderer into a pbuffer and tells which picture sizes fit
 * a texture. The host has no EGL, so no off-screen surface is available: callers then keep their
 * fallbacks (default picture sizes; the engines compute the effects of saved pictures).
 */
package com.alletro.render;

public class PictureCapabilityChecker {
    private final int width;
    private final int height;
    private PreviewRenderer renderer;
    private boolean started;

    public PictureCapabilityChecker() {
        this(1, 1);
    }

    public PictureCapabilityChecker(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Whether an off-screen GL surface could be made: never on this host. */
    public boolean isAvailable() {
        return false;
    }

    /** Whether a picture of this size fits a texture of the off-screen surface. */
    public boolean canDecode(int width, int height) {
        return isAvailable();
    }

    public void attachRenderer(PreviewRenderer renderer) {
        this.renderer = renderer;
    }

    /** Sets up the attached renderer's filter chain for one draw of width x height. */
    public void start() {
        if (renderer != null && renderer.getFilter() != null && !started) {
            renderer.onSurfaceChanged(null, width, height);
            renderer.getFilter().onOutputSize(false, width, height);
            started = true;
        }
    }

    public void captureFrame() {
        start();
    }

    public void stop() {
        started = false;
        renderer = null;
    }

    public void release() {
        stop();
    }
}
