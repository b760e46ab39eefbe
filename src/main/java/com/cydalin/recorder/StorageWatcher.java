/*
 * Polls free storage once per second on a Handler while started, reports low space to a listener,
 * and then stops polling. start schedules the first check, each check reschedules itself while
 * space remains, and stop removes any pending check. AVRecorder's overrides call super, which
 * keeps this running.
 */
package com.cydalin.recorder;

import android.os.Handler;

import milero.activity.ActivityStack;

import java.util.concurrent.TimeUnit;

public abstract class StorageWatcher {
    private static final int CHECK_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(1);

    protected RecorderConfig config;
    protected EventListener listener;
    private Handler handler;
    private Runnable checkStorageTask;

    public StorageWatcher(RecorderConfig config) {
        this.config = config;
        // Handler() binds to the constructing thread's Looper, so that thread needs one, and every
        // check runs on it.
        this.handler = new Handler();
        this.checkStorageTask = new Runnable() {
            @Override
            public void run() {
                // The threshold is 5*1024*1024 = 5242880 bytes. With no listener set, low storage
                // is never reported and polling simply continues.
                if (ActivityStack.getAvailableStorageBytes() < 5 * 1024 * 1024 && listener != null) {
                    // 802 reports insufficient storage
                    listener.onEvent(StorageWatcher.this, 802, 0);
                    // After a report, polling stops until start is called again.
                    cancelCheck();
                } else {
                    scheduleCheck();
                }
            }
        };
    }

    public void start() {
        scheduleCheck();
    }

    public void stop() {
        cancelCheck();
    }

    public void onTick() {
    }

    public boolean isRunning() {
        return false;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    protected final void scheduleCheck() {
        // Each check runs CHECK_INTERVAL_MS (1000 ms) after it is posted.
        handler.postDelayed(checkStorageTask, CHECK_INTERVAL_MS);
    }

    protected final void cancelCheck() {
        handler.removeCallbacks(checkStorageTask);
    }

    public interface EventListener {
        void onEvent(StorageWatcher watcher, int type, int extrainfo);
    }
}
