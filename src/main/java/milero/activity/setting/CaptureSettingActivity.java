/*
 * Camera settings screen with two options kept in PrefsUtil. One is a metering toggle under
 * "camera_meter_flag"; the other is the save mode, stored as the "preview" boolean, where true
 * means manual saving and false means automatic. onResume reloads both into the widgets each time
 * the screen returns, and every change writes straight back to the preferences. The save mode is
 * picked in an SdcardChoiceDialog built on each tap. The back button and the back key both set
 * RESULT_OK and finish.
 */
package milero.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.PrefsUtil;
import com.ui.CheckButton;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.activity.capture.EffectCaptureLayout;
import milero.dialog.BaseDialog;
import milero.dialog.SdcardChoiceDialog;

public class CaptureSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BaseDialog.OnButtonClickListener {
   
    private CheckButton meterLightButton; 

    /**
     * Holds the most recently built dialog; onDestroy cancels only this one.
     */
    private SdcardChoiceDialog saveModeDialog;
    private TextView saveModeText;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_capture_setting);
        ApplicationUtils.tileBackground(findViewById(R.id.activity_root));
        initViews();
        AnalyticsUtil.logAnalyticsGroupEvent("SettingAct","camerasettings");
        super.onCreate(savedInstanceState);
    }   

    private void initViews() {       
        meterLightButton = (CheckButton) findViewById(R.id.meter_light_btn);
        
        saveModeText = (TextView) findViewById(R.id.setting_text_save_mode);
        findViewById(R.id.setting_back_butn).setOnClickListener(this);
        findViewById(R.id.setting_save_layout).setOnClickListener(this);    
        meterLightButton.setOnCheckedChangeListener(this);
    }
    
    
    
    @Override
    protected void onDestroy() {
       super.onDestroy();
       // The button is released after super.onDestroy(), and the field is then nulled.
       meterLightButton.release();
       meterLightButton=null;

       if(saveModeDialog!=null){
    	   saveModeDialog.cancel();
    	   saveModeDialog=null;
       }
    }

    @Override
    protected void onResume() {
    	// Sets a static flag of the capture layout each time this screen resumes, before the
    	// preferences are read.
    	EffectCaptureLayout.firstLaunch=true;
          boolean meterLight = PrefsUtil.getBoolean("camera_meter_flag", false);
          meterLightButton.setChecked(meterLight);

          // "preview" defaults to true, so with nothing stored the text reads manual.
          if (PrefsUtil.getBoolean("preview", true)) {
              saveModeText.setText(R.string.setting_save_manual);
          } else {
              saveModeText.setText(R.string.setting_save_auto);
          }
        super.onResume();
    }

    

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
  
        case R.id.setting_back_butn:
            setResult(Activity.RESULT_OK);
            finish();
            break;
        case R.id.setting_save_layout:
            Dialog d = createSaveModeDialog();
            d.show();
            break;
        }
    }





    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode){
    	case KeyEvent.KEYCODE_BACK:
           setResult(Activity.RESULT_OK);
           finish();   		
    		break;
    	}
        // Back is not consumed here: after finish() the event still passes to super.
        return super.onKeyDown(keyCode, event);
    }
    


    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        button.setChecked(isChecked);

        switch (button.getId()) {
  
        case R.id.meter_light_btn:
            // Writes the toggle's current state, so the stored flag always matches what the button
            // shows.
            if (meterLightButton.isChecked()) {
                PrefsUtil.putBoolean("camera_meter_flag", true);
            } else {
                PrefsUtil.putBoolean("camera_meter_flag", false);
            }
            break;

        default:
            break;
        }
    }

    
    @Override
    public void onClick(int which, Dialog d) {
        if (d != null) {
            d.dismiss();
        }
    }

    
    private Dialog createSaveModeDialog() {
        boolean isFileName = PrefsUtil.getBoolean("preview", true);
        // Each call builds a new dialog and overwrites the field.
        saveModeDialog = new SdcardChoiceDialog(
                this,
                isFileName ? 2 : 1,
                new int[] { R.string.setting_save_style, R.string.setting_save_auto,
                        R.string.setting_save_manual }, new SdcardChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {

                        // Choice 0 means automatic and stores false. Any other index stores true,
                        // which keeps the text consistent with what onResume shows.
                        if (which == 0) {
                            PrefsUtil.putBoolean("preview", false);
                            saveModeText.setText(R.string.setting_save_auto);
                        } else {
                            PrefsUtil.putBoolean("preview", true);
                            saveModeText.setText(R.string.setting_save_manual);
                        }
                        saveModeDialog.dismiss();
                    }
                });
        return saveModeDialog;
    }
}
