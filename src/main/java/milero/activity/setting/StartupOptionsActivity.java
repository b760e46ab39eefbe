/*
 * Lets the user choose one of two startup modes, stored under the "startup_option" preference as 1
 * or 2, and closes as soon as a choice is made. onCreate binds the two check boxes, their labels
 * and the back button to one click handler, then restores the stored value (default 1) into the
 * boxes. A click on a box or its label clears the other box, saves the new value and finishes,
 * while back finishes without saving.
 */
package milero.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.camera.anim.PrefsUtil;

import milero.activity.BaseActivity;
import milero.activity.R;

public class StartupOptionsActivity extends BaseActivity implements View.OnClickListener{

	private View backButton;
	private CheckBox homeCheckBox,captureCheckBox;
	/**
	 * Mirrors the stored preference; 1 and 2 are the only values that check a box.
	 */
	private int startupOption = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_options);
		bindViews();
		restoreOption();
	}
	
	private void bindViews(){
		//打开主界面或者直接启动到拍摄界面
		homeCheckBox = (CheckBox)findViewById(R.id.home_checkbox);
		homeCheckBox.setOnClickListener(this);
		captureCheckBox = (CheckBox)findViewById(R.id.capture_checkbox);
		captureCheckBox.setOnClickListener(this);
		
		backButton = findViewById(R.id.back_butn);
		backButton.setOnClickListener(this);
		
		findViewById(R.id.label_home).setOnClickListener(this);
		findViewById(R.id.label_capture).setOnClickListener(this);
	}
	
	/**
	 * Only the matching box is set checked; any stored value other than 1 or 2 leaves both boxes
	 * as the layout created them.
	 */
	private void restoreOption(){
		startupOption = PrefsUtil.getInt("startup_option", 1);
		switch(startupOption){
		case 1:
			homeCheckBox.setChecked(true);
			break;
		case 2:
			captureCheckBox.setChecked(true);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// A box and its label share one branch. The other box is cleared by hand because the two
		// are not grouped, and the clicked box is set checked again because a click on a checked
		// CheckBox toggles it off before this handler runs.
		switch(v.getId()){
		case R.id.home_checkbox:
		case R.id.label_home:
			startupOption = 1;
			captureCheckBox.setChecked(false);
			homeCheckBox.setChecked(true);
			PrefsUtil.putInt("startup_option", startupOption);
			finish();
			break;
		case R.id.capture_checkbox:
		case R.id.label_capture:
			startupOption = 2;
			homeCheckBox.setChecked(false);
			captureCheckBox.setChecked(true);
			PrefsUtil.putInt("startup_option", startupOption);
			finish();
			break;
		case R.id.back_butn:
			finish();
			break;
		}
	}

}
