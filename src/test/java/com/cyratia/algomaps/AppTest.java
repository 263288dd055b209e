/*
 * Base of the activity test classes; it runs them with Robolectric and native graphics. A stub
 * server process is started once per class and given a fresh temp folder that tests fill with
 * update files, and its port is read from its first output line. The static helpers launch the
 * activity, build fixes, find views by text in dialogs and popup menus, and advance the paused
 * main looper by virtual time.
 */
package com.cyratia.algomaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Starts stubs/server.py as the JVM's HTTP proxy for the tests of a class.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	static Process stub;
	static File updates;

	@BeforeClass
	public static void startStub() throws Exception {
		updates = Files.createTempDirectory("updates").toFile();
		// readLine blocks until the server prints its port as the first line of stdout; stderr
		// goes to the test's own output.
		stub = new ProcessBuilder("python3", "stubs/server.py", "0", updates.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	static AlgoMapsActivity launch() {
		return Robolectric.buildActivity(AlgoMapsActivity.class).setup().get();
	}

	// with the location permission granted before the start
	static AlgoMapsActivity launchGranted() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return launch();
	}

	static Location location(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return loc;
	}

	// the first view below v whose text contains text
	static TextView find(View v, String text) {
		// Depth-first, parent before children: the first match wins and null means no match;
		// matching uses contains, so "notes.txt" also finds "notes.txt  (5 bytes)".
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static TextView inDialog(String text) {
		return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
	}

	// clicks an item of the popup menu shown last
	static void menu(String item) {
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item).performClick();
		idle(0);
	}

	static void idle(int ms) {
		// Advances the main looper's virtual clock by ms and runs every task due by then; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// runs the main looper until cond holds, while background fetches go on (10 s at most)
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round sleeps 50 ms of real time for background threads and runs 50 ms of looper
		// time, at most 200 times; if the condition still fails, the final assert fails the test.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(cond.getAsBoolean());
	}
}
