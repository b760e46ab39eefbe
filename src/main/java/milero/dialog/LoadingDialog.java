/*
 * A plain loading dialog: it inflates a progress layout, hides the message text, and on each focus
 * gain sizes its window to the measured root view. It extends Dialog directly, so it has no
 * BaseDialog button listener.
 */
package milero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import milero.activity.R;

/**
 * 正在载入对话框
 */
public class LoadingDialog extends Dialog {
	private TextView messageView;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		initViews();
	}

	public void initViews() {
		setContentView(R.layout.dialog_progress);
		messageView = (TextView) findViewById(R.id.progress_msg);
		messageView.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (hasFocus) {
			Window window = getWindow();
			android.view.WindowManager.LayoutParams p = window.getAttributes();

			View parent = findViewById(R.id.dialog_root);
			int width = parent.getWidth();
			int height = parent.getHeight();

			p.width = width;
			p.height = height;

			window.setAttributes(p);
		}

		super.onWindowFocusChanged(hasFocus);
	}
}
