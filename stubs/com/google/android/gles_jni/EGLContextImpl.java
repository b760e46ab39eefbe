/*
 * Part of the stand-in for the device's EGL (see EGLImpl here): the platform class of this name
 * makes a GL binding with native code that the host lacks, already for EGL10.EGL_NO_CONTEXT. The
 * stand-in EGL creates no contexts, so a context here has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode() {
		return 17 * 31 + (int) (mEGLContext ^ (mEGLContext >>> 32));
	}
}
