/*
 * Holds channel count, bitrate and sample rate exactly as given, with no checks.
 * RecorderConfig.Builder fills it with one channel, 192000 and 44100 unless its bitrate is
 * changed.
 */
package com.cydalin.recorder;

/**
 * Audio settings of a recording.
 */
public class AudioConfig {
	private final int channels;
	private final int bitrate;
	private final int sampleRate;

	public AudioConfig(int channels, int bitrate, int sampleRate) {
		this.channels = channels;
		this.bitrate = bitrate;
		this.sampleRate = sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getBitrate() {
		return bitrate;
	}

	public int getSampleRate() {
		return sampleRate;
	}
}
