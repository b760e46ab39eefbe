/*
 * Shows the about screen: a back button, the app version with its last part trimmed, and a
 * description text with clickable links whose full-width characters are turned into ASCII. Both
 * the back button and the back key finish the activity.
 */
package milero.activity.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;

import milero.activity.BaseActivity;
import milero.activity.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private TextView versionView, contentView;

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.activity_about);
        AnalyticsUtil.logAnalyticsGroupEvent("AboutAct",null);
		initViews();
        super.onCreate(savedInstanceState);

    }
    private void initViews(){
    	findViewById(R.id.back_butn).setOnClickListener(this);
    	versionView=(TextView)findViewById(R.id.app_version);
    	
    	contentView=(TextView)findViewById(R.id.about_contect);
        // LinkMovementMethod makes the link spans in the text respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        
        String ws_desc=toHalfWidth(getString(R.string.setting_ws_desc));
        contentView.setText(ws_desc);

        String v=getAppVersion();
        versionView.setText("V" + v);
    }
    
    private String getAppVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Drops the last dot-separated part, so "2.3.1" becomes "2.3". Any failure, including
            // a name with no dot, is caught and null is returned.
            return version.substring(0, version.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static String toHalfWidth(String input) {
    	char[] c=input.toCharArray();
    	for(int i=0;i<c.length;i++){
    		// The U+3000 ideographic space becomes a plain space. Full-width forms U+FF01–U+FF5E
    		// shift down by 65248 (0xFEE0) to ASCII 0x21–0x7E, so full-width 'A' (U+FF21) becomes
    		// 'A'.
    		if(c[i] =='\u3000'){  
                c[i] =' ';  
            }else if(c[i] >'\uff00'&& c[i] <'\uff5f'){  
                c[i] = (char) (c[i] -65248);  

            }
    	}
        return new String(c); 
    	}
	


	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_butn:
			finish();
			break;
		}
	}



	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			// Returning true consumes the key-up, so super does not handle it as well.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
