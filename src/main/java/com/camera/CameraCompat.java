/*
 * Resolves newer android.hardware.Camera methods by reflection once, in the static initializer,
 * according to the running SDK level, and caches them in static fields. The static wrappers check
 * their cached Method for null and fall back to a default when it is absent. Reflection failures
 * are printed rather than propagated, so callers never see them as exceptions.
 */
package com.camera;

import android.hardware.Camera;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Compatibility layer for {@link android.hardware.Camera}, resolving newer methods by reflection.
 */
final class CameraCompat {
	private static Class cameraInfoClass;
	private static Method getNumberOfCamerasMethod;
	private static Method getCameraInfoMethod;
	private static Method openMethod;
	private static Method enableShutterSoundMethod;
	private static Method setDisplayOrientationMethod;
	private static Method stopSmoothZoomMethod;
	private static Method startSmoothZoomMethod;
	private static Method addCallbackBufferMethod;
	private static Method setPreviewCallbackWithBufferMethod;
	private static Method cancelAutoFocusMethod;
	private static Method lockMethod;
	private static Method unlockMethod;
	private static Method reconnectMethod;
	
	static {
		int version = Build.VERSION.SDK_INT;
		// Levels above 17 are clamped to 17, so a level 19 device runs every case from 17 down.
		// Levels 4 and below match no case and leave every field null.
		switch(version > Build.VERSION_CODES.JELLY_BEAN_MR1 ? Build.VERSION_CODES.JELLY_BEAN_MR1 : version) {
		case 17:
			// No case ends in break, so each level also resolves every method listed under the
			// lower cases.
			CameraCompat.enableShutterSoundMethod = CameraCompat.findMethod("enableShutterSound", //$NON-NLS-1$
					new Class [] {boolean.class});
		case 16:
		case 15:
		case 14:
		case 13:
		case 12:
		case 11:
		case 10:
		case 9:
			try {
				// If the nested CameraInfo class cannot be loaded, cameraInfoClass stays null and
				// fillCameraInfo leaves its argument untouched.
				CameraCompat.cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo"); //$NON-NLS-1$
				CameraCompat.getCameraInfoMethod = CameraCompat.findMethod("getCameraInfo", //$NON-NLS-1$
						new Class [] {int.class, CameraCompat.cameraInfoClass});
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// Passing null argument types selects the no-argument overload.
			CameraCompat.getNumberOfCamerasMethod = CameraCompat.findMethod("getNumberOfCameras", null); //$NON-NLS-1$
			CameraCompat.openMethod = CameraCompat.findMethod("open", new Class [] {int.class}); //$NON-NLS-1$
		case 8:
			CameraCompat.setDisplayOrientationMethod = CameraCompat.findMethod("setDisplayOrientation", //$NON-NLS-1$
					new Class[] {int.class});
			CameraCompat.stopSmoothZoomMethod = CameraCompat.findMethod("stopSmoothZoom", null); //$NON-NLS-1$
			CameraCompat.startSmoothZoomMethod = CameraCompat.findMethod("startSmoothZoom", //$NON-NLS-1$
					new Class[] {int.class});
			CameraCompat.addCallbackBufferMethod = CameraCompat.findMethod("addCallbackBuffer", //$NON-NLS-1$
					new Class[] {byte[].class});
			CameraCompat.setPreviewCallbackWithBufferMethod = CameraCompat.findMethod("setPreviewCallbackWithBuffer", //$NON-NLS-1$
					new Class[] {Camera.PreviewCallback.class});
		case 7:
		case 6:
		case 5:
			CameraCompat.cancelAutoFocusMethod = CameraCompat.findMethod("cancelAutoFocus", null); //$NON-NLS-1$
			CameraCompat.lockMethod = CameraCompat.findMethod("lock", null); //$NON-NLS-1$
			CameraCompat.unlockMethod = CameraCompat.findMethod("unlock", null); //$NON-NLS-1$
			CameraCompat.reconnectMethod = CameraCompat.findMethod("reconnect", null); //$NON-NLS-1$
		}
	}

	/**
	 * Gets camera information.
	 */
	protected static void fillCameraInfo(int cameraId, CameraInfo cmInfo) {
		// Without the class, cmInfo keeps whatever values it already holds, which for a fresh
		// CameraInfo are back-facing with orientation 0.
		if (CameraCompat.cameraInfoClass != null) {
			try {
				Integer id = Integer.valueOf(cameraId);
				Object cameraInfo = CameraCompat.cameraInfoClass.newInstance();
			    // The method is static, so the receiver is null; it writes its results into the
			    // freshly created instance, which acts as an output parameter.
			    CameraCompat.getCameraInfoMethod.invoke(null, id, cameraInfo);
       
				Field facing = CameraCompat.cameraInfoClass.getField("facing"); //$NON-NLS-1$
				Field oriented = CameraCompat.cameraInfoClass.getField("orientation"); //$NON-NLS-1$
        	
				// If any step above throws, these assignments are skipped and cmInfo keeps its
				// earlier values.
				cmInfo.facing = facing.getInt(cameraInfo);
				cmInfo.orientation = oriented.getInt(cameraInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets camera count
	 * 
	 * @return count
	 */
	protected static int getNumberOfCameras() {
		if (CameraCompat.getNumberOfCamerasMethod != null) {
			try {
				Object result = CameraCompat.getNumberOfCamerasMethod.invoke(null, (Object[]) null);
				if (result instanceof Integer) {
					return ((Integer) result).intValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when the method is missing, the call fails, or the result is not an Integer, so
		// enumeration still reports one camera.
		return 1;
	}
	
	/**
	 * Opens the camera by specified identifier.
	 */
	protected static Camera openCamera(int cameraId) {
		if (CameraCompat.openMethod != null) {
			try {
				Object result = CameraCompat.openMethod.invoke(null, cameraId);
				if (result instanceof Camera) {
					return (Camera) result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A null result lets the caller fall back to the no-argument open.
		return null;
	}
	
	/**
	 * Sets the preview callback that uses the added buffers.
	 * 
	 * @see {@link android.hardware.Camera#setPreviewCallbackWithBuffer(PreviewCallback)}
	 */
	protected static void setPreviewCallbackWithBuffer(Camera camera, Camera.PreviewCallback callback) {
	    CameraCompat.invokeSafely(CameraCompat.setPreviewCallbackWithBufferMethod, camera, new Object[] {callback});
	}
	
	/**
	 * Adds raw preview pixel buffer.
	 * 
	 * @see {@link android.hardware.Camera#addCallbackBuffer(byte[])}
	 */
	protected static void addCallbackBuffer(Camera camera, byte[] buffer) {
	    CameraCompat.invokeSafely(CameraCompat.addCallbackBufferMethod, camera, new Object[] {buffer});
	}
	
	/**
	 * Returns null for a missing method, a failed call, and a void method alike, so the result
	 * cannot tell these cases apart.
	 */
	private static Object invokeSafely(Method method, Object receiver, Object[] args) {
        if(method != null) {
            try {
            	return method.invoke(receiver, args);    
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return null;
    }
	
	private static Method findMethod(String methodName, Class[] argumentTypes) {
		Method method = null;
		try {
			// getMethod sees only public methods; a lookup failure is printed and leaves null,
			// which the wrappers treat as unsupported.
			method = Camera.class.getMethod(methodName, argumentTypes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return method;
	}
}
