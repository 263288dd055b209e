/*
 * Robolectric tests of the main map activity. Each test launches it, mostly through AppTest's
 * helpers with the stub server as HTTP proxy, and drives it through buttons, popup menus, dialogs,
 * sensor events, location fixes and synthetic touches. The tests then check widgets, shared
 * preferences, started intents and rendered pixels. Map tiles load on background threads, so pixel
 * checks go through waitFor, and animated zooms and pans need idle with a time step before their
 * results are read.
 */
package com.cyratia.algomaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

public class AlgoMapsActivityTest extends AppTest {

	/**
	 * Renders the decor view into a new ARGB_8888 bitmap of its current size on every call, so a
	 * pixel read reflects the latest draw; the view must already be laid out, since createBitmap
	 * rejects a zero width or height.
	 */
	static Bitmap screenshot(AlgoMapsActivity a) {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	// a pixel of the map view, from its centre
	static int mapPixel(AlgoMapsActivity a, int dx, int dy) {
		// getLocationInWindow gives the map view's top-left in the decor view's coordinates, which
		// are the bitmap's; adding half the view's size plus dx, dy picks, for example with 20,
		// 20, the pixel 20 px right of and 20 px below the map's centre.
		int[] xy = new int[2];
		a.mapView.getLocationInWindow(xy);
		return screenshot(a).getPixel(xy[0] + a.mapView.getWidth() / 2 + dx, xy[1] + a.mapView.getHeight() / 2 + dy);
	}

	static void touch(View v, int action, long time, float... xy) {
		// xy holds one x,y pair per pointer, and pointers get ids 0, 1, … in that order; an odd
		// trailing value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The down time is always 0 and the event time is the given time, so a sequence of calls
		// reads as one gesture with those timings; precision is 1 and every other field is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// the start, with the map from the tile stand-in; also the README's start command, which
	// writes target/screenshot.png
	@Test
	public void start() throws Exception {
		AlgoMapsActivity a = launch();
		assertEquals("OSMap", a.title.getText().toString());
		// The launch toast carries the app name and version 1.00, which SoftwareUpdateTest also
		// treats as the installed version.
		assertEquals("AlgoMaps  1.00", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(a.getFilesDir(), "srtm3").isDirectory());
		assertEquals(100, a.getSharedPreferences(AlgoMapsActivity.PREFS_NAME, 0).getInt("version_code", 0));
		assertEquals("OSM Road", a.getSharedPreferences(AlgoMapsActivity.PREFS_NAME, 0).getString("map_tile_source", ""));
		// Fine location is the first permission the activity asks for at launch.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(a.build_time > 0 && a.svn_revision.matches("\\d+"));
		assertEquals(15, a.mapView.getZoomLevel());
		assertEquals("Zoom 15", a.footer_left.getText().toString());

		// the centre 0/0 is the corner of four tiles; the stand-in colours a tile by z*40, x*70, y*110
		screenshot(a);
		// Until its tile arrives the map shows light grey, so the test waits on one pixel on each
		// side of the centre, which lies on tiles x 16384 and 16383 at zoom 15.
		waitFor(() -> mapPixel(a, 20, 20) != Color.LTGRAY && mapPixel(a, -20, 20) != Color.LTGRAY);
		// Fetched tiles are cached under maps/<source>/<zoom>/<x>/<y>.png in the files dir.
		assertTrue(new File(a.getFilesDir(), "maps/OSM Road/15/16384/16384.png").exists());
		// 16384 is a multiple of 256, so this tile's green and blue are 0, while x 16383 gives
		// green 16383·70 mod 256 = 186.
		assertEquals(Color.rgb(15 * 40, 16384 * 70 % 256, 16384 * 110 % 256), mapPixel(a, 20, 20));
		assertEquals(Color.rgb(15 * 40, 16383 * 70 % 256, 16384 * 110 % 256), mapPixel(a, -20, 20));
		// The path is relative to the working directory, and FileOutputStream does not create the
		// target folder.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			screenshot(a).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void startWithGpsOff() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is switched off before the launch, so the activity sees it disabled
		// from the start.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AlgoMapsActivity a = launch();
		shadowOf(a).getNextStartedActivity();	// the permission request, started last
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(ShadowToast.showedToast("Location disabled"));
	}

	@Test
	public void permissions() {
		AlgoMapsActivity a = launch();
		// No location listener is registered while the permission is not granted.
		assertTrue(shadowOf(a.locationManager).getLocationUpdateListeners().isEmpty());
		String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
		// idle(0) runs the toast and dialog that the result handler posts to the main looper.
		a.onRequestPermissionsResult(1, perms, new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		assertEquals("Permissions denied.", ShadowToast.getTextOfLatestToast());
		assertNotNull(inDialog("This App needs access to your location."));

		// The last known fix is set before the grant, so the grant both registers the activity's
		// listener and centres the map on that fix.
		shadowOf(a.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(46.5, 10.5));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
		a.onRequestPermissionsResult(1, perms, new int[] { PackageManager.PERMISSION_GRANTED });
		idle(0);
		assertEquals("Permissions granted.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(a.locationManager).getLocationUpdateListeners().contains(a.locationListener));
		assertEquals(46.5, a.mapView.getCenter().getLatitude(), 1e-9);
	}

	@Test
	public void zoomButtons() {
		AlgoMapsActivity a = launchGranted();
		// Each click animates one zoom step from the start level 15, hence the 1 s idle: in gives
		// 16, and two outs give 14.
		a.button_zoom_in.performClick();
		idle(1000);
		assertEquals(16, a.mapView.getZoomLevel());
		a.button_zoom_out.performClick();
		a.button_zoom_out.performClick();
		idle(1000);
		assertEquals(14, a.mapView.getZoomLevel());

		// The fix becomes the current position; after the map is moved and turned, zoom-fit
		// recentres on the fix at zoom 15 and resets the rotation to 0.
		shadowOf(a.locationManager).simulateLocation(location(46.5, 10.5));
		idle(0);
		a.mapView.setCenter(location(40, 5));
		a.mapView.setRotation(30);
		a.button_zoom_fit.performClick();
		idle(2000);
		assertEquals(15, a.mapView.getZoomLevel());
		assertEquals(46.5, a.mapView.getCenter().getLatitude(), 1e-9);
		assertEquals(0, a.mapView.getRotation(), 1e-3);
	}

	@Test
	public void mapTypeMenuAndPreferences() {
		// Built through a controller so that destroy can be called; the tile source and the home
		// location must then survive into the next launch through the preferences.
		ActivityController<AlgoMapsActivity> c = Robolectric.buildActivity(AlgoMapsActivity.class).setup();
		AlgoMapsActivity a = c.get();
		a.button_menu.performClick();
		menu("Esri Satellite");
		assertTrue(a.mapView.isSatellite());
		assertEquals("Esri Satellite", a.title.getText().toString());
		a.home_loc = location(46.5, 10.5);
		c.destroy();

		a = launch();
		assertEquals("Esri Satellite", a.map_tile_source);
		assertTrue(a.mapView.isSatellite());
		// The looser tolerance allows for home coordinates being stored as floats, as the home
		// test reads them back with getFloat.
		assertEquals(10.5, a.home_loc.getLongitude(), 1e-5);
	}

	@Test
	public void appInfoAndSettings() {
		AlgoMapsActivity a = launch();
		// The title button opens a popup menu: App Info opens this package's details page, and the
		// Einstellungen item opens the system settings.
		a.button_title.performClick();
		menu("App Info");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:com.cyratia.algomaps", intent.getDataString());
		a.button_title.performClick();
		menu("Einstellungen");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * Builds an Address whose first line is the text GeocoderShadow compares, case-insensitively,
	 * against the search query.
	 */
	static Address address(String line, double lat, double lon) {
		Address addr = new Address(Locale.US);
		addr.setAddressLine(0, line);
		addr.setLatitude(lat);
		addr.setLongitude(lon);
		return addr;
	}

	@Test
	public void search() {
		GeocoderShadow.setFromLocation(Arrays.asList(address("Rome,Italy", 41.9, 12.5),
				address("Stilfser Joch,Stilfs, Italy", 46.53, 10.45)));
		AlgoMapsActivity a = launch();
		a.button_search.performClick();
		// -1 is DialogInterface.BUTTON_POSITIVE; confirming without typing searches the dialog's
		// preset text, which must match the second address, so the map centres at 46.53 with zoom
		// 14 and the overlay's position moves there.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		idle(1000);
		assertEquals(46.53, a.mapView.getCenter().getLatitude(), 1e-9);
		assertEquals(14, a.mapView.getZoomLevel());
		assertEquals(10.45, a.overlay.currentLoc.getLongitude(), 1e-9);

		a.button_search.performClick();
		// A query that matches no address leaves the centre where it was.
		inDialog("Stilfser Joch").setText("Nowhere");
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		idle(1000);
		assertEquals(46.53, a.mapView.getCenter().getLatitude(), 1e-9);
	}

	@Test
	public void home() {
		AlgoMapsActivity a = launch();
		a.button_home.performClick();
		idle(0);
		assertEquals("Home not defined", ShadowToast.getTextOfLatestToast());
		// A long press starts picking a home position, which shows button_line; while picking, the
		// title shows HOME followed by longitude / latitude to six decimals.
		a.button_home.performLongClick();
		assertEquals(View.VISIBLE, a.button_line.getVisibility());
		a.mapView.setCenter(location(46.5, 10.5));
		assertTrue(a.title.getText().toString().startsWith("HOME  10.500000 / 46.500000"));
		// Select confirms the pick, hides button_line and stores the home position in the overlay
		// and in the preferences.
		a.button_select.performClick();
		idle(0);
		assertEquals("Home defined", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.button_line.getVisibility());
		assertEquals(46.5, a.overlay.homeLoc.getLatitude(), 1e-9);
		assertEquals(46.5, a.getSharedPreferences(AlgoMapsActivity.PREFS_NAME, 0).getFloat("home_lat", 0), 1e-5);

		a.mapView.setCenter(location(0, 0));
		// Once home is defined, the home button pans back to it.
		a.button_home.performClick();
		idle(1000);
		assertEquals(46.5, a.mapView.getCenter().getLatitude(), 1e-9);
	}

	@Test
	public void compassMode() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor is added to the shadow sensor manager before the activity is
		// built.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(sensor);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<AlgoMapsActivity> c = Robolectric.buildActivity(AlgoMapsActivity.class).setup();
		AlgoMapsActivity a = c.get();
		a.button_mode.performClick();
		assertTrue(a.overlay.getCompassMode());
		// An orientation event with azimuth 90 in values[0] turns the map to rotation 90.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 90, 0, 0 }).build());
		assertEquals(90, a.mapView.getRotation(), 0);
		a.button_mode.performClick();
		assertFalse(a.overlay.getCompassMode());
		assertFalse(shadowOf(sm).hasListener(a.compass_sensor_listener));

		// compass and GPS stop when the activity ends
		a.button_mode.performClick();
		// Destroying with compass mode on must unregister both the sensor listener and the
		// location listener.
		c.destroy();
		assertFalse(shadowOf(sm).hasListener(a.compass_sensor_listener));
		assertTrue(shadowOf(a.locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsFix() {
		AlgoMapsActivity a = launchGranted();
		Location fix = location(46.5, 10.5);
		fix.setAltitude(548);
		shadowOf(a.locationManager).simulateLocation(fix);
		idle(1000);
		// The fix's altitude of 548 is expected back as 500 on current_loc.
		assertEquals(500, a.current_loc.getAltitude(), 1e-9);
		// The title bar's background colour changes once a fix arrives.
		assertEquals(0xff003d8f, ((ColorDrawable) a.title_bar.getBackground()).getColor());
		assertEquals(46.5, a.mapView.getCenter().getLatitude(), 1e-9);
		assertTrue(a.overlay.pulsating);
		// the marker: orange-red while pulsing off satellite
		assertEquals(Color.rgb(255, 0, 0), mapPixel(a, 0, 0));

		// a later fix (updates come at most once a second) moves only the marker
		idle(1000);
		// The map already follows the first fix, so this second fix at 46.6 only moves the
		// overlay's marker.
		shadowOf(a.locationManager).simulateLocation(location(46.6, 10.5));
		idle(1000);
		assertEquals(46.5, a.mapView.getCenter().getLatitude(), 1e-9);
		assertEquals(46.6, a.overlay.currentLoc.getLatitude(), 1e-9);
	}

	// the overlay: a stored SRTM3 tile at zoom 7 with the layer on, and home
	@Test
	public void overlay() throws Exception {
		AlgoMapsActivity a = launch();
		// With auto download off, only tile files already present in srtm3_folder can affect
		// drawing.
		a.srtm3.set_auto_download(false);
		a.mapView.setCenter(location(46.5, 10.5));
		a.mapView.setZoom(7);
		// At zoom 7 the pixel 15 px below the centre is first read from the plain map; turning the
		// layer on with no tile must leave it unchanged.
		waitFor(() -> mapPixel(a, 0, 15) != Color.LTGRAY);
		int map = mapPixel(a, 0, 15);
		a.overlay.setShowSRTM3(true);
		assertEquals(map, mapPixel(a, 0, 15));
		// A directory with the tile's name is enough to change the pixel; deleting it and the
		// folder restores the plain map.
		new File(a.srtm3_folder, "N46E010.hgt.zip").mkdir();
		a.overlay.invalidate();
		assertNotEquals(map, mapPixel(a, 0, 15));
		new File(a.srtm3_folder, "N46E010.hgt.zip").delete();
		a.srtm3_folder.delete();
		a.overlay.invalidate();
		assertEquals(map, mapPixel(a, 0, 15));

		a.overlay.setHomeLocation(location(46.5, 10.5));
		a.overlay.invalidate();
		// The home marker drawn at the centre leaves the pixel 3 px below it mostly blue.
		int home = mapPixel(a, 0, 3);
		assertTrue(Color.blue(home) > 200 && Color.red(home) < 100);
	}

	@Test
	public void gestures() {
		AlgoMapsActivity a = launchGranted();
		View map = a.mapView;
		// The coordinates are local to the map view, and dispatchTouchEvent expects them so.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		a.current_loc = location(46.5, 10.5);
		// Two taps 150 ms apart form a double tap, which zooms from 15 to 16 around the centre, so
		// latitude stays 0.
		touch(map, MotionEvent.ACTION_DOWN, 0, x, y);
		touch(map, MotionEvent.ACTION_UP, 50, x, y);
		touch(map, MotionEvent.ACTION_DOWN, 150, x, y);
		touch(map, MotionEvent.ACTION_UP, 200, x, y);
		idle(1000);
		assertEquals(16, a.mapView.getZoomLevel());
		assertEquals(0, a.mapView.getCenter().getLatitude(), 1e-3);
		// A later single tap recentres the map on current_loc at latitude 46.5.
		touch(map, MotionEvent.ACTION_DOWN, 1000, x, y);
		touch(map, MotionEvent.ACTION_UP, 1050, x, y);
		idle(1000);
		assertEquals(46.5, a.mapView.getCenter().getLatitude(), 1e-9);


		// one finger drags the map: 100 px to the right moves the centre west
		double lon = a.mapView.getCenter().getLongitude();
		touch(map, MotionEvent.ACTION_DOWN, 0, x, y);
		touch(map, MotionEvent.ACTION_MOVE, 10, x + 100, y);
		touch(map, MotionEvent.ACTION_UP, 20, x + 100, y);
		// At zoom 16 the world is 256·2^16 = 16777216 px wide, so 100 px equals 100·360/16777216 ≈
		// 0.00215 degrees of longitude.
		assertEquals(lon - 100 * 360 / (256.0 * (1 << 16)), a.mapView.getCenter().getLongitude(), 1e-9);

		// two fingers spread to twice their distance: zoom + log2(2) + 0.6
		touch(map, MotionEvent.ACTION_DOWN, 0, x - 50, y);
		// Shifting 1 into the pointer index bits marks the second pointer, index 1, as the one
		// going down; a later pointer-up uses the same encoding.
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, x - 50, y, x + 50, y);
		touch(map, MotionEvent.ACTION_MOVE, 20, x - 100, y, x + 100, y);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, x - 100, y, x + 100, y);
		touch(map, MotionEvent.ACTION_UP, 40, x - 100, y);
		idle(1000);
		// Spreading from 100 px to 200 px apart gives 16 + 1 + 0.6 = 17.6, which getZoomLevel
		// reports as 17.
		assertEquals(17, a.mapView.getZoomLevel());

		// a long press shows the SRTM3 layer at the current position, zoom 7
		touch(map, MotionEvent.ACTION_DOWN, 0, x, y);
		// Holding the press for 1 s of looper time fires the long press before the finger lifts.
		idle(1000);
		touch(map, MotionEvent.ACTION_UP, 1000, x, y);
		assertTrue(a.overlay.getShowSRTM3());
		assertEquals(7, a.mapView.getZoomLevel());
	}
}
