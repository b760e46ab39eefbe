/*
 * Declares native conversions from byte arrays or ByteBuffers into ByteBuffers, byte arrays or int
 * arrays, each taking w, h, s and mode. Static initialization tries the C++ runtime with errors
 * swallowed, then loads the conversion library unguarded, so its failure stops class
 * initialization.
 */
package com.rensabex;

import com.camera.anim.FileUtils;
import com.camera.anim.ApplicationUtils;

import java.nio.ByteBuffer;

public class CSConvEngine {
	
	static {
		try {
			if(FileUtils.fileExists("/system/lib/libstdc++.so")){
				System.load("/system/lib/libstdc++.so");
			} else {
				System.loadLibrary("stdc++");
			}
		} catch (UnsatisfiedLinkError e) {
		}
		
		System.loadLibrary("CSConvEngine"+ApplicationUtils.getCpuSuffix());
	}
	
	public static final native void convertBArrayBBuf(byte[] in, ByteBuffer out, int w, int h, int s, int mode);

	public static final native void convertBBufB(ByteBuffer in, byte[] out, int w, int h, int s, int mode);

	public static final native void convertBB(byte[] in, byte[] out, int w, int h, int s, int mode);

	public static final native void convertBI(byte[] in, int[] out, int w, int h, int s, int mode);

}
