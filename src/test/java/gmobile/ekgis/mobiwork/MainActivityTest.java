/*
 * Runs MainActivity under Robolectric and drives the GetGPS plugin through Cordova's JavaScript
 * bridge, the same way page script would. Robolectric's shadow location manager supplies provider
 * state and fixes. Each test gets a fresh activity from launch, sets up providers, calls an action
 * through callGetGPS, and uses position to parse the JSON payload out of the encoded reply.
 */
package gmobile.ekgis.mobiwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";

	private ActivityController<MainActivity> controller;
	private WebView webView;
	/**
	 * Providers and cached fixes set on this shadow are what GPSTracker and the plugin's listener
	 * see.
	 */
	private ShadowLocationManager locations;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		webView = activity.findViewById(100);
		locations = shadowOf(activity.getSystemService(LocationManager.class));
	}

	// As cordova.js does: the bridge secret from the gap_init prompt, then _cordovaNative.exec.
	private String callGetGPS(String action) throws Exception {
		// The callback does nothing because only the prompt's string result, the bridge secret, is
		// read afterwards.
		JsPromptResult secret = new JsPromptResult(result -> { });
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, LAUNCH_PAGE, "", "gap_init:0", secret);
		ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
		// exec rejects calls whose first argument does not match the secret handed out by
		// gap_init, so the prompt must run first.
		String reply = bridge.exec(Integer.parseInt(secret.getStringResult()), "GetGPS", action, "GetGPS1", "[]");
		System.out.println("GetGPS " + action + " -> " + reply);
		return reply;
	}

	private JSONObject position(String reply) throws Exception {
		// The marker " S01 GetGPS1 {" is 14 characters long, so adding 13 to its index lands on
		// the opening brace, and the JSON object runs from there to the end of the reply.
		return new JSONObject(reply.substring(reply.indexOf(" S01 GetGPS1 {") + 13));
	}

	private static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void startLoadsTheLaunchPage() {
		assertEquals(LAUNCH_PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void unknownActionFails() throws Exception {
		// The whole encoded failure reply is compared, so any change to its prefix or message
		// breaks this test.
		assertEquals("24 F09 GetGPS1 sFail action", callGetGPS("dogetAddress"));
	}

	@Test
	public void gpsOffRepliesGSPoff() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The network provider is left at its default, so status alone is checked and no position
		// is expected.
		assertEquals("GSPoff", position(callGetGPS("dogetGPS")).getString("status"));
	}

	@Test
	public void firstCallRepliesNetworkPositionThenTheNextFix() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 21.03, 105.85));
		// Both providers have a cached fix, but the network one is checked first and wins, so the
		// GPS fix (1, 2) must never appear in the first reply.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 2));

		JSONObject first = position(callGetGPS("dogetGPS"));
		assertEquals("GSPon", first.getString("status"));
		assertEquals(21.03, first.getDouble("lat"), 0);
		assertEquals(105.85, first.getDouble("long"), 0);

		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.76, 106.66));
		// Idling the main looper delivers the simulated fix to the plugin's listener before the
		// second call, which then replies with that fix instead of a cached one.
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject next = position(callGetGPS("dogetGPS"));
		assertEquals(10.76, next.getDouble("lat"), 0);
		assertEquals(106.66, next.getDouble("long"), 0);
	}

	@Test
	public void firstCallFallsBackToGpsPosition() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The network provider is enabled but has no cached fix, so getLocation falls through to
		// the GPS fix.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 16.05, 108.2));

		JSONObject first = position(callGetGPS("dogetGPS"));
		assertEquals(16.05, first.getDouble("lat"), 0);
		assertEquals(108.2, first.getDouble("long"), 0);
	}

	@Test
	public void callsKeepOneListenerReleasedAtDestroy() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 16.05, 108.2));

		callGetGPS("dogetGPS");
		callGetGPS("dogetGPS");
		// Repeated calls must reuse the listener rather than register a new one, and destroying
		// the activity must remove it.
		assertEquals(1, locations.getLocationUpdateListeners().size());
		controller.destroy();
		assertEquals(0, locations.getLocationUpdateListeners().size());
	}

}
