/*
 * Writes an mp4 file through an FFmpegWrapper instead of the platform MediaMuxer. Tracks are
 * assigned by mime type, and once all tracks are added the wrapper's format context is prepared
 * from the video and audio config, which lets samples through. Encoded MediaCodec samples and raw
 * software frames are both written under mReadyFence. When the base class reports every track
 * finished, the format context is finalized and the muxer shuts down. Buffers are no longer
 * released to a codec once it has been reported released.
 */
package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.cydalin.recorder.ffmpegwrapper.FFmpegWrapper;

import java.nio.ByteBuffer;

public class FFmpegMuxer extends Muxer {
    private static final String TAG = "FFmpegMuxer";
    private static final boolean VERBOSE = false;

    /**
     * Fixed track indices that addTrack returns; mEncoderReleasedTracks has one slot for each.
     */
    private final int mVideoTrackIndex = 0;
    private final int mAudioTrackIndex = 1;

    /**
     * Serializes writes from the audio and video threads and guards mReady.
     */
    private final Object mReadyFence = new Object();
    private final Object mEncoderReleasedSync = new Object();

    /**
     * Set true only in prepareMuxer; samples that arrive earlier are dropped, though their buffers
     * are still released.
     */
    private boolean mReady;
    private FFmpegWrapper mFFmpeg;
    private boolean mStarted;
    private boolean mEncoderReleased;
    /**
     * Per track index 0 or 1, whether that track's encoder has been released.
     */
    private final boolean[] mEncoderReleasedTracks = new boolean[2];
    private FFmpegWrapper.AVOptions mAVOptions;

    public FFmpegMuxer(String outputFile) {
        super(outputFile);
        mReady = false;
        mFFmpeg = new FFmpegWrapper();
        mAVOptions = new FFmpegWrapper.AVOptions();
        mAVOptions.outputFormatName = "mp4";
        mAVOptions.outputPath = outputFile;
        mStarted = false;
        mEncoderReleased = false;
    }

    @Override
    public int addTrack(MediaFormat format) {
        super.addTrack(format);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Only an exact AVC mime gives 0: "video/avc" maps to 0, while "audio/mp4a-latm", or any
        // other video format, maps to 1.
        int assignTrack = mime.compareTo(MediaFormat.MIMETYPE_VIDEO_AVC) == 0 ? 0 : 1;

        if (!mStarted && allTracksAdded()) {
            prepareMuxer();
        }

        return assignTrack;
    }

    private void prepareMuxer() {
        // mConfig comes from Muxer and is set through setConfig during VideoEncoderInput's setup;
        // it has to be set before the last track is added.
        VideoConfig vcfg = mConfig.getVideoConfig();
        mAVOptions.videoWidth = vcfg.getWidth();
        mAVOptions.videoHeight = vcfg.getHeight();
        mAVOptions.videoBitrate = vcfg.getBitrate();
        mAVOptions.videoFrameRate = vcfg.getFrameRate();
        mAVOptions.videoOrientation = vcfg.getOrientation();

        AudioConfig acfg = mConfig.getAudioConfig();
        mAVOptions.audioBitrate = acfg.getBitrate();
        mAVOptions.audioSampleRate = acfg.getSampleRate();
        mAVOptions.numAudioChannels = acfg.getChannels();

        if (!mStarted) {
            mFFmpeg.prepareAVFormatContext(mAVOptions);
            mStarted = true;
            mReady = true;
        }
    }

    @Override
    public void writeSampleData(MediaCodec encoder, int encoderIndex, int bufferIndex, ByteBuffer encodedData,
            MediaCodec.BufferInfo bufInfo) {

        // The encoder's index is used unchanged as the track index.
        int alignedEncoderToTrack = encoderIndex;

        synchronized (mReadyFence) {
            if (mReady) {
                super.writeSampleData(encoder, alignedEncoderToTrack, bufferIndex, encodedData, bufInfo);

                // Audio codec config is released without being written, while video codec config
                // falls through and is written as a packet.
                if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        && alignedEncoderToTrack == mAudioTrackIndex) {
                    /*
                     * Skip encoded audio configuration
                     */
                    releaseOutputBufer(encoder, encodedData, bufferIndex, alignedEncoderToTrack);
                } else {
                    encodedData.position(bufInfo.offset);
                    encodedData.limit(bufInfo.offset + bufInfo.size);

                    // Once every track has finished, no more packets are written, but the buffer
                    // is still released below.
                    if (!allTracksFinished()) {
                        long pts = getSafePts(bufInfo.presentationTimeUs);
                        // FFmpeg stream order is the reverse of the encoder track order
                        mFFmpeg.writeAVPacketFromEncodedData(encodedData, alignedEncoderToTrack != 0 ? 0 : 1,
                                bufInfo.offset, bufInfo.size, bufInfo.flags, pts);
                    }
                    releaseOutputBufer(encoder, encodedData, bufferIndex, alignedEncoderToTrack);

                    // Finalization happens on whichever thread writes the sample that finishes the
                    // last track, while it still holds mReadyFence.
                    if (allTracksFinished()) {
                        mFFmpeg.finalizeAVFormatContext();
                        shutdown();
                    }
                }

            } else {
                // The buffer is released even when the frame is dropped, so the codec does not run
                // out of output buffers.
                Log.w(TAG, "Dropping frame because Muxer not ready!");
                releaseOutputBufer(encoder, encodedData, bufferIndex, alignedEncoderToTrack);
            }
        }
    }

    /**
     * Software-frame path: the raw data goes to writeAVPacketFromNonEncodedData with its width and
     * height, and there is no codec buffer to release.
     */
    @Override
    public void writeSampleData2(int trackIndex, ByteBuffer encodedData, boolean videoKeyframe, int bytes, int flags,
            long dstpts, int width, int height) {
        synchronized (mReadyFence) {
            if (mReady) {
                super.writeSampleData2(trackIndex, encodedData, videoKeyframe, bytes, flags, dstpts, width, height);

                if (!allTracksFinished()) {
                    long safePts = getSafePts(dstpts);
                    mFFmpeg.writeAVPacketFromNonEncodedData(encodedData, bytes, flags, safePts, width, height);
                }

                if (allTracksFinished()) {
                    mFFmpeg.finalizeAVFormatContext();
                    shutdown();
                }
            } else {
                Log.w(TAG, "Dropping frame because Muxer not ready!");
            }
        }
    }

    @Override
    public void onEncoderReleased(int trackIndex) {
        // Shares the lock with releaseOutputBufer, so the flag cannot change between its check and
        // the release.
        synchronized (mEncoderReleasedSync) {
            // Once set, this is never cleared, so output buffers are not released back to this
            // codec again. Other codecs are unaffected.
            mEncoderReleasedTracks[trackIndex] = true;
        }
    }

    private void shutdown() {
        // Clears mStarted so isStarted reports stopped, then releases the base-class resources.
        mStarted = false;
        release();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public void setOrientationHint(int degrees) {
        // prepareMuxer later overwrites this field with the video config's orientation.
        mAVOptions.videoOrientation = degrees;
    }

    /**
     * Nothing is released to an encoder after its onEncoderReleased, because MediaCodec throws IllegalStateException
     * when used after release.
     */
    private void releaseOutputBufer(MediaCodec encoder, ByteBuffer encodedData, int bufferIndex, int encoderIndex) {
        synchronized (mEncoderReleasedSync) {
            if (!mEncoderReleasedTracks[encoderIndex]) {
                encoder.releaseOutputBuffer(bufferIndex, false);
            }
        }
    }
}
