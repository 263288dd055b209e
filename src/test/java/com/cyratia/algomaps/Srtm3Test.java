/*
 * Tests SRTM3 heights, first through the activity, which fetches the centre's tile and clears the
 * folder from the title menu. It then tests srtm3Matrix directly at tile corners on both sides of
 * the equator and the zero meridian, on a void sample, and on a failed fetch. Tile files are named
 * by their south-west corner, so latitude -0.0001, longitude -0.0001 falls in S01W001.
 */
package com.cyratia.algomaps;

import static org.junit.Assert.*;

import com.cyratia.share.geo.srtm3Matrix;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Heights from stubs/server.py: lat + lon + row + column of the tile's south-west corner.
public class Srtm3Test extends AppTest {

	@Test
	public void centreLabelAndClear() throws Exception {
		AlgoMapsActivity a = launch();
		a.mapView.setCenter(location(46.5, 10.25));
		assertEquals("10.250000 / 46.500000", a.title.getText().toString());
		File tile = new File(a.srtm3_folder, "N46E010.hgt.zip");
		waitFor(() -> tile.exists());
		idle(0);
		// row 600, column 300
		assertEquals("956 m", a.mapView.centerLabel(10.25, 46.5));

		a.button_title.performClick();
		menu("Clear SRTM3");
		assertTrue(a.srtm3_folder.isDirectory());
		// Clearing empties the folder but keeps it.
		assertEquals(0, a.srtm3_folder.list().length);
	}

	@Test
	public void tilesRowsAndErrors() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		List<String> errors = new ArrayList<String>();
		srtm3Matrix m = new srtm3Matrix(dir, null, "data.example/local/data/SRTM3/all") {
			protected void show_error(String msg) {
				errors.add(msg);
			}
		};
		// With no tile file and auto download off, the lookup gives -9999.
		assertEquals(-9999, m.getAltitude(10.5, 46.5), 0);
		m.set_auto_download(true);
		m.getAltitude(-0.0001, -0.0001);
		m.getAltitude(11.9999, 47.9999);
		waitFor(() -> new File(dir, "S01W001.hgt.zip").exists() && new File(dir, "N47E011.hgt.zip").exists());
		// S01W001 at its north-east corner: row 0, column 1200
		assertEquals(-1 - 1 + 0 + 1200, m.getAltitude(-0.0001, -0.0001), 0);
		assertEquals(47 + 11 + 0 + 1200, m.getAltitude(11.9999, 47.9999), 0);
		// Near N47E011's south-west corner, row 1200, column 0: 47 + 11 + 1200 = 1258.
		assertEquals(47 + 11 + 1200 + 0, m.getAltitude(11.0001, 47.0001), 0);

		// a void sample has no height
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "N10E010.hgt.zip")))) {
			zip.putNextEntry(new ZipEntry("N10E010.hgt"));
			// 1201 × 1201 big-endian 16-bit samples; a high byte of 0x80 and a low byte of 0 make
			// -32768, the SRTM void value.
			byte[] data = new byte[2 * 1201 * 1201];
			for (int i = 0; i < data.length; i += 2)
				data[i] = (byte) 0x80;
			zip.write(data);
		}
		assertEquals(-9999, m.getAltitude(10.5, 10.5), 0);

		// a failed fetch names the tile
		srtm3Matrix missing = new srtm3Matrix(dir, null, "data.example/none") {
			protected void show_error(String msg) {
				errors.add(msg);
			}
		};
		missing.set_auto_download(true);
		missing.getAltitude(5.5, 5.5);
		waitFor(() -> !errors.isEmpty());
		assertTrue(errors.get(0).contains("N05E005"));
	}
}
