package milero.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.camera.anim.PrefsUtil;

import milero.mall.MallService;
import milero.update.UpdateService;

/**
 * The launcher. Shows the splash that the home screen starts from, starts the app's background
 * services, and goes on to the screen chosen in the settings (pref "startup_option": 1, the
 * default, home; any other value capture). A "marketurl" extra, as a push message brings it, always
 * goes to home, which opens the market for it.
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		startService(new Intent(this, UpdateService.class));
		startService(new Intent(this, MallService.class));
		startService(new Intent(this, DetectAppBackGroundService.class));

		String marketUrl = getIntent().getStringExtra("marketurl");
		Intent next;
		if (marketUrl != null || PrefsUtil.getInt("startup_option", 1) == 1) {
			next = new Intent(this, HomeActivity.class);
			next.putExtra("firstStartHome", true);
			if (marketUrl != null) {
				next.putExtra("marketurl", marketUrl);
			}
		} else {
			next = new Intent(this, CaptureActivity.class);
		}
		startActivity(next);
		finish();
		// Home continues the splash itself, so no animation between the two.
		overridePendingTransition(0, 0);
	}
}
