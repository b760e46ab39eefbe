/*
 * Receives frames from a renderer callback and converts each into the encoder's YUV layout in a
 * reused buffer. The frame then goes to a MediaCodec (queue, then drain) or, for encoders without
 * BufferInfo, straight to the muxer as a software frame. start registers as the renderer's
 * listener and adds the muxer track. stop only sets a flag; the next frame is sent as end of
 * stream, after which the codec is released and the listener removed. start, stop and the frame
 * callback all run under one lock.
 */
package com.cydalin.recorder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import com.alletro.render.BaseRenderer;
import com.velraria.DeviceHelper;
import com.rensabex.CSConvEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Feeds frames from the renderer to the video encoder.
 */
public class VideoEncoderInput implements BaseRenderer.BufferListener {
	private static final String TAG = VideoEncoderInput.class.getName();
	private VideoEncoderCore encoder;
	private BaseRenderer frameSource;
	private ByteBuffer convertedBuffer;
	private long startTimeNs;
	private boolean firstFrameSent;
	private RecorderConfig config;
	private int convertFlags;
	private int colorFormat;
	private boolean stopRequested;
	/**
	 * Guards recording, stopRequested and the frame buffer and timing state across start, stop and
	 * renderer callbacks.
	 */
	private final Object lock = new Object();

	private boolean recording;

	/**
	 * Creates a new recording session.
	 */
	public VideoEncoderInput(RecorderConfig config, BaseRenderer source) {
		configure(config);
		frameSource = source;
	}

	private void configure(RecorderConfig config) {
		recording = false;
		firstFrameSent = false;
		startTimeNs = 0;
		this.config = config;

		VideoConfig _vcfg = config.getVideoConfig();
		Muxer _muxer = config.getMuxer();

		encoder = new VideoEncoderCore(_vcfg.getWidth(), _vcfg.getHeight(), _vcfg.getBitrate(), _vcfg.getFrameRate(),
				config.getMuxer());

		// FFmpegMuxer reads its video and audio settings from this config when it prepares its
		// output.
		_muxer.setConfig(config);

		_muxer.setOrientationHint(_vcfg.getOrientation());

		convertFlags = 8209;
		// Software encoders always get colorFormat 4114; MediaCodec encoders get 4115 only when
		// the codec reports YUV420 semi-planar, and 4114 otherwise.
		if (encoder.hasNoBufferInfo()) {
			colorFormat = 4114;
		} else {
			// These device and SDK checks change only convertFlags, not colorFormat.
			if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && (DeviceHelper.deviceId == 33592064
					|| DeviceHelper.deviceId == 33587810 || DeviceHelper.deviceId == 33587811))
					|| DeviceHelper.deviceId == 67108870) {
				convertFlags = 8193;
			}

			colorFormat = (encoder.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
					? 4115 : 4114;
		}
	}

	/**
	 * Starts recording.
	 */
	public void start() {
		synchronized (lock) {
			recording = true;
			// recording is set before the listener is registered, so the first callback is
			// accepted.
			frameSource.setBufferListener(this);
			encoder.startMuxerTrack();
		}
	}

	/**
	 * Stops recording.
	 */
	public void stop() {
		synchronized (lock) {
			// The next onBufferFrame consumes this flag: that frame carries end of stream and
			// triggers teardown, so nothing is finalized until another frame arrives.
			stopRequested = true;
		}
	}

	/**
	 * Sends the video frame to the encoder.
	 */
	@SuppressLint("InlinedApi")
	private void queueEncoderInput(ByteBuffer frame, boolean eos) {
		long pts = 0;

		try {
			MediaCodec codec = encoder.getCodec();
			ByteBuffer[] encoderInputBuffers = codec.getInputBuffers();

			int inputBufIndex = codec.dequeueInputBuffer(-1);
			if (inputBufIndex >= 0) {
				ByteBuffer buf = encoderInputBuffers[inputBufIndex];

				buf.clear();
				// Copies the whole backing array, so the codec input buffer must hold at least
				// width*height*3/2 bytes.
				buf.put(frame.array());

				// The first frame gets pts 0 and starts the clock; later frames get microseconds
				// since then, so a frame arriving 33366000 ns after the first gets pts 33366.
				if (!firstFrameSent) {
					firstFrameSent = true;
					startTimeNs = System.nanoTime();
				} else {
					pts = (System.nanoTime() - startTimeNs) / 1000;
				}

				if (eos) {
					// The end-of-stream input is queued empty with pts 0, so the frame copied in
					// just before it is not encoded.
					codec.queueInputBuffer(inputBufIndex, 0 /* offset */, 0 /* size */, 0 /* timeUs */,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);

					Log.d(TAG, "~~~~~~~~~~~~~ BUFFER_FLAG_END_OF_STREAM");
				} else {
					codec.queueInputBuffer(inputBufIndex, 0 /* offset */, frame.capacity(), pts, 0);
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "sendVideoToEncoder exception");
			t.printStackTrace();
		}
	}

	@Override
	public void onBufferFrame(ByteBuffer frame, int format) {
		synchronized (lock) {
			if (recording) {
				System.currentTimeMillis();

				VideoConfig vcfg = config.getVideoConfig();
				// YUV 4:2:0 size: for 1280x720 that is 1280*720*3/2 = 1382400 bytes.
				int capacity = vcfg.getWidth() * vcfg.getHeight() * 3 / 2;

				// Reallocated only when too small, so a larger buffer from an earlier, bigger size
				// is kept.
				if (convertedBuffer == null || convertedBuffer.capacity() < capacity) {
					if (convertedBuffer != null) {
						convertedBuffer.clear();
						convertedBuffer = null;
					}

					// A heap buffer, so array() is available to the converter and to
					// queueEncoderInput.
					convertedBuffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
				}

				CSConvEngine.convertBBufB(frame, convertedBuffer.array(), format, colorFormat, vcfg.getWidth(),
						vcfg.getHeight());

				System.currentTimeMillis();

				if (encoder.hasNoBufferInfo()) {
					int bufferFlags = 0;
					// The first software frame carries the CODEC_CONFIG flag and pts 0;
					// firstFrameSent and startTimeNs are shared with the MediaCodec path.
					if (!firstFrameSent) {
						bufferFlags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
						encoder.writeSoftwareFrame(convertedBuffer, stopRequested, capacity, bufferFlags, 0,
								vcfg.getWidth(), vcfg.getHeight());
						firstFrameSent = true;
						startTimeNs = System.nanoTime();
					} else {
						long pts = (System.nanoTime() - startTimeNs) / 1000;
						encoder.writeSoftwareFrame(convertedBuffer, stopRequested, capacity, bufferFlags, pts,
								vcfg.getWidth(), vcfg.getHeight());
					}
				} else {
					// With the stop flag set, this frame becomes the end-of-stream input and
					// drainEncoder waits for the encoder's final output.
					queueEncoderInput(convertedBuffer, stopRequested);

					System.currentTimeMillis();

					encoder.drainEncoder(stopRequested);
				}

				// Teardown after the last frame: releaseCodec notifies the muxer first, removing
				// the listener ends callbacks, and recording false makes any late frame a no-op.
				if (stopRequested) {
					stopRequested = false;
					recording = false;

					encoder.releaseCodec();
					frameSource.setBufferListener(null);
				}
			}
		}
	}
}
