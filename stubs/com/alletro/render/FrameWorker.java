/*
 * Stand-in for the app's per-frame preview worker (the app's GL renderer is not in the project;
 * see README). It stays registered with the renderer for the whole preview; here it keeps the
 * count of frames drawn since the preview started, which stop() resets.
 */
package com.alletro.render;

public class FrameWorker implements FrameObserver {
    private final int mode;
    private volatile long frameCount;

    public FrameWorker(int mode) {
        this.mode = mode;
    }

    @Override
    public void onFrameReady() {
        frameCount++;
    }

    public void stop() {
        frameCount = 0;
    }
}
