/*
 * Combines per-second storage monitoring with an audio and a video encoder input, both built from
 * the same config at construction. start and stop run the inherited storage-check scheduling
 * first, then flip the running flag and drive the audio input before the video input. Audio start
 * returns only after its capture thread has begun recording or ended, so video starts after that.
 */
package com.cydalin.recorder;

import com.alletro.render.BaseRenderer;

/**
 * AVRecorder amalgamates video and audio encoding
 */
public class AVRecorder extends StorageWatcher {
    private VideoEncoderInput videoEncoder;
    private AudioEncoderInput audioEncoder;
    private boolean running;

    public AVRecorder(RecorderConfig config, BaseRenderer renderer) {
        super(config);
        initEncoders(config, renderer);
    }

    private void initEncoders(RecorderConfig config, BaseRenderer renderer) {
        videoEncoder = new VideoEncoderInput(config, renderer);
        audioEncoder = new AudioEncoderInput(config);
        running = false;
    }

    @Override
    public void start() {
        super.start();

        running = true;
        audioEncoder.start();
        videoEncoder.start();
    }

    @Override
    public void stop() {
        super.stop();

        // running only follows start and stop calls; it stays true if the audio thread ends on its
        // own or video stops after its last frame.
        running = false;
        audioEncoder.stop();
        videoEncoder.stop();
    }

    @Override
    public void onTick() {

    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
