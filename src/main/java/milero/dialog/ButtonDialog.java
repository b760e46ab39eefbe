package milero.dialog;

import android.content.Context;

/**
 * The dialog with button callbacks, under the name some screens use: the same as BaseDialog.
 */
public class ButtonDialog extends BaseDialog {

	public ButtonDialog(Context context, int theme) {
		super(context, theme);
	}
}
