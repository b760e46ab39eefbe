package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Base of the muxers. It counts the tracks that the audio and video encoders add and finish, keeps
 * presentation times from going backwards, and tells the event handler (message 1) once the file
 * is written and released.
 */
public abstract class Muxer {
	/** Audio and video: every recording adds both tracks. */
	private static final int EXPECTED_TRACKS = 2;

	protected final String mOutputPath;
	protected RecorderConfig mConfig;
	protected int mNumTracks;
	protected int mNumTracksFinished;
	private long mFirstPts = -1;
	private long mLastPts;
	private Handler mEventHandler;
	private boolean mReleased;

	public Muxer(String outputPath) {
		mOutputPath = outputPath;
	}

	public void setConfig(RecorderConfig config) {
		mConfig = config;
	}

	public void setEventHandler(Handler handler) {
		mEventHandler = handler;
	}

	/** Counts the track; subclasses return the index their container gives it. */
	public int addTrack(MediaFormat format) {
		mNumTracks++;
		return mNumTracks - 1;
	}

	public boolean allTracksAdded() {
		return mNumTracks == EXPECTED_TRACKS;
	}

	public boolean allTracksFinished() {
		return mNumTracksFinished == EXPECTED_TRACKS;
	}

	/** Counts the end of a track; subclasses write the sample. */
	public void writeSampleData(MediaCodec encoder, int trackIndex, int bufferIndex, ByteBuffer encodedData,
			MediaCodec.BufferInfo bufferInfo) {
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			mNumTracksFinished++;
		}
	}

	/** The same for a frame that bypassed MediaCodec; endOfStream marks the track's last frame. */
	public void writeSampleData2(int trackIndex, ByteBuffer data, boolean endOfStream, int size, int flags,
			long presentationTimeUs, int width, int height) {
		if (endOfStream) {
			mNumTracksFinished++;
		}
	}

	/**
	 * Times count from the first sample written and never go backwards: a sample stamped before
	 * the last one gets the last one's time.
	 */
	public synchronized long getSafePts(long presentationTimeUs) {
		if (mFirstPts < 0) {
			mFirstPts = presentationTimeUs;
		}
		long pts = Math.max(0, presentationTimeUs - mFirstPts);
		if (pts < mLastPts) {
			pts = mLastPts;
		}
		mLastPts = pts;
		return pts;
	}

	public void onEncoderReleased(int trackIndex) {
	}

	/** Tells the event handler once that the file is complete. */
	public void release() {
		if (!mReleased) {
			mReleased = true;
			if (mEventHandler != null) {
				mEventHandler.sendEmptyMessage(1);
			}
		}
	}

	public abstract boolean isStarted();

	public abstract void setOrientationHint(int degrees);
}
