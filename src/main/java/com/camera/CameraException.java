/*
 * Checked exception wrapping the cause of a camera open failure.
 */
package com.camera;

public class CameraException extends Exception {
	
	public CameraException(Throwable throwable) {
		super(throwable);
	}

}
