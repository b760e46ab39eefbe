/*
 * Captures microphone PCM with AudioRecord on a dedicated max-priority thread and feeds it to an
 * AudioEncoder that writes to the config's muxer. start sets capturing, spawns the thread and
 * waits until it is recording, then registers the muxer track; stop only clears capturing, and the
 * thread notices on its next loop pass. The thread alternates draining encoder output with
 * queueing one audio read. On exit it queues an end-of-stream buffer, drains to completion and
 * releases the codec and AudioRecord.
 */
package com.cydalin.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Controller for recording audio
 */
public class AudioEncoderInput implements Runnable {
    private static final String TAG = AudioEncoderInput.class.getName();

    /**
     * Guards the threadReady handshake between startThread and run, and is notified again when
     * capture ends.
     */
    private final Object encoderLock = new Object();
    /**
     * Lets run wait until initialize has finished; initialize notifies it after setting
     * initialized.
     */
    private final Object startLock = new Object();

    private AudioRecord audioRecord;
    private AudioEncoder encoder;

    /**
     * Volatile because start and stop write it on the caller's thread while the capture thread
     * polls it.
     */
    private volatile boolean capturing;
    private boolean threadReady;
    private boolean threadRunning;

    /**
     * Set right after startRecording; every presentation time is measured from it.
     */
    private long startTimeNs;

    private boolean initialized;

    public AudioEncoderInput(RecorderConfig config) {
        initialize(config);
    }

    private void initialize(RecorderConfig config) {
        initialized = false;
        AudioConfig audioConfig = config.getAudioConfig();
        encoder = new AudioEncoder(audioConfig.getChannels(), audioConfig.getBitrate(),
                audioConfig.getSampleRate(), config.getMuxer());

        threadReady = false;
        threadRunning = false;
        capturing = false;

        initAudioRecord();
        initialized = true;

        synchronized (startLock) {
            startLock.notify();
        }
    }

    private void initAudioRecord() {
        final int minBufferSize = AudioRecord.getMinBufferSize(encoder.sampleRate, encoder.channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        // Example: if getMinBufferSize returns 8192, the 10240 default is kept; if it returns
        // 12000, the size becomes ((12000/1024)+1)*1024*2 = 12*1024*2 = 24576 bytes.
        int bufferSize = 10240;
        if (10240 < minBufferSize)
            bufferSize = ((minBufferSize / 1024) + 1) * 1024 * 2;

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, encoder.sampleRate, encoder.channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    public void start() {
        capturing = true;
        startThread();
        // Runs only after startThread returns, so with FFmpegMuxer the audio track is added once
        // recording has begun.
        encoder.startMuxerTrack();
    }

    public void stop() {
        // Does not join the thread; the end-of-stream buffer and the resource release happen later
        // on the capture thread.
        capturing = false;
    }

    private void startThread() {
        // Blocks until run() has started recording and set threadReady, or has ended.
        synchronized (encoderLock) {
            if (threadRunning) {
                Log.w(TAG, "Audio thread running when start requested");
            } else {
                Thread t = new Thread(this, "MicrophoneEncoder");
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                // Waits until run sets threadReady, or until capturing goes false through stop or
                // run's finally block, so a failed startRecording does not leave the caller
                // blocked; interrupts are ignored and the condition is re-checked.
                while (!threadReady && capturing) {
                    try {
                        encoderLock.wait();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            audioRecord.startRecording();
            startTimeNs = System.nanoTime();

            synchronized (encoderLock) {
                threadReady = true;
                encoderLock.notify();
            }

            synchronized (startLock) {
                // In the shown call order initialize completes in the constructor before start
                // spawns the thread, so this loop exits at once.
                while (!initialized) {
                    try {
                        startLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Each pass first drains any ready output without blocking for long, then reads and
            // queues one input buffer, which waits for a free codec input.
            while (capturing) {
                encoder.drainEncoder(false);
                queueAudio(false);
            }

            threadReady = false;
            // The last read still carries captured data; drainEncoder(true) then polls until the
            // encoder emits its end-of-stream output.
            queueAudio(true); // send EOS to encoder
            encoder.drainEncoder(true);
        } catch (Exception e) {
            Log.e(TAG, "Audio capture failed", e);
        } finally {
            // Clearing capturing and waking every waiter under encoderLock means startThread
            // cannot stay blocked, even if run fails before setting threadReady.
            synchronized (encoderLock) {
                capturing = false;
                encoderLock.notifyAll();
            }
            // releaseCodec also tells the muxer that this track's encoder is gone, before the
            // codec itself is stopped.
            encoder.releaseCodec();

            audioRecord.stop();
            audioRecord.release();
            threadRunning = false;
        }
    }

    /**
     * Kept as fields, but only the capture thread writes them, through queueAudio.
     */
    int inputIndex, readResult;
    long presentationTimeUs;

    /**
     * Sends the audio frame to the encoder.
     */
    private void queueAudio(boolean eos) {
        try {
            MediaCodec codec = encoder.getCodec();
            ByteBuffer[] encoderInputBuffers = codec.getInputBuffers();

            // A timeout of -1 blocks until the codec frees an input buffer.
            inputIndex = codec.dequeueInputBuffer(-1);
            if (inputIndex >= 0) {
                ByteBuffer buf = encoderInputBuffers[inputIndex];

                buf.clear();
                // Reads at most 2048 bytes; the result is a byte count or a negative error code.
                readResult = audioRecord.read(buf, 2048);
                // Elapsed time since recording began, then reduced by the read's duration. With
                // 16-bit PCM, bytes/(2*channels) is the frame count: 2048 bytes of stereo at 44100
                // Hz is 512 frames, 512*1000000/44100 = 11609 µs, so the stamp marks the start of
                // the read.
                presentationTimeUs = (System.nanoTime() - startTimeNs) / 1000;

                /* Subtract the duration of audio!! */
                presentationTimeUs -= (readResult / (2L * audioRecord.getChannelCount())) * 1000000L / encoder.sampleRate;

                if (readResult == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e(TAG, "Audio read error: invalid operation");
                }

                if (readResult == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "Audio read error: bad value");
                }

                // Error codes become an empty buffer so the dequeued input is still handed back to
                // the codec.
                if (readResult < 0) {
                    readResult = 0;
                }

                if (eos) {
                    codec.queueInputBuffer(inputIndex, 0 /* offset */, readResult /* size */, presentationTimeUs /*
                                                                                                                   * timeUs
                                                                                                                   */,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                } else {
                    codec.queueInputBuffer(inputIndex, 0 /* offset */, readResult /* size */, presentationTimeUs /*
                                                                                                                   * timeUs
                                                                                                                   */, 0);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "_offerAudioEncoder exception");
            t.printStackTrace();
        }
    }
}
