/*
 * Runs the Update menu item against the stub server, whose updates folder holds
 * algomaps/version.txt and algomaps.apk. Three cases follow in order: an unreachable proxy ends in
 * an error toast, an equal version reports that the installed one is newest, and a higher version
 * asks, downloads the apk and starts an install intent.
 */
package com.cyratia.algomaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SoftwareUpdateTest extends AppTest {

	static void update(AlgoMapsActivity a) throws Exception {
		// Clearing the recorded dialogs lets waitFor see only the dialog this update shows.
		ShadowAlertDialog.reset();
		a.button_title.performClick();
		menu("Update");
	}

	@Test
	public void update() throws Exception {
		File dir = new File(updates, "algomaps");
		dir.mkdirs();
		Files.write(new File(dir, "algomaps.apk").toPath(), "APK".getBytes());
		AlgoMapsActivity a = launch();

		// no server
		String port = System.getProperty("http.proxyPort");
		// Pointing the proxy at port 1, where nothing answers, makes the check fail; the real port
		// is restored for the later cases.
		System.setProperty("http.proxyPort", "1");
		update(a);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Update Error: "));
		System.setProperty("http.proxyPort", port);

		// 1.00 equals the installed version from the launch toast, so no update is offered.
		Files.write(new File(dir, "version.txt").toPath(), "1.00\n".getBytes());
		update(a);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNotNull(inDialog("The installed version is the newest."));

		Files.write(new File(dir, "version.txt").toPath(), "1.01\n".getBytes());
		update(a);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNotNull(inDialog("New version: 1.01"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		waitFor(() -> Intent.ACTION_VIEW.equals(shadowOf(a).peekNextStartedActivity().getAction()));
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a downloaded file holding the apk's bytes, and the
		// release_notes flag is set for the next start.
		assertEquals("APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		assertTrue(a.getSharedPreferences(AlgoMapsActivity.PREFS_NAME, 0).getBoolean("release_notes", false));
	}
}
