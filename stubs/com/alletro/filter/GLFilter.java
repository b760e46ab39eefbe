/*
 * Stand-in for the base of the app's GL filters (the app's GL renderer is not in the project; see
 * README). It keeps the shader sources and the filter lifecycle that the filters build on:
 * initialize/destroy, tasks queued for the draw thread, and the texture-unit hooks.
 */
package com.alletro.filter;

import java.util.LinkedList;

public abstract class GLFilter {
    protected String vertexSource;
    protected String fragmentSource;
    protected boolean initialized;
    private final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

    /** The sources are kept as given: TextureFilter compares the fragment source with "". */
    public GLFilter(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /** Runs on the draw thread: builds the GL objects, then tells subclasses they exist. */
    public void initialize() {
        onInit();
        initialized = true;
        onInitialized();
    }

    public void destroy() {
        initialized = false;
        onDestroy();
    }

    protected void onInit() {
    }

    protected void onInitialized() {
    }

    protected void onDestroy() {
    }

    public void onReleaseResources() {
    }

    public void onOutputSize(boolean isRotate, int width, int height) {
    }

    /** Runs the tasks that other threads queued for the draw thread, in order. */
    protected void runPendingTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    protected void runOnDraw(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(task);
        }
    }

    /** Binds this filter's extra textures from the given unit on; returns the next free unit. */
    public int processTexture(boolean flipY, int textureUnit) {
        return textureUnit;
    }

    /** Unbinds what processTexture bound, from the given (highest used) unit down. */
    public int postProcess(int textureUnit) {
        return textureUnit;
    }

    public boolean isSkipped() {
        return false;
    }
}
