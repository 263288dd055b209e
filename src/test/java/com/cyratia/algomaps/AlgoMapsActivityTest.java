package com.cyratia.algomaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class AlgoMapsActivityTest extends AppTest {

	static Bitmap screenshot(AlgoMapsActivity a) {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		return bmp;
	}

	// the start: also the README's start command, which writes target/screenshot.png
	@Test
	public void start() throws Exception {
		AlgoMapsActivity a = launch();
		assertEquals("OSMap", a.title.getText().toString());
		assertTrue(new File(a.getFilesDir(), "srtm3").isDirectory());
		assertEquals(100, a.getSharedPreferences(AlgoMapsActivity.PREFS_NAME, 0).getInt("version_code", 0));
		assertEquals("OSM Road", a.getSharedPreferences(AlgoMapsActivity.PREFS_NAME, 0).getString("map_tile_source", ""));
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		File tile = new File(a.getFilesDir(), "maps/OSM Road/15/16384/16384.png");
		screenshot(a);
		waitFor(() -> tile.exists());
		idle(500);
		Bitmap shot = screenshot(a);
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(a.mapView.getWidth() + "x" + a.mapView.getHeight() + " " + ShadowToast.getTextOfLatestToast());
	}
}
