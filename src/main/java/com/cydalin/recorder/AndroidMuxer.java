/*
 * Wraps the platform MediaMuxer to write an MPEG-4 file. Tracks are registered through addTrack,
 * and the muxer starts as soon as the base class reports all tracks added; samples that arrive
 * before that are logged and dropped. Every sample path releases the encoder's output buffer, and
 * once the base class reports every track finished, the muxer is stopped and released.
 */
package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidMuxer extends Muxer {
	private static final String TAG = AndroidMuxer.class.getName();
	private MediaMuxer mediaMuxer;
	/**
	 * True from the moment all tracks are added until stopMuxer runs; addTrack throws while it is
	 * set.
	 */
	private boolean started;

	public AndroidMuxer(String outputFile) {
		super(outputFile);

		try {
			// If this throws IOException, construction fails with a RuntimeException.
			mediaMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			throw new RuntimeException("Unable to create MediaMuxer for " + outputFile, e);
		}

		started = false;
	}

	/**
	 * Adds a track with the specified format.
	 */
	@Override
	public int addTrack(MediaFormat format) {
		super.addTrack(format);

		// MediaMuxer accepts new tracks only before start, so a format change after start cannot
		// be turned into another track.
		if (started) {
			throw new RuntimeException("format changed twice");
		}

		int index = mediaMuxer.addTrack(format);

		// Earlier tracks wait with started false; only the last expected track triggers start.
		if (allTracksAdded()) {
			startMuxer();
		}

		return index;
	}

	/**
	 * Starts the muxer.
	 */
	protected void startMuxer() {
		mediaMuxer.start();
		started = true;
	}

	/**
	 * Stops the muxer.
	 */
	protected void stopMuxer() {
		mediaMuxer.stop();
		started = false;
	}

	/**
	 * Writes an encoded sample
	 */
	@Override
	public void writeSampleData(MediaCodec encoder, int encoderIndex, int bufferIndex, ByteBuffer encodedData,
			MediaCodec.BufferInfo bufInfo) {
		super.writeSampleData(encoder, encoderIndex, bufferIndex, encodedData, bufInfo);

		if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			/*
			 * Codec config data (SPS/PPS) is not written to the muxer.
			 */
			encoder.releaseOutputBuffer(bufferIndex, false);
		} else if (bufInfo.size == 0) {
			// Empty buffers carry no data to write, but the buffer is still released, and the file
			// is closed if allTracksFinished now holds.
			encoder.releaseOutputBuffer(bufferIndex, false);
			if (allTracksFinished()) {
				stopMuxer();
				release();
			}
		} else {
			if (!started) {
				Log.e(TAG, "writeSampleData called before muxer started. Ignoring packet. Track index: " + encoderIndex
						+ " tracks added: " + mNumTracks);
				encoder.releaseOutputBuffer(bufferIndex, false);
			} else {
				// The adjusted time is written back into bufInfo, so the caller's BufferInfo
				// carries the value getSafePts returned.
				bufInfo.presentationTimeUs = getSafePts(bufInfo.presentationTimeUs);
				mediaMuxer.writeSampleData(encoderIndex, encodedData, bufInfo);
				// Released only after the write returns, because encodedData is a view of the
				// codec's own output buffer.
				encoder.releaseOutputBuffer(bufferIndex, false);

				if (allTracksFinished()) {
					stopMuxer();
					release();
				}
			}
		}
	}

	/**
	 * Releases resources.
	 */
	@Override
	public void release() {
		Log.d(TAG, "Release AndroidMuxer");
		super.release();
		// On the writeSampleData path, stopMuxer always runs before this release.
		mediaMuxer.release();
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void setOrientationHint(int degrees) {
		mediaMuxer.setOrientationHint(degrees);
	}
}
