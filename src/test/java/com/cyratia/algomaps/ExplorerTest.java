/*
 * Tests the app-folder explorer: the App Folder menu item starts ExplorerActivity with the files
 * dir as its file_path extra, and the test builds that activity from the captured intent. Rows
 * list entries with their byte sizes; clicking a row enters a folder, and the Menu button's Up
 * goes back.
 */
package com.cyratia.algomaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class ExplorerTest extends AppTest {

	@Test
	public void appFolder() throws Exception {
		AlgoMapsActivity a = launch();
		Files.write(new File(a.getFilesDir(), "notes.txt").toPath(), "hello".getBytes());
		new File(a.srtm3_folder, "N46E010.hgt.zip").createNewFile();
		a.button_title.performClick();
		menu("App Folder");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getFilesDir().getPath(), intent.getStringExtra("file_path"));

		View root = Robolectric.buildActivity(AlgoMapsActivity.ExplorerActivity.class, intent).setup().get()
				.getWindow().getDecorView();
		assertNotNull(find(root, "maps"));
		assertNotNull(find(root, "notes.txt  (5 bytes)"));
		((View) find(root, "srtm3").getParent()).performClick();
		assertNotNull(find(root, "N46E010.hgt.zip  (0 bytes)"));
		assertNull(find(root, "notes.txt"));

		ArrayList<View> menu_button = new ArrayList<View>();
		root.findViewsWithText(menu_button, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// The second Up, from the starting folder, must still show notes.txt.
		for (int i = 0; i < 2; i++) {
			menu_button.get(0).performClick();
			menu("Up");
			assertNotNull(find(root, "notes.txt"));
		}
	}
}
