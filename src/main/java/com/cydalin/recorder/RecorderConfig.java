/*
 * Bundles the video settings, audio settings and muxer of one recording; they are built by the
 * nested Builder and read-only afterwards. The Builder starts from 640x480 video at 3000000 bit/s
 * and 30 frames per second, orientation 0, and mono 44100 Hz audio at 192000 bit/s. Its setters
 * return the Builder so calls chain. Only size, both bitrates and orientation can be changed;
 * frame rate, sample rate and channels keep their defaults.
 */
package com.cydalin.recorder;

import android.os.Build;

/**
 * Settings of one recording and the muxer that writes its file: MediaMuxer where the platform has
 * it (API 18), FFmpeg below.
 */
public class RecorderConfig {
	private final VideoConfig videoConfig;
	private final AudioConfig audioConfig;
	private final Muxer muxer;

	private RecorderConfig(VideoConfig videoConfig, AudioConfig audioConfig, Muxer muxer) {
		this.videoConfig = videoConfig;
		this.audioConfig = audioConfig;
		this.muxer = muxer;
	}

	public VideoConfig getVideoConfig() {
		return videoConfig;
	}

	public AudioConfig getAudioConfig() {
		return audioConfig;
	}

	public Muxer getMuxer() {
		return muxer;
	}

	public static class Builder {
		private final String outputPath;
		private int width = 640;
		private int height = 480;
		private int bitrate = 3000000;
		private int frameRate = 30;
		private int orientation;
		private int audioBitrate = 192000;
		private int audioSampleRate = 44100;
		private int audioChannels = 1;

		public Builder(String outputPath) {
			this.outputPath = outputPath;
		}

		public Builder setSize(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder setBitrate(int bitrate) {
			this.bitrate = bitrate;
			return this;
		}

		public Builder setAudioBitrate(int bitrate) {
			this.audioBitrate = bitrate;
			return this;
		}

		public Builder setOrientation(int degrees) {
			this.orientation = degrees;
			return this;
		}

		/** Creates the muxer, which opens the output file. */
		public RecorderConfig build() {
			// The muxer type is picked by SDK level at build time, and every build call creates a
			// new muxer for the same output path.
			Muxer muxer = Build.VERSION.SDK_INT >= 18 ? new AndroidMuxer(outputPath) : new FFmpegMuxer(outputPath);
			return new RecorderConfig(new VideoConfig(width, height, bitrate, frameRate, orientation),
					new AudioConfig(audioChannels, audioBitrate, audioSampleRate), muxer);
		}
	}
}
