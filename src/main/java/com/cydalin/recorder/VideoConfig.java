/*
 * Holds the size, bitrate, frame rate and orientation of a recording exactly as the builder gave
 * them. Nothing is checked or converted.
 */
package com.cydalin.recorder;

/**
 * Video settings of a recording.
 */
public class VideoConfig {
	private final int width;
	private final int height;
	private final int bitrate;
	private final int frameRate;
	/**
	 * Stored as given, with no check that it is a multiple of 90.
	 */
	private final int orientation;

	public VideoConfig(int width, int height, int bitrate, int frameRate, int orientation) {
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.frameRate = frameRate;
		this.orientation = orientation;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitrate() {
		return bitrate;
	}

	public int getFrameRate() {
		return frameRate;
	}

	/** Degrees the player turns the video by. */
	public int getOrientation() {
		return orientation;
	}
}
