/*
 * Shows the camera settings screen for photo size, geotagging and save location, each stored in a
 * pref. onResume redraws the size label and the location switch from prefs. The size and storage
 * dialogs are built on every tap and kept in fields so onDestroy can cancel them. Choosing a
 * storage target rewrites the SD card prefs, resets the photo folder to MediaFiles.getRootDir()
 * and opens FileBrowserActivity to pick a folder there.
 */
package milero.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.anim.StorageVolumes;
import com.ui.CheckButton;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.activity.capture.EffectCaptureLayout;
import milero.dialog.BaseDialog;
import milero.dialog.SdcardChoiceDialog;
import milero.dialog.StorageChoiceDialog;

public class PhotoSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        BaseDialog.OnButtonClickListener{

    private CheckButton locationButton;
    private TextView resolutionText;
    private StorageChoiceDialog pathDialog;
    private SdcardChoiceDialog resolutionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_photo_setting);
        ApplicationUtils.tileBackground(findViewById(R.id.activity_root));
        initViews();
        AnalyticsUtil.logAnalyticsGroupEvent("SettingAct", "camerasettings");
        super.onCreate(savedInstanceState);
    }

    private void initViews() {

        locationButton = (CheckButton)findViewById(R.id.setting_location_btn);
        resolutionText = (TextView) findViewById(R.id.setting_text_resolution_mode);

        findViewById(R.id.setting_back_butn).setOnClickListener(this);
        findViewById(R.id.setting_photo_path_layout).setOnClickListener(this);
        locationButton.setOnCheckedChangeListener(this);
        findViewById(R.id.view_resolution_layout).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        locationButton.release();
        locationButton = null;

        if (pathDialog != null) {
            pathDialog.cancel();
            pathDialog = null;
        }

        if (resolutionDialog != null) {
            resolutionDialog.cancel();
            resolutionDialog = null;
        }

    }

    @Override
    protected void onResume() {

        EffectCaptureLayout.firstLaunch = true;
        // When the size pref has never been set, the default is
        // ApplicationUtils.isMultiCoreHighMemory(); createResolutionDialog uses the same default.
        if(PrefsUtil.getBoolean("save_high_resolution", ApplicationUtils.isMultiCoreHighMemory())) {
            resolutionText.setText(R.string.setting_picture_big);
        } else {
            resolutionText.setText(R.string.setting_picture_small);
        }

        locationButton.setChecked(PrefsUtil.getBoolean("save_photo_location", false));

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back_butn:
                // The caller always gets RESULT_OK, whether the screen is left by this button or
                // by the back key.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.view_resolution_layout:
                createResolutionDialog().show();
                break;
            case R.id.setting_photo_path_layout:
                createPathDialog().show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes here and is still passed on to super.
            setResult(RESULT_OK);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    private Dialog createPathDialog() {

        pathDialog = new StorageChoiceDialog(this, true, null, false, new StorageChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(int at) {
                // Choice 0 is internal storage: the external flag is cleared and the photo folder
                // returns to the root dir.
                if (at == 0) {
                    PrefsUtil.putBoolean("extenrnal_sdcard", false);
                    MediaFiles.setPhotoDir(MediaFiles.getRootDir());
                } else {
                    String card = StorageVolumes.getInstance().findExternalVolume(PhotoSettingActivity.this);
                    if (card == null) {
                        // No SD card: the choice is not taken.
                        pathDialog.dismiss();
                        showToast(R.string.common_sdcard_error);
                        return;
                    }
                    // The stored path is the volume path plus "/MileRo/". For a card at
                    // /storage/sd1 it becomes /storage/sd1/MileRo/.
                    PrefsUtil.putString("extenrnal_sdcard_path", card + "/MileRo/");
                    PrefsUtil.putBoolean("extenrnal_sdcard", true);
                    MediaFiles.setPhotoDir(MediaFiles.getRootDir());
                }
                pathDialog.dismiss();
                // Then the folder on the chosen storage: the browser starts at the new root.
                startActivity(new Intent(PhotoSettingActivity.this, FileBrowserActivity.class));
            }
        });

        return pathDialog;
    }

    private Dialog createResolutionDialog() {

        final boolean HighResolution = PrefsUtil.getBoolean("save_high_resolution", ApplicationUtils.isMultiCoreHighMemory());
        final int[] texts = {R.string.setting_picture_size, R.string.setting_picture_small, R.string.setting_picture_big};

        // The initial index skips texts[0]. A false pref gives 1 (setting_picture_small) and a
        // true pref gives 2 (setting_picture_big).
        resolutionDialog = new SdcardChoiceDialog(this, (HighResolution?1:0)+1, texts,
                new SdcardChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int at) {
                        // Choice 0 stores the small size; every other index stores the big one.
                        if (at == 0) {
                            PrefsUtil.putBoolean("save_high_resolution", false);
                            resolutionText.setText(R.string.setting_picture_small);
                        } else {
                            PrefsUtil.putBoolean("save_high_resolution", true);
                            resolutionText.setText(R.string.setting_picture_big);
                        }
                        resolutionDialog.dismiss();
                    }
                });

        return resolutionDialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        buttonView.setChecked(isChecked);

        switch (buttonView.getId()) {
            case R.id.setting_location_btn:
                // The pref mirrors the button's state after each change.
                if (locationButton.isChecked()) {
                    PrefsUtil.putBoolean("save_photo_location", true);
                } else {
                    PrefsUtil.putBoolean("save_photo_location", false);
                }
                break;
        }

    }

    @Override
    public void onClick(int which, Dialog dialog) {
        // Closes whichever dialog reports a button click.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
