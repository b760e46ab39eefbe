/*
 * Manages the self-timer icon, its label and the countdown mode shared through preferences. The
 * delay is kept in "CameraTimgLength", where -1 means off, and the countdown mode in
 * "time_smile_steady". Every change ends by passing that mode to the owner's setCountdownMode.
 * cycleTimer steps through 1, 2, 3, 5 and 10 seconds via setTimer.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alletro.RotateImageView;
import com.camera.util.WeakCallbackHandler;
import com.camera.anim.PrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

public final class TimerController implements android.os.Handler.Callback {

	private int[] timerOptions;
	private int currentTimer;
	private ImageView timerIcon;
	private TextView timerText;
	private EffectCaptureLayout owner;
	private CaptureActivity activity;
	private Handler handler;

	protected TimerController(EffectCaptureLayout owner, CaptureActivity activity, RotateImageView timerIcon, TextView timerText) {
		super();
		this.timerOptions = new int[5];
		this.currentTimer = -1;
		this.owner = owner;
		this.activity = activity;
		this.timerIcon = timerIcon;
		this.timerText = timerText;
		this.timerOptions[0] = 1;
		this.timerOptions[1] = 2;
		this.timerOptions[2] = 3;
		this.timerOptions[3] = 5;
		this.timerOptions[4] = 10;
		this.handler = new WeakCallbackHandler(this);
	}

	protected void restoreTimer() {
		showTimer(currentTimer = PrefsUtil.getInt("CameraTimgLength", -1));
		int state = updateTimerEnabled();
		owner.setCountdownMode(state);
	}

	/**
	 * Mode 3 disables the icon. Otherwise the icon is enabled, unless the owner's mode is 1 or 7,
	 * in which case its enabled state is left as it was.
	 */
	protected int updateTimerEnabled() {
		int state = PrefsUtil.getInt("time_smile_steady", -1);
		if (state == 3) {
			timerIcon.setEnabled(false);
		}else if(owner != null){
			if(owner.getMode() != 1 && owner.getMode() != 7){
				timerIcon.setEnabled(true);
			}
		}
		return state;
	}

	public void reset() {

	}

	private void showTimer(int timer) {
		if (timer != -1) {
			timerIcon.setImageResource(R.drawable.top_time_on_bg);
			timerText.setVisibility(View.VISIBLE);
			timerText.setText(timer + "");
		} else {
			timerIcon.setImageResource(R.drawable.top_time_off_bg);
			timerText.setVisibility(View.GONE);
		}
	}

	/**
	 * Turning a timer on forces mode 2. Turning it off keeps mode 3 but clears any other mode to
	 * -1: timer -1 with mode 2 ends at -1, while timer -1 with mode 3 stays at 3.
	 */
	protected void setTimer(int timer) {
		showTimer(timer);
		PrefsUtil.putInt("CameraTimgLength", timer);
		if (timer != -1) {
			PrefsUtil.putInt("time_smile_steady", 2);
		}
		int state = PrefsUtil.getInt("time_smile_steady", -1);
		if (state == 3 || timer != -1) {
		} else {
			PrefsUtil.putInt("time_smile_steady", -1);
			state = -1;
		}
		owner.setCountdownMode(state);
		currentTimer = timer;
	}

	/**
	 * From off the timer goes to 1, and from 10 it wraps to 1. A stored delay that is not in the
	 * list, say 4, leaves everything unchanged. The chosen value is also written to "TimgLength".
	 */
	protected void cycleTimer() {
		if (currentTimer != -1) {
			for (int i = 0; i < timerOptions.length; i++) {
				if (currentTimer == timerOptions[i]) {
					int index = (i + 1) % timerOptions.length;
					setTimer(timerOptions[index]);
					PrefsUtil.putInt("TimgLength", timerOptions[index]);
					break;
				}
			}
		} else {
			setTimer(timerOptions[0]);
			PrefsUtil.putInt("TimgLength", timerOptions[0]);
		}
	}

	protected void setEnabled(boolean enabled) {
		timerIcon.setEnabled(enabled);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
