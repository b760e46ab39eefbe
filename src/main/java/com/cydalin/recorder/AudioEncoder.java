/*
 * Builds, configures and starts an AAC-LC encoder in the constructor. When any of those steps
 * throws, codec ends up null.
 */
package com.cydalin.recorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

/**
 * AAC encoder of the microphone track. AudioEncoderInput reads sampleRate and channelConfig to
 * set up its AudioRecord.
 */
public class AudioEncoder extends BaseEncoder {
	private static final String TAG = AudioEncoder.class.getName();

	protected final int sampleRate;
	protected final int channelConfig;

	public AudioEncoder(int channels, int bitrate, int sampleRate, Muxer muxer) {
		this.muxer = muxer;
		this.sampleRate = sampleRate;
		// Any channel count other than 1 becomes stereo here, while the format below uses the
		// count as given.
		this.channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		this.mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;

		MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channels);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		// Each input buffer handed to the codec may hold up to 16384 bytes.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
		try {
			codec = MediaCodec.createEncoderByType(mimeType);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			bufferInfo = new MediaCodec.BufferInfo();
		} catch (Exception e) {
			Log.e(TAG, "no audio encoder: " + e);
			// A codec created before configure or start failed is released before being dropped.
			if (codec != null) codec.release();
			codec = null;
		}
	}
}
