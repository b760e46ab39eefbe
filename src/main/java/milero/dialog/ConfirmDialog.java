package milero.dialog;

import android.content.Context;

/**
 * The confirmation with a "don't ask again" box, under the name the share screen uses: the same
 * as ShareConfirmDialog.
 */
public class ConfirmDialog extends ShareConfirmDialog {

	public ConfirmDialog(Context context, int theme, String key) {
		super(context, theme, key);
	}
}
