/*
 * Lets the user pick the place attached to a share. onCreate fills the name box and calls locate,
 * which takes the device's last known position, shows its coordinates at once and, where a
 * Geocoder is present, looks up an address on a background thread. showAddress then replaces the
 * coordinates with that address. The back button cancels; OK calls returnPlace, which fills the
 * gaps in place and returns it.
 */
package milero.activity.share.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.location.GeoAddress;

import java.util.List;
import java.util.Locale;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.update.GpsLocationThread;

/**
 * Picks the place to attach to a share: the device's last known position, the address found for
 * it, and a name the user can edit (EXTRA_NAME gives the current one). The result carries the
 * place both as string extras (latitude, longitude, id, name, type, address) and as the
 * Parcelable GeoAddress "location".
 */
public class LocationActivity extends BaseActivity implements View.OnClickListener {

	public static final String EXTRA_NAME = "name";

	private EditText nameEdit;
	private TextView addressText;
	/**
	 * Filled in step by step by locate, showAddress and returnPlace; latitude stays null while no
	 * position is known, and returnPlace tests that.
	 */
	private GeoAddress place = new GeoAddress();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		nameEdit = (EditText) findViewById(R.id.location_name_edit);
		addressText = (TextView) findViewById(R.id.location_address_text);
		findViewById(R.id.location_back_butn).setOnClickListener(this);
		findViewById(R.id.location_ok_butn).setOnClickListener(this);

		// The passed name is set before locate runs, so a feature name found later never
		// overwrites it.
		String name = getIntent().getStringExtra(EXTRA_NAME);
		if (name != null) {
			nameEdit.setText(name);
		}
		locate();
	}

	private void locate() {
		Location location = lastKnownLocation();
		if (location == null) {
			addressText.setText(R.string.location_unknown);
			return;
		}
		// Coordinates are kept as strings and the id joins them; for example 31.2 and 121.5 give
		// the id "31.2,121.5". The type is the provider that gave the fix.
		place.latitude = String.valueOf(location.getLatitude());
		place.longitude = String.valueOf(location.getLongitude());
		place.type = location.getProvider();
		place.id = place.latitude + "," + place.longitude;
		addressText.setText(place.latitude + ", " + place.longitude);
		// Reverse geocoding can block, so it runs off the UI thread, and its result is posted back
		// with runOnUiThread before any view is touched. The coordinates are copied into final
		// locals for the anonymous thread.
		if (Geocoder.isPresent()) {
			final double lat = location.getLatitude();
			final double lng = location.getLongitude();
			new Thread() {
				@Override
				public void run() {
					final Address found = reverseGeocode(lat, lng);
					// When no address is found, the coordinates shown above stay on screen.
					if (found != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAddress(found);
							}
						});
					}
				}
			}.start();
		}
	}

	private Location lastKnownLocation() {
		try {
			// A SecurityException, for example when location permission is missing, is treated as
			// no known position.
			return GpsLocationThread.lastKnown((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Address reverseGeocode(double lat, double lng) {
		try {
			// Asks for at most one match. Any exception or an empty list yields null.
			List<Address> list = new Geocoder(this, Locale.getDefault()).getFromLocation(lat, lng, 1);
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void showAddress(Address found) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= found.getMaxAddressLineIndex(); i++) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(found.getAddressLine(i));
		}
		place.address = sb.toString();
		place.cityName = found.getLocality();
		// The feature name only fills an empty box and never replaces what the user typed.
		if (nameEdit.getText().length() == 0 && found.getFeatureName() != null) {
			nameEdit.setText(found.getFeatureName());
		}
		addressText.setText(place.address);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_back_butn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.location_ok_butn:
			returnPlace();
			break;
		}
	}

	/**
	 * The typed name is the place's name; without a found address it is shown as the address too.
	 */
	private void returnPlace() {
		String name = nameEdit.getText().toString().trim();
		// Refuses only when there is neither a typed name nor a position.
		if (name.length() == 0 && place.latitude == null) {
			showToast(R.string.location_unknown);
			return;
		}
		place.name = name;
		if (place.address == null || place.address.length() == 0) {
			// Without an address the name is used, or else the coordinates as "lat, lng".
			place.address = name.length() > 0 ? name : place.latitude + ", " + place.longitude;
		}
		if (place.cityName == null) {
			place.cityName = place.address;
		}
		// A place with a name but no position gets empty strings, so that no extra below is null.
		if (place.latitude == null) {
			place.latitude = "";
			place.longitude = "";
			place.id = "";
			place.type = "";
		}
		Intent data = new Intent();
		data.putExtra("latitude", place.latitude);
		data.putExtra("longitude", place.longitude);
		data.putExtra("id", place.id);
		data.putExtra("name", place.name);
		data.putExtra("type", place.type);
		data.putExtra("address", place.address);
		data.putExtra("location", place);
		setResult(RESULT_OK, data);
		finish();
	}
}
