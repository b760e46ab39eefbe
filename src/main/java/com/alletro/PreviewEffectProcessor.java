/*
 * Cuts a small window out of a semi-planar YUV 4:2:0 camera frame (a Y plane of width×height, then
 * half as many chroma rows of width bytes). It converts that window to ARGB with CSConvEngine,
 * runs EffectEngine on it and reads the results into the caller's array. setEffectType must run
 * first with type 75 or 63 to set the crop size; other types change nothing. The buffers are
 * allocated on the first frame at the crop size in effect then.
 */
package com.alletro;

import com.rensabex.CSConvEngine;
import com.rensabex.EffectEngine;

public class PreviewEffectProcessor {
	private final EffectEngine engine = new EffectEngine();
	private byte[] yuvBuffer;
	private int[] argbBuffer;
	private int cropWidth;
	private int cropHeight;
	private float offsetXPercent;
	private float offsetYPercent;

	protected void setEffectType(int type) {
		switch (type) {
		case 75:		
		case 63:		
			engine.initialize(type);
			offsetXPercent = 50;
			offsetYPercent = 50;
			this.cropWidth = 32;
			this.cropHeight = 32;		
		}
	}
	
	protected void release(){
		engine.release();
		argbBuffer = null;
		yuvBuffer = null;
	}

	protected void setCropPercent(float x, float y){
		offsetXPercent = x;
		offsetYPercent = y;
	}
	
	/**
	 * Example with 640x480 and 50% offsets: x is 320-16=304 and y is 240-16=224. Both are clamped
	 * to keep the crop inside the frame, then rounded down to a multiple of 4 so the chroma rows
	 * and pairs stay aligned. The return value is 0 in all cases.
	 */
	protected int processFrame(byte[] data, int width, int height, int param[]) {
		if(data != null){
			if(yuvBuffer == null){
				// Y bytes plus half as many chroma bytes: 32*32*1.5 = 1536.
				yuvBuffer = new byte[this.cropWidth * this.cropHeight + this.cropWidth * this.cropHeight / 2];
			}
			
			if(argbBuffer == null){
				argbBuffer = new int[this.cropWidth * this.cropHeight];
			}
			int srcOffsetX = (int) (width * offsetXPercent * 0.01f) - cropWidth / 2;
			int srcOffsetY = (int) (height * offsetYPercent * 0.01f) - cropHeight / 2;
			srcOffsetX = Math.min(Math.max(srcOffsetX, 0), width - cropWidth);
			srcOffsetY = Math.min(Math.max(srcOffsetY, 0), height - cropHeight);
			srcOffsetX = srcOffsetX / 4 * 4;
			srcOffsetY = srcOffsetY / 4 * 4;
			int srcPos = srcOffsetY * width + srcOffsetX;

            int copyPos = 0;
            int yuvPos = this.cropWidth * this.cropHeight;
			for (int i = 0; i < this.cropHeight; i++) 
			{
				System.arraycopy(data, srcPos, yuvBuffer, copyPos, this.cropWidth);
				srcPos += width;
				copyPos += this.cropWidth;
			}

			// Chroma row srcOffsetY/2 starts at width*height + srcOffsetY/2*width, which is valid
			// because srcOffsetY is even.
			srcPos = width * height + (srcOffsetY * width) / 2 + srcOffsetX;
			for (int i = 0; i < (this.cropHeight / 2); i++)
			{
				System.arraycopy(data, srcPos, yuvBuffer, yuvPos, this.cropWidth);
				srcPos += width;
				yuvPos += this.cropWidth;
			}

			CSConvEngine.convertBI(yuvBuffer, argbBuffer, 4115, 8193, cropWidth, cropHeight);
			
			engine.setPoint(50, 50);
			engine.executeInts(argbBuffer, cropWidth, cropHeight);
			engine.readParams(param);
		}
		
		return 0;
	}
}
