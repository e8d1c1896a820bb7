/*
 * Cordova plugin that answers the "dogetGPS" action with the device's coordinates. When the GPS
 * provider is off, it replies with status "GSPoff". Otherwise it registers a GPS listener that
 * keeps the latitude and longitude fields updated, and replies at once with status "GSPon" and
 * whatever coordinates those fields hold. The fields persist across calls, so a reply reflects
 * updates delivered to earlier listeners. If no Location has been stored yet, a GPSTracker fills
 * them in. onDestroy unregisters the listener left by the last call.
 */
package com.plugin.gcm;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGPS extends CordovaPlugin {

	/**
	 * Assigned only from GPSTracker in execute; the listener's assignments go to its own
	 * parameter, which shadows this field.
	 */
	Location location;
	LocationListener locationListener;

	LocationManager mLocationManager;
	/**
	 * Last coordinates seen, written by the listener and by the GPSTracker fallback and read when
	 * building each reply; both start at 0.0.
	 */
	private double latitude;
	private double longitude;

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {

		boolean result = false;
		if (action.equals("dogetGPS")) {
			LocationManager locationManager = (LocationManager) cordova
					.getActivity().getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
			boolean gpsIsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gpsIsEnabled) {
				JSONObject output = new JSONObject();
				output.put("status", "GSPoff");
				callbackContext.success(output);
				result = true;
			} else {
				JSONObject output = new JSONObject();
				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						
							boolean isGPSEnable = mLocationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER);

							// getting network status
							boolean isNetworkEnable = mLocationManager
									.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
							if (location != null) {

								latitude = location.getLatitude();
								longitude = location.getLongitude();

							} else {
								// no location delivered: fall back to the last known
								// network location, then to the last known GPS location
								if (isNetworkEnable) {
									if (mLocationManager != null) {
										location = mLocationManager
												.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
										if (location != null) {
											latitude = location.getLatitude();
											longitude = location.getLongitude();
										}
									}
								}
								if (isGPSEnable) {
									if (location == null) {
										if (mLocationManager != null) {
											location = mLocationManager
													.getLastKnownLocation(LocationManager.GPS_PROVIDER);
											if (location != null) {

												latitude = location
														.getLatitude();
												longitude = location
														.getLongitude();
											}
										}
									}
								}
							}
						
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}
				};
				output.put("status", "GSPon");
				// Created lazily on the first GPS-on call; the listener reads this field, so it
				// must be set before any update can arrive.
				if (mLocationManager == null) {
					mLocationManager = (LocationManager) cordova.getActivity()
							.getApplicationContext()
							.getSystemService(Context.LOCATION_SERVICE);
				}
				// Updates come at most every 5000 ms and only after 5 m of movement. They arrive
				// later, so this call's reply does not wait for them. The previous call's listener
				// is removed first, so one listener at a time keeps the coordinates fresh.
				if (locationListener != null) {
					mLocationManager.removeUpdates(locationListener);
				}
				locationListener = listener;
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 5 * 1000, 5,
						listener);

				// Taken on the first call and until a GPSTracker Location is stored, so the reply
				// uses GPSTracker's coordinates instead of waiting for the listener.
				if (location == null) {
					GPSTracker gpsTracker = new GPSTracker(cordova
							.getActivity().getApplicationContext());
					location = gpsTracker.getLocation();
					latitude = location.getLatitude();
					longitude = location.getLongitude();
				}

				output.put("lat", latitude);
				output.put("long", longitude);
				callbackContext.success(output);
				result = true;
			}
		} else {
			// Any other action gets an error reply, and execute returns false.
			callbackContext.error("Fail action");
		}

		return result;
	}

	

	@Override
	public void onDestroy() {
		// Only the listener from the most recent call is still registered, because execute removes
		// the previous one before adding a new one.
		if (locationListener != null) {
			mLocationManager.removeUpdates(locationListener);
		}
	}

	public Location getLocation() {
		return this.location;
	}

}
