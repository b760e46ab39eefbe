package milero.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import milero.activity.R;

/**
 * A message with a positive (0) and a negative (1) button: the alert of GpsAlertDialog, plus
 * access to the negative button and to the line between the two buttons, so that a screen can
 * leave only the positive one.
 */
public class MessageDialog extends GpsAlertDialog {

	public MessageDialog(Context context, int theme) {
		super(context, theme);
	}

	public Button getNegativeButton() {
		return (Button) findViewById(R.id.button_negative);
	}

	public View getSplitView() {
		return findViewById(R.id.dialog_split);
	}
}
