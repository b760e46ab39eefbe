package milero.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.camera.anim.PrefsUtil;

import milero.activity.R;

/**
 * Picks where photos are stored: the phone's storage (choice 0) or the SD card (choice 1). The
 * current choice, pref "extenrnal_sdcard", is checked when it opens.
 */
public class StorageChoiceDialog extends SdcardChoiceDialog {

	/**
	 * @param canceledOnTouchOutside whether a tap outside closes the dialog
	 * @param title the title, or null for the default one
	 * @param showIcons whether each row shows its icon
	 */
	public StorageChoiceDialog(Context context, boolean canceledOnTouchOutside, String title, boolean showIcons,
			OnChoiceListener listener) {
		super(context, PrefsUtil.getBoolean("extenrnal_sdcard", false) ? 2 : 1,
				new int[] { R.string.setting_photo_path, R.string.setting_storage_phone, R.string.setting_storage_sdcard },
				listener);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		if (title != null) {
			((TextView) findViewById(R.id.title)).setText(title);
		}
		if (showIcons) {
			findViewById(R.id.first_img).setVisibility(View.VISIBLE);
			findViewById(R.id.last_img).setVisibility(View.VISIBLE);
		}
	}
}
