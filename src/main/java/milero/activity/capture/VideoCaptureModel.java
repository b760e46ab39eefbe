/*
 * Capture layout that records video. The shutter toggles recording: takePhoto starts it through
 * updateEffectGrid, which after 500 ms posts 74569. That message starts the camera recorder, mutes
 * the system stream and begins a one-second tick (74566) that advances the on-screen clock and
 * blinks the flash indicator. Recording is stopped through stopRecordingState from the shutter,
 * the back key, onUpdate, a full-storage event (74567) or a failed start (74570). Every message is
 * handled on the layout's handler and also passed on to the superclass.
 */
package milero.activity.capture;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import com.database.ImageIndex;
import com.database.MediaCache;
import com.garnobex.EffectManager;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.cydalin.recorder.StorageWatcher;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.dialog.MessageDialog;

public class VideoCaptureModel extends EffectCaptureLayout implements Handler.Callback {

	/**
	 * True from the shutter press that starts recording until a stop; after each toggle the
	 * controls and the recording indicator are updated to match it.
	 */
	public boolean recording = false;

	private RelativeLayout priorityLayout;

	private int seconds = 0;
	private int minutes = 0;
	private int hours = 0;

	private TextView hourText;
	private TextView minuteText;
	private TextView secondText;

	private ViewGroup videoLayout;
	private ViewGroup statusLayout;

	private String videoPath;

	/**
	 * Countdown mode saved by show(); when it is 3, it is cleared while this layout is shown and
	 * put back by hide().
	 */
	private int steadyState;

	private AudioManager audioManager;
	/**
	 * Set when recording begins and cleared by the tick once seconds passes 1; while it is set, a
	 * stop from the shutter is refused.
	 */
	private boolean startPending = false;
	private int savedVolume = 0;
	private boolean streamMuted = false;
	
	/**
	 * Countdown mode read on the last shutter action; takePhoto checks it for mode 2.
	 */
	int timerState = -1;
	
	public VideoCaptureModel(CaptureActivity activity, ViewGroup root,
			int reviewDuration, int feedbackDuration, int panelSwipeSensitive) {
		super(activity, root, reviewDuration, feedbackDuration,
				panelSwipeSensitive);
		
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected ViewGroup createView(CaptureActivity activity, int orientation) {
		rootView = super.createView(activity, orientation);
		videoController.loadSavedQuality();

		if (rootView == null) {
			return null;
		}

		hourText = (TextView) statusLeftLayout.findViewById(R.id.video_time_hour);
		minuteText = (TextView) statusLeftLayout.findViewById(R.id.video_time_minute);
		secondText = (TextView) statusLeftLayout.findViewById(R.id.video_time_second);

		videoLayout = (ViewGroup)statusLeftLayout.findViewById(R.id.layout_video);
		statusLayout = (ViewGroup)statusLeftLayout.findViewById(R.id.layout_status);

		hourText.setText("0");
		minuteText.setText("00");
		secondText.setText("00");

		priorityLayout = (RelativeLayout) rootView.findViewById(R.id.layout_priority);
		rootView.setPadding(0, 0, 0, 0);
		touchButton.setVisibility(View.GONE);
		
		if (priorityLayout != null) {
			priorityLayout.setPadding(0, 0, 0, activity.getOverlayOffset());
		}
		
		return rootView;
	}

	@Override
	protected void refreshEffect() {
		super.refreshEffect();
		captureActivity.updateGridLayout(View.GONE);
		captureActivity.updateLevelLayout(View.GONE);
		if(ApplicationUtils.isBeforeJellyBean()){
			modelController.setEffectButtonsEnabled(false);
		}
	}

	/**
	 * Only "off" and "torch" are kept; any other stored flash mode, such as "auto", is rewritten
	 * to "off" before the superclass applies it.
	 */
	@Override
	protected void applyFlashMode() {
		String flash = PrefsUtil.getString("CameraFlash", "off");
		if (!"off".equals(flash) && !"torch".equals(flash)) {
			PrefsUtil.putString("CameraFlash", "off");
		}
		super.applyFlashMode();
	}

	@Override
	public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, View view) {
		super.onFling2(e1, e2, velocityX, velocityY, view);
		PrefsUtil.putInt("effect_group_id", EffectManager
				.getGroupOf(PrefsUtil.getInt("effect_type_id", 0)));
		return true;
	}

	@Override
	public int getMode() {
		return 10;
	}

	/**
	 * The effect drawer hidden here is shown again by hide(). Unless isBeforeJellyBean reports
	 * true, a stored effect tab type of 11000 is reset to 10000, and the effect group is
	 * recomputed from the stored effect type before the effect list is refreshed.
	 */
	@Override
	public void show() {
		if(effectDrawer != null && effectDrawer.getVisibility() == View.VISIBLE){
            effectDrawer.setVisibility(View.GONE);
		}
		
		steadyState = PrefsUtil.getInt("time_smile_steady", -1);
		if(steadyState == 3){
			onItemClick2(-1);
		}
		
		if(ApplicationUtils.isBeforeJellyBean() == false){
    		if(PrefsUtil.getInt("effect_tab_type", 10000) == 11000){
    			PrefsUtil.putInt("effect_tab_type", 10000);
    		}
    		PrefsUtil.putInt("effect_group_id", EffectManager
    				.getGroupOf(PrefsUtil.getInt("effect_type_id", 0)));
    		EffectManager.updateCurrentList(10000);
    	}
		captureActivity.updateGridLayout(View.VISIBLE);
		if(modelController != null){
			modelController.updateThumbnail(null);
		}
		
		super.show();
	}

	/**
	 * Writes the countdown mode to preferences, applies it, then reloads the timer display from
	 * preferences.
	 */
	private void onItemClick2(int num) {
		PrefsUtil.putInt("time_smile_steady", num);
		setCountdownMode(num);
		if(timerController != null){
			timerController.restoreTimer();
		}
	}
	

	/**
	 * Removes pending messages 74566 through 74570, so no tick or recorder start fires after the
	 * layout is hidden.
	 */
	@Override
	public void hide() {
		handler.removeMessages(74566);
		handler.removeMessages(74567);
		handler.removeMessages(74568);
		handler.removeMessages(74569);
		handler.removeMessages(74570);
		if(effectDrawer != null && effectDrawer.getVisibility() == View.GONE){
			effectDrawer.setVisibility(View.VISIBLE);
		}
		if(steadyState == 3){
			onItemClick2(3);
		}
		EffectManager.setGroupId(EffectManager.getGroupOf(PrefsUtil.getInt("effect_type_id", 0)));
		super.hide();
	}

	@Override
	public void release() {
		touchButton.setVisibility(View.VISIBLE);
		super.release();
	}

	/**
	 * While recording under countdown mode 2, the shutter stops recording at once instead of
	 * counting down again.
	 */
	@Override
	protected void takePhotoOrCountdown() {
		timerState = PrefsUtil.getInt("time_smile_steady", -1);
		if(recording && timerState == 2){
			takePhoto();
		}else{
			super.takePhotoOrCountdown();
		}
	}

	/**
	 * A stop while startPending is set is refused with a toast. Trace: the press at 0 s posts the
	 * start for 0.5 s; ticks at 1.5 s and 2.5 s raise seconds to 1 and then 2, and only the second
	 * tick clears startPending.
	 */
	@Override
	protected void takePhoto() {
		if (!recording) {
			recording = true;
			startPending = true;
			updateEffectGrid();
		} else {
			if (startPending) {
				Toast.makeText(captureActivity, R.string.video_record_time, Toast.LENGTH_SHORT).show();
				return;
			}
			recording = false;
			stopRecordingState();
		}
		
		// When recording starts under countdown mode 2, the countdown is cleared and the controls
		// are shown again before the recording state is passed to modelController.
		if (recording && timerState == 2) {
			resetCountdown();
			clearShake();
			showControls();
			showToast(R.string.share_empty);
		}
		
		modelController.setControlsHidden(recording);
		modelController.setVideoRecording(recording);
	}

	/**
	 * Undoes a recording: restores the system volume, swaps the clock layout back for the status
	 * layout, stops the tick and the recorder, and resets the clock. seconds is set to -1 so that
	 * the loadAnimations call below shows 0, 00, 00, and the next recording's first tick shows 01.
	 */
	private void stopRecordingState() {
		setStreamMuted(false);
		
		videoLayout.setVisibility(View.INVISIBLE);
		statusLayout.setVisibility(View.VISIBLE);
		modelController.setFlashVisible(false);

		handler.removeMessages(74566);
		setCountdownMode(PrefsUtil.getInt("time_smile_steady", -1));
		if (cameraController != null) {
			cameraController.stopRecording();
		}
		muteShutterIfSilent(PrefsUtil.getBoolean("sound", false));
		
		if (!PrefsUtil.getBoolean("sound", false) && new File("/system/media/audio/ui/VideoRecord.ogg").exists()) {
            ApplicationUtils.setSoundProperty("/system/media/audio/ui/VideoRecord.ogg");
        }
		resumeAudio();
		seconds = -1;
		minutes = 0;
		hours = 0;
		
		loadAnimations();
	}

	/**
	 * Back while recording asks the camera whether it is still recording, stops only if it is, and
	 * consumes the key in either case.
	 */
	@Override
	public boolean onKey(int action, int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && recording) {
			recording = cameraController.isRecording();
			if (recording) {
				recording = false;
				stopRecordingState();
			}
			modelController.setControlsHidden(recording);
			modelController.setVideoRecording(recording);
			handled = true;
		} else {
			handled = super.onKey(action, keyCode, event);
		}

		return handled;
	}

	@Override
	public void onUpdate() {
		if (recording) {
			recording = false;
			stopRecordingState();
		}
		if(modelController != null){
			modelController.setControlsHidden(recording);
			modelController.setVideoRecording(recording);
		}
		super.onUpdate();
	}

	private void updateEffectGrid() {
		
    	setCapturing(true);
		muteShutterIfSilent(PrefsUtil.getBoolean("sound", false));
		
		if (!PrefsUtil.getBoolean("sound", false) && new File("/system/media/audio/ui/VideoRecord.ogg").exists()) {
			ApplicationUtils.setSoundProperty("/system/media/audio/ui/VideoRecord.ogg");
		}
		resumeAudio();
		
		statusLayout.setVisibility(View.INVISIBLE);
		videoLayout.setVisibility(View.VISIBLE);
		
		handler.sendEmptyMessageDelayed(74569, 500);
	}
	
	/**
	 * Starts the recorder on a new MP4 path. Storage event 802 stops the recorder and posts 74567;
	 * an exception from startRecording posts 74570. Both messages end in stopRecordingState.
	 */
	private void scrollToSelectedEffect() {
		videoPath = MediaFiles.newVideoPath(MediaFiles.FORMAT_MP4);
		try {
			cameraController.startRecording(videoPath,
					new StorageWatcher.EventListener() {
						@Override
						public void onEvent(StorageWatcher watcher,
								int event, int parameter) {
							switch (event) {
							case 802:
								cameraController.stopRecording();
								handler.sendEmptyMessage(74567);
								break;

							default:
								break;
							}
						}
					}, handler);
		} catch (Exception e) {
			handler.sendEmptyMessage(74570);
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no activity; otherwise returns the superclass result for every
	 * message, including those handled here.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (captureActivity == null) {
			return false;
		}
		boolean handled = false;
		
		switch (msg.what) {
		case 74568:
			modelController.showRecordingState();
			break;

		case 74567:
			recording = false;
			stopRecordingState();
			if (modelController != null) {
				modelController.setControlsHidden(recording);
				modelController.setVideoRecording(recording);
			}
			MessageDialog dialog = new MessageDialog(captureActivity, R.style.DialogStyle);
			dialog.setMessage(R.string.diskis_full);
			dialog.getNegativeButton().setVisibility(View.GONE);
			dialog.setCancelable(false);
			dialog.getSplitView().setVisibility(View.GONE);
			dialog.show();
			break;

		// Tick: advances the clock, shows the flash indicator on even seconds and hides it on odd
		// ones, and re-posts itself every second until removed.
		case 74566:
			loadAnimations();
			if (seconds % 2 == 0)
				modelController.setFlashVisible(true);
			else
				modelController.setFlashVisible(false);
			if (seconds > 1) {
				startPending = false;
			}
			handler.sendEmptyMessageDelayed(74566, 1000);
			break;

		case 74570:
			Toast.makeText(captureActivity, R.string.recordnotsupport, Toast.LENGTH_SHORT).show();
			recording = false;
			stopRecordingState();
			if (modelController != null) {
				modelController.setControlsHidden(recording);
				modelController.setVideoRecording(recording);
			}
			break;

		// Delayed start: the recorder starts first, the first tick is scheduled one second later,
		// and then the system stream is muted.
		case 74569:
			scrollToSelectedEffect();
			handler.sendEmptyMessageDelayed(74566, 1000);
			setStreamMuted(true);
			break;

		// With a usable thumbnail, the file is entered in the media cache, scanned and announced,
		// and the capture count rises only if the cache added the entry; otherwise the file is
		// deleted and the controls are restored.
		case 1:
			if (videoPath != null) {
				File file = new File(videoPath);
				if (modelController != null) {
					if (modelController.loadThumbnail(videoPath)) {
						int seperator = videoPath.lastIndexOf(File.separator);
						String displayName = videoPath.substring(seperator + 1);
						// save video info into database
						boolean add = MediaCache.getInstance().addEntryWithTag(videoPath, displayName,
								file.lastModified(), "",
								0, null, "video");
						ImageIndex.scanFile(ApplicationUtils.getContext(), videoPath);
						if (add) {
							MediaFiles.saveCaptureNumber();
						}
						ImageIndex.notifyNewFile(captureActivity, videoPath);
					} else {
						file.delete();
						if (modelController != null) {
							modelController.setControlsHidden(false);
							modelController.setVideoRecording(false);
						}
					}
				}
			}
			break;
		}
		
		handled  = super.handleMessage(msg);
		
		return handled;
	}

	/**
	 * update video time
	 */
	private void loadAnimations() {

		// Example: 59 seconds at 59 minutes rolls over to 0 seconds, 0 minutes and one more hour.
		// Minutes and seconds below 10 get a leading zero; hours do not.
		seconds ++;
		if (seconds == 60) {
			seconds = 0;
			minutes++;
			if (minutes == 60) {
				minutes = 0;
				hours++;
			}
		}

		hourText.setText(hours + "");
		minuteText.setText(minutes > 9 ? minutes + "" : "0" + minutes);
		secondText.setText(seconds > 9 ? seconds + "" : "0" + seconds);
	}
	
	@Override
	protected void setCapturing(boolean val) {
		super.setCapturing(val);
		if(ApplicationUtils.isBeforeJellyBean()){
			modelController.setEffectButtonsEnabled(false);
		}
	}
	
	/**
	 * The volume is saved only when muting. Unmuting writes back the saved value, and only after a
	 * mute.
	 */
	private void setStreamMuted(boolean muted){
		if(muted){
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			streamMuted = true;
		}else if(streamMuted){
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			streamMuted = false;
		}
	}
}
