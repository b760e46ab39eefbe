/*
 * Wraps one MediaPlayer at a time for short sounds: playResource or playUri drops any current
 * player and builds a new one for the given source, prepareAndStart then plays it, and completion
 * or an error releases it again.
 */
package com.camera.anim;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Play sound.
 */

public class SoundPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public static interface CompletionListener {
		void onComplete();
	}

	protected Context context = null;
	protected MediaPlayer player = null;
	protected int resourceId = 0;
	protected String dataSource;
	private CompletionListener completionListener;

	public SoundPlayer(Context context) {
		this.context = context;
	}

	/**
	 * release() runs first and resets resourceId to 0, so a player is created for every nonzero
	 * resId; playback only begins once prepareAndStart is called.
	 */
	public void playResource(int resId) {
		release();
		if (resourceId != resId) {
			player = MediaPlayer.create(context, resId);
			if (player != null) {
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
			}

			resourceId = resId;
		}
	}

	public void playUri(String sourceUri) {
		release();
		if (dataSource == null || !dataSource.equals(sourceUri)) {
			Uri uri = Uri.parse(sourceUri);
			player = MediaPlayer.create(context, uri);
			if (player != null) {
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
			}

			dataSource = sourceUri;
		}
	}

	public void release() {
		resourceId = 0;
		dataSource = null;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Release happens before the callback, so a listener that starts another sound gets a
		// fresh player.
		release();
		if (completionListener != null) {
			completionListener.onComplete();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		return false;
	}

	public void prepareAndStart() {
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
				player.prepare();
			} catch (Exception e) {

			}
			try {
				AudioManager am = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				// Playback is skipped in silent and vibrate ringer modes; the player stays loaded
				// until released.
				if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					player.start();
				}
			} catch (Exception e) {

			}
		}
	}
}
