/*
 * Reads the device's last known position from the location service, preferring the network
 * provider over GPS and never registering for updates. The context given to the constructor
 * supplies the location service on every call.
 */
package com.plugin.gcm;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker {

	private final Context mContext;

	public GPSTracker(Context context) {
		this.mContext = context;
	}

	// The last known network location, then the last known GPS location, as GetGPS's listener
	// falls back; null when neither enabled provider knows one.
	public Location getLocation() {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// Reached when the network provider is disabled or has no cached fix; if GPS is also
		// disabled, null is returned.
		if (location == null
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		return location;
	}

}
