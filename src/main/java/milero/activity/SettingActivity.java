/*
 * Shows and edits the app's global settings, all stored through PrefsUtil. onCreate binds the
 * widgets, and onResume copies the stored values into them. The three CheckButtons write back
 * through onCheckedChanged, and two choice dialogs set the startup screen and the volume-key
 * action. The update check shows a progress dialog and starts a VersionChecker; its reply comes
 * back through the handler to handleMessage, which closes the dialog and shows the result.
 * Restore-to-default clears caches, favorites, the image database and preferences, then re-reads
 * the widgets with their listeners detached so the refresh does not write values back.
 */
package milero.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.AnalyticsUtil;
import com.baidu.android.feedback.FeedbackApi;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.PrefsUtil;
import com.camera.anim.ToastUtil;
import com.camera.util.WeakCallbackHandler;
import com.garnobex.EffectManager;
import com.database.ImageDatabase;
import com.database.MediaCache;
import com.ui.CheckButton;

import milero.dialog.BaseDialog;
import milero.dialog.MessageDialog;
import milero.dialog.SdcardChoiceDialog;
import milero.activity.setting.AboutActivity;
import milero.activity.setting.CaptureSettingActivity;
import milero.activity.setting.InstantSettingActivity;
import milero.activity.setting.PhotoSettingActivity;
import milero.activity.setting.ProductPlacardActivity;
import milero.activity.share.ShareTasksActivity;
import milero.update.VersionChecker;

public class SettingActivity extends BaseActivity implements Handler.Callback,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, BaseDialog.OnButtonClickListener {

    private CheckButton gridButton;
    private CheckButton timestampButton;
    private CheckButton originalPhotoButton;
    private TextView launcherModeText;
    private TextView volumeModeText;
    private ProgressDialog progressDialog;
    /**
     * Kept so handleMessage can read the version code, download url and change log of the check
     * that was last started.
     */
    private VersionChecker updateTask;
    private SdcardChoiceDialog launcherDialog;
    private SdcardChoiceDialog volumeDialog;

    /**
     * Messages sent to this handler arrive in handleMessage through the Callback interface.
     */
    private Handler handler = new WeakCallbackHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        AnalyticsUtil.logAnalyticsGroupEvent("SettingAct", "globalsettings");
        ApplicationUtils.tileBackground(findViewById(R.id.layout_root));
        initViews();
    }

    /**
     * Must run after setContentView, since every lookup here is by id in that layout.
     */
    private void initViews() {
        gridButton = (CheckButton) findViewById(R.id.grid_btn);
        originalPhotoButton = (CheckButton) findViewById(R.id.save_btn_original);
        timestampButton = (CheckButton) findViewById(R.id.setting_timestamp_btn);
        launcherModeText = (TextView) findViewById(R.id.setting_text_launcher_mode);
        volumeModeText = (TextView) findViewById(R.id.setting_text_volume_mode);
        gridButton.setOnCheckedChangeListener(this);
        originalPhotoButton.setOnCheckedChangeListener(this);
        timestampButton.setOnCheckedChangeListener(this);
        findViewById(R.id.setting_back_butn).setOnClickListener(this);
        findViewById(R.id.setting_laucher_layout).setOnClickListener(this);
        findViewById(R.id.volume_capture_layout).setOnClickListener(this);
        findViewById(R.id.setting_share_layout).setOnClickListener(this);
        findViewById(R.id.setting_camera_more_layout).setOnClickListener(this);
        findViewById(R.id.setting_photo_more_layout).setOnClickListener(this);
        findViewById(R.id.setting_product_layout).setOnClickListener(this);
        findViewById(R.id.setting_about_layout).setOnClickListener(this);
        findViewById(R.id.setting_feedback_layout).setOnClickListener(this);
        findViewById(R.id.setting_like_layout).setOnClickListener(this);
        findViewById(R.id.setting_update_layout).setOnClickListener(this);
        findViewById(R.id.setting_restore_default_layout).setOnClickListener(this);
        findViewById(R.id.setting_up_layout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // The widgets are re-read from preferences on every resume, so they show the stored values
        // each time this screen comes back into view.
        refreshViews();
        super.onResume();
    }

    private void refreshViews() {
        timestampButton.setChecked(PrefsUtil.getBoolean(
                "time_stamp", false));
        // The grid is stored as an int, 0 for off and 3 for on; any other value leaves the button
        // as it is.
        if (PrefsUtil.getInt("grid", 0) == 0) {
            gridButton.setChecked(false);
        } else if (PrefsUtil.getInt("grid", 0) == 3) {
            gridButton.setChecked(true);
        }

        // "volume_as_photo" defaults to true, so a fresh install shows the capture text.
        if (PrefsUtil.getBoolean("volume_as_photo", true)) {
            volumeModeText.setText(R.string.setting_volume_capture);
        } else {
            volumeModeText.setText(R.string.setting_volume_default);
        }

        originalPhotoButton.setChecked(PrefsUtil.getBoolean(
                "save_original_photo", false));

        // Only startup_option 1 shows the home text; 2 or any other value shows the capture text.
        if (PrefsUtil.getInt("startup_option", 1) == 1) {
            launcherModeText.setText(R.string.setting_last_laucher_home);
        } else {
            launcherModeText.setText(R.string.setting_last_laucher_capture);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_back_butn:
                finish();
                break;
            case R.id.setting_laucher_layout:
                buildLauncherDialog().show();
                break;
            case R.id.volume_capture_layout:
                buildVolumeDialog().show();
                break;
            case R.id.setting_camera_more_layout:
                startActivity(new Intent(this, CaptureSettingActivity.class));
                break;
            case R.id.setting_photo_more_layout:
                startActivity(new Intent(this, PhotoSettingActivity.class));
                break;
            case R.id.setting_share_layout:
                startActivity(new Intent(this, InstantSettingActivity.class));
                break;
            case R.id.setting_up_layout:
                startActivity(new Intent(this, ShareTasksActivity.class));
                break;
            case R.id.setting_feedback_layout:
                AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct", "feedback(about)");
                FeedbackApi.getInstance(this).startFeedbackActivity(this);
                break;
            case R.id.setting_about_layout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.setting_like_layout:
                ApplicationUtils.openMarketForApp(this);
                break;
            case R.id.setting_update_layout:
                // Stays on screen until handleMessage dismisses it, whatever the result of the
                // check.
                progressDialog = ProgressDialog.show(this, null,
                        getString(R.string.setting_check));
                // A new checker is made on each tap, replacing the field that handleMessage reads.
                updateTask = new VersionChecker(this, handler);
                updateTask.checkForUpdate();
                break;
            case R.id.setting_product_layout:
                startActivity(new Intent(this, ProductPlacardActivity.class));
                break;
            case R.id.setting_restore_default_layout:
                // 初始化提示对话框
                final MessageDialog messageDialog =
                        new MessageDialog(this, R.style.DialogStyle);

                // 设置提示文字和按钮文字
                messageDialog.setMessage(R.string.setting_restore_to_default_warning);
                // The positive button is the one the listener below handles as which == 0.
                messageDialog.setPositiveText(R.string.common_clear);
                messageDialog.setNegativeText(R.string.common_cancel);

                // 初始化按钮事件
                messageDialog.setOnButtonClickListener(
                        new BaseDialog.OnButtonClickListener() {

                            @Override
                            public void onClick(int which, Dialog dialog) {

                                dialog.dismiss();

                                // Only which == 0 runs the reset; any other button just closes the
                                // dialog.
                                if (which == 0) {
                                    ApplicationUtils.clearCache();
                                    // Custom favorites are removed before deleteAll empties the
                                    // database.
                                    MediaCache.getInstance().getDatabaseHelper().removeCustomFavorites();
                                    ImageDatabase database =
                                            MediaCache.getInstance().getDatabaseHelper();

                                    // The listener is set before deleteAll, so a reset callback
                                    // with type 1 clears the effect flags.
                                    database.setListener(new ImageDatabase.ResetListener() {
                                        @Override
                                        public void onReset(int type) {
                                            if (type == 1)
                                                EffectManager.clearEffectFlags();
                                        }
                                    });
                                    database.deleteAll();

                                    // The is_new flag survives, so WSApplication.onCreate does not
                                    // clear the preferences again on the next start.
                                    PrefsUtil.clearPreservingIsNew();
                                    // Listeners come off before refreshViews, because setChecked
                                    // would otherwise call onCheckedChanged, which writes the
                                    // value back and can open the original-photo dialog.
                                    gridButton.setOnCheckedChangeListener(null);
                                    originalPhotoButton.setOnCheckedChangeListener(null);
                                    timestampButton.setOnCheckedChangeListener(null);
                                    refreshViews();
                                    // Listeners are put back after the refresh, so later taps are
                                    // saved again.
                                    gridButton.setOnCheckedChangeListener(SettingActivity.this);
                                    originalPhotoButton.setOnCheckedChangeListener(SettingActivity.this);
                                    timestampButton.setOnCheckedChangeListener(SettingActivity.this);
                                }
                            }
                        });

                // 显示对话框
                messageDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        buttonView.setChecked(isChecked);
        switch (buttonView.getId()) {

            case R.id.setting_timestamp_btn:
                // The preference mirrors the button state directly.
                if (timestampButton.isChecked()) {
                    PrefsUtil.putBoolean(
                            "time_stamp", true);
                } else {
                    PrefsUtil.putBoolean(
                            "time_stamp", false);
                }
                break;

            case R.id.grid_btn:
                if (gridButton.isChecked()) {
                    // On stores 3 and off stores 0, the two values refreshViews recognizes.
                    PrefsUtil.putInt("grid", 3);
                } else {
                    PrefsUtil.putInt("grid", 0);
                }
                break;

            case R.id.save_btn_original:
                // Checking simply stores true.
                if (originalPhotoButton.isChecked()) {
                    PrefsUtil.putBoolean(
                            "save_original_photo", true);
                } else {
                    // On uncheck, the notice is shown only when the stored value is already false;
                    // when it was true, nothing is shown. Either way false is then stored.
                    if (!PrefsUtil.getBoolean(
                            "save_original_photo", false)) {

                        //弹出提示对话框
                        final MessageDialog messageDialog =
                                new MessageDialog(this, R.style.DialogStyle);

                        // Only the positive button stays visible, and its click goes to
                        // onClick(int, Dialog), which dismisses the dialog.
                        messageDialog.setMessage(R.string.look_original_img);

                        //隐藏对话框按钮
                        messageDialog.getNegativeButton().setVisibility(View.GONE);

                        //初始化确定按钮事件
                        messageDialog.setOnButtonClickListener(this);

                        //显示对话框
                        messageDialog.show();
                    }
                    PrefsUtil.putBoolean(
                            "save_original_photo", false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 提示按钮的点击事件
     */
    @Override
    public void onClick(int which, Dialog dialog) {

        // Any button only closes the dialog, and a null dialog is ignored.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // The CheckButtons are released and the dialogs cancelled, so no dialog of this screen
        // stays open after it is destroyed.
        super.onDestroy();

        gridButton.release();
        gridButton = null;

        originalPhotoButton.release();
        originalPhotoButton = null;

        timestampButton.release();
        timestampButton = null;

        if (launcherDialog != null) {
            launcherDialog.cancel();
            launcherDialog = null;
        }

        if (volumeDialog != null) {
            volumeDialog.cancel();
            volumeDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The progress dialog closes first on every message, so it also closes on errors.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        switch (msg.what) {
            // MSG_LATEST means no newer version, shown as a long toast.
            case VersionChecker.MSG_LATEST:
                ToastUtil.show(this, R.string.setting_new_verion, Toast.LENGTH_LONG);
                break;
            case VersionChecker.MSG_NEW_VERSION:
                // The update dialog appears only when msg.arg1 is greater than the checker's
                // version code; for example arg1 12 against 11 shows it, while 11 against 11 falls
                // back to the "latest" toast.
                if (updateTask.getVersionCode() < msg.arg1) {
                    VersionChecker.showUpdateDialog(
                            updateTask.getDownloadUrl(),
                            updateTask.getChangeLog()
                    );
                } else {
                    ToastUtil.show(this, R.string.setting_new_verion, Toast.LENGTH_LONG);
                }
                break;
            default:
                // Any other msg.what is reported as a network error.
                ToastUtil.show(this, R.string.networkError, Toast.LENGTH_LONG);
        }
        // Returning true marks every message as handled here.
        return true;
    }

    private Dialog buildLauncherDialog() {

        // The stored option 1 or 2 is passed as the checked position among items whose position 0
        // is the title, while onChoice maps which 0 to home and any other value to capture.
        int check = PrefsUtil.getInt("startup_option", 1);

        int[] items = new int[] {
                R.string.setting_last_laucher_title,
                R.string.setting_last_laucher_home,
                R.string.setting_last_laucher_capture
        };

        // Kept in a field so the listener can dismiss it and onDestroy can cancel it.
        launcherDialog = new SdcardChoiceDialog(this, check, items, new SdcardChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(int which) {

                // Choosing home stores 1 and choosing capture stores 2, the values refreshViews
                // reads.
                if (which == 0) {
                    PrefsUtil.putInt(
                            "startup_option", 1);
                    launcherModeText.setText(R.string.setting_last_laucher_home);
                } else {
                    PrefsUtil.putInt(
                            "startup_option", 2);
                    launcherModeText.setText(R.string.setting_last_laucher_capture);
                }
                launcherDialog.dismiss();
            }
        });
        return launcherDialog;
    }

    private Dialog buildVolumeDialog() {

        // true maps to position 1 (capture) and false to position 2 (default), counting the title
        // at 0.
        int check = PrefsUtil.getBoolean("volume_as_photo", true) ? 1 : 2;

        int[] items = new int[] {
                R.string.setting_volume_switch,
                R.string.setting_volume_capture,
                R.string.setting_volume_default
        };

        volumeDialog = new SdcardChoiceDialog(this, check, items, new SdcardChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(int which) {

                // which 0 stores true (capture); any other choice stores false.
                if (which == 0) {
                    PrefsUtil.putBoolean(
                            "volume_as_photo", true);
                    volumeModeText.setText(R.string.setting_volume_capture);
                } else {
                    PrefsUtil.putBoolean(
                            "volume_as_photo", false);
                    volumeModeText.setText(R.string.setting_volume_default);
                }
                volumeDialog.dismiss();
            }
        });
        return volumeDialog;
    }
}
