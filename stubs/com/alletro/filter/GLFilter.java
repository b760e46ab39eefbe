/*
 * Stand-in for the base of the app's GL filters (the app's GL renderer is not in the project; see
 * README). It keeps the shader sources and the filter lifecycle that the filters build on:
 * initialize/destroy, tasks queued for the draw thread, and the texture-unit hooks.
 */
package com.alletro.filter;

import android.opengl.GLES20;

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

    /**
     * Binds an extra texture, when there is one (not -1), to the given unit for the sampler at the
     * location; returns the next free unit.
     */
    protected static int bindTexture(int texture, int location, int unit) {
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(location, unit);
            unit++;
        }
        return unit;
    }

    /** Unbinds the unit that bindTexture took for the texture; returns the unit below it. */
    protected static int unbindTexture(int texture, int unit) {
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            unit--;
        }
        return unit;
    }

    public boolean isSkipped() {
        return false;
    }
}
