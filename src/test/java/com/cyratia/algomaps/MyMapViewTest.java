/*
 * Checks MyMapView's pixel and coordinate conversions under a rotation, and how its zoom is
 * clamped for each tile source.
 */
package com.cyratia.algomaps;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.location.Location;

import com.cyratia.share.maps.MyMapView;

import org.junit.Test;

public class MyMapViewTest extends AppTest {

	@Test
	public void pixelsUnderATurn() {
		MyMapView m = launch().mapView;
		m.setCenter(location(46.5, 10.5));
		m.setRotation(90);
		// turned to heading 90, east is up: 100 px above the view's centre lies east of it
		Location east = m.fromPixels(m.getWidth() / 2, m.getHeight() / 2 - 100);
		assertEquals(46.5, east.getLatitude(), 1e-3);
		// At zoom 15 the world is 256·2^15 = 8388608 px wide, so 100 px is about 0.00429 degrees
		// of longitude.
		assertEquals(10.5 + 100 * 360 / (256.0 * (1 << 15)), east.getLongitude(), 1e-4);
		Point p = new Point();
		m.toPixels(east, p);
		// toPixels answers in the unrotated buffer's coordinates, where east lies 100 px right of
		// the buffer's centre.
		assertEquals(m.getBufferWidth() / 2 + 100, p.x, 1);
		assertEquals(m.getBufferHeight() / 2, p.y, 1);

		double[] lat = new double[2], lon = new double[2];
		m.windowCoords(lat, lon);
		assertTrue(lat[0] < 46.5 && 46.5 < lat[1] && lon[0] < 10.5 && 10.5 < lon[1]);
	}

	@Test
	public void zoomRange() {
		MyMapView m = launch().mapView;
		// The default source caps zoom at 19, the satellite source at 18, also during animation,
		// and the floor is 1.
		m.setZoom(30);
		assertEquals(19, m.getZoomLevel());
		m.setTileSource("Esri Satellite");
		assertEquals(18, m.getZoomLevel());
		m.setZoom(10);
		m.animToZoomLevel(30);
		idle(1000);
		assertEquals(18, m.getZoomLevel());
		m.setZoom(0);
		assertEquals(1, m.getZoomLevel());
	}
}
