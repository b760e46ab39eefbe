package milero.update;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app's remote configuration (ad placements and daily caps, the home screen's ad
 * tile) from the update server once per start, into configString. configString stays null until
 * a valid answer arrives, and the screens read null as "no ads".
 */
public class UpdateService extends Service {

	public static final String CONFIG_URL = "http://update.milero.example/android/config";

	/**
	 * The configuration as the server sent it, a JSON object; null while none was fetched.
	 */
	public static String configString;

	private Thread worker;

	private volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		lastStartId = startId;
		if (worker == null || !worker.isAlive()) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					String config = fetchConfig();
					if (config != null) {
						configString = config;
					}
					stopSelf(lastStartId);
				}
			});
			worker.start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * The server's answer when it is a JSON object, else null.
	 */
	static String fetchConfig() {
		Bundle params = new Bundle();
		params.putString("package", "milero.activity");
		params.putString("version", String.valueOf(ApplicationUtils.getAppVersion()));
		try {
			String body = HttpUtils.sendRequestString(CONFIG_URL, "GET", params);
			if (body != null) {
				new JSONObject(body);
				return body;
			}
		} catch (JSONException e) {
			FileLogger.warn("UpdateService", "config is no JSON object");
		} catch (Exception e) {
			FileLogger.warn("UpdateService", "config not fetched: " + e);
		}
		return null;
	}
}
