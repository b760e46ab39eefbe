package milero.update;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds where a photo was taken and tells the handler: message MSG_LOCATION with a Map of
 * "imagePath", "longitude" and "latitude" (Doubles; Double.MAX_VALUE for both when no location
 * could be had). The last known location is used when there is one; otherwise it waits up to
 * TIMEOUT_MS for a fix from the enabled providers.
 */
public class GpsLocationThread extends Thread {

	public static final int MSG_LOCATION = 12001;
	private static final long TIMEOUT_MS = 10000;

	private final Context context;
	private final String imagePath;
	private final Handler handler;
	private Location location;

	public GpsLocationThread(Context context, String imagePath, Handler handler) {
		this.context = context.getApplicationContext();
		this.imagePath = imagePath;
		this.handler = handler;
	}

	@Override
	public void run() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (lm != null) {
				location = lastKnown(lm);
				if (location == null) {
					waitForFix(lm);
				}
			}
		} catch (SecurityException e) {
			location = null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("imagePath", imagePath);
		map.put("longitude", location == null ? Double.MAX_VALUE : location.getLongitude());
		map.put("latitude", location == null ? Double.MAX_VALUE : location.getLatitude());
		handler.obtainMessage(MSG_LOCATION, map).sendToTarget();
	}

	/**
	 * The newest last known location of the enabled providers, or null when none has one.
	 */
	public static Location lastKnown(LocationManager lm) {
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	private void waitForFix(final LocationManager lm) {
		if (lm.getProviders(true).isEmpty()) {
			return;
		}
		Looper.prepare();
		final Looper looper = Looper.myLooper();
		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location l) {
				location = l;
				looper.quit();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : lm.getProviders(true)) {
			lm.requestLocationUpdates(provider, 0, 0, listener, looper);
		}
		new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				looper.quit();
			}
		}, TIMEOUT_MS);
		Looper.loop();
		lm.removeUpdates(listener);
	}
}
