/*
 * Stand-in for the app's renderer (the app's GL renderer is not in the project; see README): an
 * observer is told after each preview frame the renderer has drawn.
 */
package com.alletro.render;

public interface FrameObserver {
    void onFrameReady();
}
