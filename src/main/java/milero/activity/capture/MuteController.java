/*
 * Silences the system, ring, music and notification streams and later puts back their earlier
 * levels. setMuted(true) records the four volumes and posts message 1, which zeroes them on the
 * handler's thread. unmuteDelayed posts message 3, which 400 ms later restores the recorded levels
 * if still muted. Both steps go through the same Handler, so they run in the order they were
 * posted.
 */
package milero.activity.capture;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

public class MuteController implements android.os.Handler.Callback {

	private AudioManager audioManager;
	private int systemVolume = 0;
	private int ringVolume = 0;
	private int musicVolume = 0;
	private int notifyVolume = 0;

	private boolean muted = false;
	private Handler handler = new Handler(this);
	
	MuteController(AudioManager audioManager) {
		this.audioManager = audioManager;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case 1:
			applyVolumes(true);
			break;
		case 3:
			if (muted) {
				// Volumes are restored whenever they were muted, whatever the "sound" preference
				// says now, and muted is cleared.
				applyVolumes(false);
				muted = false;
			}
			break;
		default:
			break;
		}

		return true;
	}
	
	private void applyVolumes(boolean mute) {
		if (mute) {
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 8);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 8);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 8);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 8);
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 8);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 8);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifyVolume, 8);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume, 8);
		}
	}
	
	/**
	 * Only the first call while unmuted records volumes, so a repeat call keeps the first saved
	 * levels. Passing false does nothing: unmuting goes only through unmuteDelayed.
	 */
	public void setMuted(boolean val) {
		if(val && !muted) {
			systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			notifyVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			muted = true;
			handler.sendEmptyMessage(1);
		}
	}
	
	public void unmuteDelayed() {
		handler.sendEmptyMessageDelayed(3, 400);
	}
	
}
