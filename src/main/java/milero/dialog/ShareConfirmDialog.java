/*
 * A confirm dialog for sharing, with a title, a fixed message naming the app, two buttons and a
 * check box whose state is stored in preferences under the url as key. Either button reports
 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE to the action listener and then dismisses; a
 * cancel also reports BUTTON_NEGATIVE. initViews gives the window a first size from the screen,
 * and adjustLayout resizes it after measuring on focus gain.
 */
package milero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.camera.anim.PrefsUtil;

import milero.activity.R;

public class ShareConfirmDialog extends Dialog implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	public interface OnActionListener {
		public void onAction(int action);
	}

	private TextView messageView;
	private Button positiveButton, negativeButton;
	private OnActionListener actionListener;
	private TextView titleView;
	private CheckBox dontShowCheckBox;
	private String url;
	/**
	 * True from the first focus gain until onStop, so a later focus gain in the same showing keeps
	 * the user's choice.
	 */
	private boolean checkBoxReset;
	

	public ShareConfirmDialog(Context context, int theme, String url) {
		super(context, theme);
		this.url = url;
		// Cancelling, such as by the outside tap enabled below, does not pass through onClick, so
		// it gets its own negative report here.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (actionListener != null) {
					actionListener.onAction(DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
		// Called directly because this class extends Dialog and not BaseDialog.
		initViews();

		setCanceledOnTouchOutside(true);
	}

	@Override
	public void setTitle(CharSequence str) {
		titleView.setText(str);
	}

	@Override
	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public void setOnActionListener(OnActionListener l) {
		actionListener = l;
	}

	private void initViews() {
		setContentView(R.layout.dialog_alert_hideable);
		positiveButton = (Button) findViewById(R.id.button_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = (Button) findViewById(R.id.button_negative);
		negativeButton.setOnClickListener(this);
		messageView = (TextView) findViewById(R.id.dialog_message);
		titleView = (TextView) findViewById(R.id.dialog_title);
		// share_confirm_msg is used as a format string with the app name as its argument.
		messageView.setText(String.format(getContext().getResources().getString(R.string.share_confirm_msg), getContext().getString(R.string.app_name)));
		dontShowCheckBox = (CheckBox) findViewById(R.id.dialog_checkBox);
		dontShowCheckBox.setOnCheckedChangeListener(this);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();

		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();

		// Landscape takes 70% by 90% of the screen and portrait 90% by 70%; adjustLayout later
		// replaces both.
		if (display.getWidth() > display.getHeight()) {
			p.width = (int) (display.getWidth() * 0.7);
			p.height = (int) (display.getHeight() * 0.9);
		} else {
			p.width = (int) (display.getWidth() * 0.9);
			p.height = (int) (display.getHeight() * 0.7);
		}

		getWindow().setAttributes(p);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_positive:
			if (actionListener != null) {
				actionListener.onAction(DialogInterface.BUTTON_POSITIVE);
			}
			break;

		case R.id.button_negative:
			if (actionListener != null) {
				actionListener.onAction(DialogInterface.BUTTON_NEGATIVE);
			}
			break;
		}

		// Runs after the listener, so the listener is called while the dialog is still showing.
		dismiss();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// This runs on every focus gain, when views have been measured. The box is unchecked only on
		// the first focus gain after showing; unchecking fires onCheckedChanged, which stores true if
		// the box was checked.
		if (hasFocus) {
			adjustLayout();
			if (!checkBoxReset) {
				checkBoxReset = true;
				dontShowCheckBox.setChecked(false);
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {
		// Cleared so that the next showing unchecks the box again.
		checkBoxReset = false;
		super.onStop();
	}

	private void adjustLayout() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		android.view.WindowManager.LayoutParams p = window.getAttributes();

		int defaultMargin = (int) (30.0f * getContext().getResources().getDisplayMetrics().density);

		// Root height without the message, plus a 30 dp margin.
		int relativeHeight = findViewById(R.id.dialog_root).getHeight() - messageView.getHeight() + defaultMargin;

		int width = display.getWidth();
		int height = display.getHeight();

		int lcount = messageView.getLineCount();
		int loffset = lcount * messageView.getLineHeight();

		// One line is centred; six or more lines become scrollable.
		if (1 == lcount) {
			messageView.setGravity(Gravity.CENTER);
		}else if(lcount >= 6){
			messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
			messageView.setVerticalScrollBarEnabled(true);
		}

		// Width is 50% of the screen in landscape and 80% in portrait; the height adds the message
		// lines scaled by their width over the window width, e.g. 600 px wide, 2 lines of 50 px,
		// window 720: 600 * 100 / 720 = 83.
		if (width > height) {
			p.width = (int) (display.getWidth() * 0.5);
			p.height = relativeHeight + (messageView.getWidth() * loffset) / p.width + defaultMargin;
		} else {
			p.width = (int) (display.getWidth() * 0.8);
			p.height = relativeHeight + (messageView.getWidth() * loffset) / p.width + defaultMargin;
		}

		window.setAttributes(p);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The stored value is the inverse of the box: checked stores false, unchecked stores true.
		if(isChecked){
			PrefsUtil.putBoolean(url, false);
		}else{
			PrefsUtil.putBoolean(url, true);
		}
	}
}
