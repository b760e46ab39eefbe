/*
 * Shared base for encoders: it drains MediaCodec output into a Muxer, or hands raw software frames
 * straight to it. Both paths hold the muxer's monitor, so audio and video encoders that share one
 * muxer never write at the same time. Track setup depends on the muxer type: AndroidMuxer gets a
 * track when the codec reports its output format, while FFmpegMuxer gets one up front from
 * startMuxerTrack using only the mime type. This class never assigns codec, bufferInfo, mimeType
 * or muxer itself.
 */
package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.velraria.DeviceHelper;

import java.nio.ByteBuffer;

public class BaseEncoder {
	private static final String TAG = BaseEncoder.class.getName();
	protected Muxer muxer;
	protected MediaCodec codec;
	protected MediaCodec.BufferInfo bufferInfo;
	protected String mimeType;
	protected int trackIndex;

	/**
	 * A null bufferInfo marks a software-frame encoder; VideoEncoderInput branches on it to choose
	 * between writeSoftwareFrame and the MediaCodec path.
	 */
	boolean hasNoBufferInfo() {
		return this.bufferInfo == null;
	}

	public void drainEncoder(boolean endOfStream) {
		synchronized (muxer) {
			if (endOfStream && isActive()) {
			}

			try {
				ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

				while (true) {
					// Each poll waits up to 1000 µs.
					int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000L);
					if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						/* No output available yet */
						if (!endOfStream) {
							break; // out of while
						}
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						/* not expected for an encoder */
						encoderOutputBuffers = codec.getOutputBuffers();
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						/* should happen before receiving buffers, and should only happen once*/
						MediaFormat newFormat = codec.getOutputFormat();
						// For FFmpegMuxer, trackIndex was already set by startMuxerTrack, so the
						// reported format is not used.
						if (muxer instanceof AndroidMuxer) {
							trackIndex = muxer.addTrack(newFormat);
						}
					} else if (encoderStatus < 0) {
						Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
					} else {
						ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
						if (encodedData == null) {
							throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
						}

						if (bufferInfo.size >= 0) {
							// The buffer is narrowed to the valid region; the muxer then owns
							// releasing it back to the codec.
							encodedData.position(bufferInfo.offset);
							encodedData.limit(bufferInfo.offset + bufferInfo.size);

							// For one specific device id, the end-of-stream flag is forced onto
							// output drained at end of stream, which also ends the loop below.
							if (endOfStream && DeviceHelper.deviceId == 67108870) {
								bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
							}

							muxer.writeSampleData(codec, trackIndex, encoderStatus, encodedData, bufferInfo);
						}

						// An end-of-stream flag that arrives while not draining for end of stream
						// is only logged, but it still ends the loop.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							if (!endOfStream) {
								Log.w(TAG, "reached end of stream unexpectedly");
							}
							break; // out of while
						}
					}
				}

			} catch (Throwable t) {
				// Any exception ends this drain pass; the next drainEncoder call polls again.
				Log.e(TAG, "drainEncoder exception");
				t.printStackTrace();
			}
		}

	}

	/**
	 * No codec is involved: the caller's buffer goes straight to writeSampleData2, and
	 * isEndOfStream fills the parameter that FFmpegMuxer names videoKeyframe.
	 */
	public void writeSoftwareFrame(ByteBuffer buf, boolean isEndOfStream, int bufsize, int bufferFlags,
			long presentationTimeUs, int width, int height) {
		synchronized (muxer) {
			if (buf != null) {
				if (isEndOfStream && isActive()) {
				}

				try {
					muxer.writeSampleData2(trackIndex, buf, isEndOfStream, bufsize, bufferFlags, presentationTimeUs,
							width, height);
				} catch (Throwable t) {
					Log.e(TAG, "drainSoftwareEncoder exception");
					t.printStackTrace();
				}
			}
		}
	}

	public void startMuxerTrack() {
		/* FFmpegMuxer only needs the mime type, so a minimal format is built here */
		if (muxer instanceof FFmpegMuxer) {
			final MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, mimeType);
			trackIndex = muxer.addTrack(format);
		}
	}

	public void releaseCodec() {
		if (muxer != null) {
			// The muxer is told first, so FFmpegMuxer stops releasing buffers to this codec before
			// it is stopped and released.
			muxer.onEncoderReleased(trackIndex);
		}

		// For one specific device id the codec is left unstopped and unreleased.
		if (codec != null && DeviceHelper.deviceId != 67108870) {
			codec.stop();
			codec.release();
			codec = null;
		}
	}

	public boolean isActive() {
		return false;
	}

	public MediaCodec getCodec() {
		return this.codec;
	}
}
