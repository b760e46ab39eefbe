/*
 * Stand-in for the device's EGL (the platform class of this name calls native code that the host,
 * Robolectric, lacks; javax.microedition.khronos.egl.EGLContext creates it, outside Robolectric's
 * reach, so it is replaced here rather than shadowed). It shows one display with one RGBA 8888
 * pbuffer-capable config, as a small GPU would, so that code that asks the display for its limits
 * (the viewer's PhotoFragment) gets an answer. It creates no contexts or surfaces and draws nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Answers queries for one fixed display and config, while creating any context or surface fails;
 * each failure records an error code that eglGetError returns once and then resets to EGL_SUCCESS.
 */
public class EGLImpl implements EGL10 {

	/** The stand-in GPU's largest pbuffer side, in pixels. */
	private static final int MAX_PBUFFER_SIZE = 4096;

	private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
	private static final EGLConfig CONFIG = new EGLConfig() {
	};

	private int error = EGL_SUCCESS;

	private boolean fail(int code) {
		error = code;
		return false;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return nativeDisplay == EGL_DEFAULT_DISPLAY ? DISPLAY : EGL_NO_DISPLAY;
	}

	public boolean eglInitialize(EGLDisplay display, int[] version) {
		if (display != DISPLAY) {
			return fail(EGL_BAD_DISPLAY);
		}
		if (version != null && version.length >= 2) {
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return display == DISPLAY || fail(EGL_BAD_DISPLAY);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		if (display != DISPLAY) {
			return fail(EGL_BAD_DISPLAY);
		}
		if (configs != null && size > 0) {
			configs[0] = CONFIG;
		}
		count[0] = 1;
		return true;
	}

	/**
	 * The attribute list is ignored and the single config is always returned, unlike a real EGL,
	 * which returns only configs that match the attributes.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
		return eglGetConfigs(display, configs, size, count);
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		if (display != DISPLAY || config != CONFIG) {
			return fail(display != DISPLAY ? EGL_BAD_DISPLAY : EGL_BAD_CONFIG);
		}
		switch (attribute) {
		case EGL_MAX_PBUFFER_WIDTH:
		case EGL_MAX_PBUFFER_HEIGHT:
			value[0] = MAX_PBUFFER_SIZE;
			break;
		case EGL_RED_SIZE:
		case EGL_GREEN_SIZE:
		case EGL_BLUE_SIZE:
		case EGL_ALPHA_SIZE:
			value[0] = 8;
			break;
		case EGL_BUFFER_SIZE:
			value[0] = 32;
			break;
		case EGL_SURFACE_TYPE:
			value[0] = EGL_PBUFFER_BIT;
			break;
		default:
			value[0] = 0;
		}
		return true;
	}

	public int eglGetError() {
		int code = error;
		error = EGL_SUCCESS;
		return code;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return name == EGL_VENDOR ? "stand-in" : name == EGL_VERSION ? "1.4" : "";
	}

	/**
	 * Always fails with EGL_BAD_ALLOC, unlike a real EGL, which creates a context for a valid
	 * display and config.
	 */
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
		fail(EGL_BAD_ALLOC);
		return EGL_NO_CONTEXT;
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
		fail(EGL_BAD_ALLOC);
		return EGL_NO_SURFACE;
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
		fail(EGL_BAD_ALLOC);
		return EGL_NO_SURFACE;
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
		fail(EGL_BAD_ALLOC);
		return EGL_NO_SURFACE;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return fail(EGL_BAD_CONTEXT);
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return fail(EGL_BAD_SURFACE);
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return context == EGL_NO_CONTEXT || fail(EGL_BAD_CONTEXT);
	}

	public EGLContext eglGetCurrentContext() {
		return EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return EGL_NO_DISPLAY;
	}

	public EGLSurface eglGetCurrentSurface(int readDraw) {
		return EGL_NO_SURFACE;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return fail(EGL_BAD_CONTEXT);
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return fail(EGL_BAD_SURFACE);
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return fail(EGL_BAD_SURFACE);
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
		return fail(EGL_BAD_SURFACE);
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
