/*
 * Draws a pannable, zoomable and rotatable map from web tiles. The position is held as the centre
 * latitude and longitude, an integer zoom level, a heading, and a fractional zoom_factor used only
 * for the pinch preview and zoom animation. Any change marks the buffer dirty and calls
 * invalidate. onDraw re-renders the buffer only when it is dirty or the overlay reports itself
 * invalid, drawing the visible tiles and then the overlay. Missing tiles are fetched on background
 * threads whose results are posted to the main looper, marking the view dirty so the next draw
 * picks up the saved file. Owners receive touches, texts and toasts through the empty hook
 * methods.
 */
package com.cyratia.share.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A slippy map: 256 px Web Mercator tiles of the chosen source, read from
 * <maps_folder>/<source>/<z>/<x>/<y>.png or fetched over HTTP and saved there. Map and overlay
 * are drawn into a square buffer as large as the view's diagonal, which onDraw draws turned by
 * -getRotation() (the heading) and scaled by the pinch factor about the view's centre.
 */
public class MyMapView extends View {

	public interface IMapOverlay {
		void invalidate();
		boolean isInvalid();
		void setMapView(MyMapView map_view);
		void draw(Canvas c);
	}

	public static String[] tileSourceNames = { "OSM Road", "Esri Satellite" };
	/**
	 * The {z}, {x} and {y} placeholders are replaced in tile; the two sources order x and y
	 * differently in the path.
	 */
	static String[] tileUrls = { "http://tile.openstreetmap.org/{z}/{x}/{y}.png",
			"http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}" };
	static String[] attributions = { "\u00a9 OpenStreetMap contributors", "\u00a9 Esri, Maxar, Earthstar Geographics" };
	/**
	 * The highest zoom level for each source, indexed like tileSourceNames.
	 */
	static int[] maxZooms = { 19, 18 };
	static final int MIN_ZOOM = 1, ANIM_STEPS = 10, ANIM_STEP_MS = 30;

	File maps_folder;
	int source;
	String user_agent = "";
	double center_lat = 0, center_lon = 0;
	int zoom = 15;
	float rotation = 0, zoom_factor = 1;
	int buffer_size = 0;
	Bitmap buffer;
	Canvas buffer_canvas;
	/**
	 * Set by any change that needs render to redraw the buffer; render clears it.
	 */
	boolean dirty = true;
	IMapOverlay overlay;
	String label = "";
	HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	HashSet<String> pending = new HashSet<String>();
	/**
	 * Cleared again by the next successful fetch.
	 */
	boolean fetch_failed = false;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable anim_step, anim_finish;
	long anim_finish_delay;
	float last_x, last_y;

	public MyMapView(Context context, String source_name, File maps_folder) {
		super(context);
		this.maps_folder = maps_folder;
		// An unknown name gives index -1, so max falls back to the first source.
		source = Math.max(0, Arrays.asList(tileSourceNames).indexOf(source_name));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	// hooks for the owner
	public boolean touchEventHandler(MotionEvent motionEvent) { return false; }
	public void showToast(String msg) {}
	public void setTitle(String msg) {}
	// x: longitude, y: latitude of the centre; the text returned is drawn there
	public String centerLabel(double x, double y) { return ""; }
	public void setText1(String txt, int clr) {}
	public void setText2(String txt, int clr) {}

	public void setUserAgent(String user_agent) {
		this.user_agent = user_agent;
	}

	public void setOverlay(IMapOverlay overlay) {
		this.overlay = overlay;
		overlay.setMapView(this);
	}

	public void setTileSource(String name) {
		source = Math.max(0, Arrays.asList(tileSourceNames).indexOf(name));
		setTitle(tileSourceNames[source]);
		// Calling setZoom clamps the current level to the new source's maximum, e.g. 19 becomes 18
		// for the satellite source, and refreshes the attribution text.
		setZoom(zoom);
	}

	public boolean isSatellite() {
		return !tileSourceNames[source].startsWith("OSM");
	}

	// Web Mercator: world pixels at the current zoom level, and back

	double world() {
		// At zoom 15 the world is 256 * 32768 = 8,388,608 pixels across.
		return 256.0 * (1 << zoom);
	}

	double wx(double lon) {
		return (lon + 180) / 360 * world();
	}

	double wy(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		// The equator maps to half the world height; latitudes grow without bound toward the
		// poles, and ±90 degrees give infinite values.
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world();
	}

	Location location(double x, double y) {
		Location loc = new Location("map");
		loc.setLongitude(x / world() * 360 - 180);
		// Inverse of wx and wy: y = world / 2 gives latitude 0.
		loc.setLatitude(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world())))));
		return loc;
	}

	// buffer pixels

	public void toPixels(double lat, double lon, Point p) {
		// Buffer coordinates put the map centre at buffer_size / 2 in both axes; in a 2203 px
		// buffer the centre itself maps to (1102, 1102).
		p.set((int) Math.round(wx(lon) - wx(center_lon) + buffer_size / 2.0), (int) Math.round(wy(lat) - wy(center_lat) + buffer_size / 2.0));
	}

	public void toPixels(Location loc, Point p) {
		toPixels(loc.getLatitude(), loc.getLongitude(), p);
	}

	// south/north and west/east of the buffer
	public void windowCoords(double[] lat, double[] lon) {
		// World y grows southward, so the south-west corner adds half the buffer to y while
		// subtracting it from x.
		Location sw = location(wx(center_lon) - buffer_size / 2.0, wy(center_lat) + buffer_size / 2.0);
		Location ne = location(wx(center_lon) + buffer_size / 2.0, wy(center_lat) - buffer_size / 2.0);
		lat[0] = sw.getLatitude();
		lat[1] = ne.getLatitude();
		lon[0] = sw.getLongitude();
		lon[1] = ne.getLongitude();
	}

	// a view pixel, with turn and pinch undone, to its location
	public Location fromPixels(int x, int y) {
		// Offsets are measured from the view centre, where onDraw places the buffer centre, and
		// divided by the pinch factor; rotating them by the heading undoes the -rotation turn that
		// onDraw applies.
		double dx = (x - getWidth() / 2.0) / zoom_factor, dy = (y - getHeight() / 2.0) / zoom_factor;
		double r = Math.toRadians(rotation);
		return location(wx(center_lon) + dx * Math.cos(r) - dy * Math.sin(r), wy(center_lat) + dx * Math.sin(r) + dy * Math.cos(r));
	}

	public int getBufferWidth() { return buffer_size; }
	public int getBufferHeight() { return buffer_size; }
	public int getMapWidth() { return getWidth(); }

	// centre, zoom, rotation

	public void setCenter(Location loc) {
		center_lat = loc.getLatitude();
		center_lon = loc.getLongitude();
		moved();
	}

	public Location getCenter() {
		Location loc = new Location("map");
		loc.setLatitude(center_lat);
		loc.setLongitude(center_lon);
		return loc;
	}

	void moved() {
		dirty = true;
		// During an animation the label is not recomputed; the final step clears anim_step before
		// calling moved, so the label is recomputed once at the end.
		if (anim_step == null)
			label = centerLabel(center_lon, center_lat);
		invalidate();
	}

	// the zoom level within the source's range
	int inRange(int zoom) {
		// For example, 20 becomes 18 with the satellite source, and 0 becomes 1.
		return Math.max(MIN_ZOOM, Math.min(maxZooms[source], zoom));
	}

	public void setZoom(int zoom) {
		this.zoom = inRange(zoom);
		// A new integer level replaces any pinch or animation scaling, so the factor returns to 1.
		zoom_factor = 1;
		dirty = true;
		setText1("Zoom " + this.zoom, Color.DKGRAY);
		setText2(attributions[source], Color.DKGRAY);
		invalidate();
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void zoomIn() {
		setZoom(zoom + 1);
	}

	public void zoomOut() {
		setZoom(zoom - 1);
	}

	// pinch preview
	public void setZoomFactor(float factor) {
		zoom_factor = factor;
		invalidate();
	}

	@Override
	public void setRotation(float rotation) {
		this.rotation = rotation;
		invalidate();
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	// animations

	public void animToZoomLevel(int zoom) {
		animateTo(getCenter(), zoom);
	}

	public void setRotationAnim(float rotation) {
		animateTo(getCenter(), -1, rotation);
	}

	// zoom -1 keeps the zoom level
	public void animateTo(Location loc, int zoom) {
		animateTo(loc, zoom, rotation);
	}

	// runs r once, delay_ms after the next animation ends
	public void setAnimFinish(Runnable r, long delay_ms) {
		// Stays set across anim_reset and is cleared only when an animation completes.
		anim_finish = r;
		anim_finish_delay = delay_ms;
	}

	public void anim_reset() {
		// Stops a running animation where it stands and redraws at the current zoom level with the
		// pinch factor reset.
		handler.removeCallbacks(anim_step);
		anim_step = null;
		setZoomFactor(1);
		moved();
	}

	// moves, zooms (scaling the buffer until the last step) and turns the shorter way in steps
	public void animateTo(Location loc, int zoom, float rotation) {
		handler.removeCallbacks(anim_step);
		final double lat0 = center_lat, lon0 = center_lon, lat1 = loc.getLatitude(), lon1 = loc.getLongitude();
		final int z1 = zoom < 0 ? this.zoom : inRange(zoom);
		// The target scale relative to the current level: from zoom 15 to 17, f1 = 4, so the
		// buffer grows from f0 to four times its size over the steps before setZoom(17) re-renders
		// at scale 1.
		final float f0 = zoom_factor, f1 = (float) Math.pow(2, z1 - this.zoom);
		// Turns the shorter way: from 10 to 350 degrees, dr = (340 + 540) % 360 - 180 = -20.
		final float r0 = this.rotation, dr = ((rotation - r0) % 360 + 540) % 360 - 180;
		anim_step = new Runnable() {
			int i = 0;
			public void run() {
				// Step i sets the fraction i / 10. The first step runs at once through post, and
				// the last, after nine further 30 ms delays, lands exactly on the target.
				float t = (float) ++i / ANIM_STEPS;
				center_lat = lat0 + (lat1 - lat0) * t;
				center_lon = lon0 + (lon1 - lon0) * t;
				zoom_factor = f0 + (f1 - f0) * t;
				MyMapView.this.rotation = r0 + dr * t;
				if (i < ANIM_STEPS) {
					handler.postDelayed(this, ANIM_STEP_MS);
				} else {
					anim_step = null;
					setZoom(z1);
					if (anim_finish != null)
						handler.postDelayed(anim_finish, anim_finish_delay);
					anim_finish = null;
				}
				moved();
			}
		};
		handler.post(anim_step);
	}

	// touch: every event goes to touchEventHandler; one finger pans

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		touchEventHandler(e);
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1) {
			// Screen movement is divided by the pinch factor and rotated by the heading into world
			// pixels, then subtracted so the map follows the finger.
			double dx = (e.getX() - last_x) / zoom_factor, dy = (e.getY() - last_y) / zoom_factor;
			double r = Math.toRadians(rotation);
			Location loc = location(wx(center_lon) - dx * Math.cos(r) + dy * Math.sin(r), wy(center_lat) - dx * Math.sin(r) - dy * Math.cos(r));
			center_lat = loc.getLatitude();
			center_lon = loc.getLongitude();
			moved();
		}
		// Stored for every event, including ACTION_DOWN, so the first move is measured from the
		// touch point.
		last_x = e.getX();
		last_y = e.getY();
		return true;
	}

	// drawing

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The diagonal lets the buffer cover the view at any heading: 1080 x 1920 gives 2203 px,
		// an ARGB_8888 bitmap of about 19.4 MB.
		buffer_size = (int) Math.ceil(Math.hypot(w, h));
		buffer = Bitmap.createBitmap(buffer_size, buffer_size, Bitmap.Config.ARGB_8888);
		buffer_canvas = new Canvas(buffer);
		dirty = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (buffer == null)
			return;
		if (dirty || (overlay != null && overlay.isInvalid()))
			render();
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		canvas.save();
		// Turn and scale apply to the buffer only; the label is drawn after restore, upright and
		// one text height above the centre.
		canvas.rotate(-rotation, cx, cy);
		canvas.scale(zoom_factor, zoom_factor, cx, cy);
		canvas.drawBitmap(buffer, cx - buffer_size / 2f, cy - buffer_size / 2f, paint);
		canvas.restore();
		canvas.drawText(label, cx, cy - paint.getTextSize(), paint);
	}

	void render() {
		dirty = false;
		buffer_canvas.drawColor(Color.LTGRAY);
		int n = 1 << zoom;
		double x0 = wx(center_lon) - buffer_size / 2.0, y0 = wy(center_lat) - buffer_size / 2.0;
		// Covers every 256 px tile that overlaps the buffer; rows above or below the world stay
		// light grey.
		for (int ty = (int) Math.floor(y0 / 256); ty <= (int) Math.floor((y0 + buffer_size) / 256); ty++)
			for (int tx = (int) Math.floor(x0 / 256); tx <= (int) Math.floor((x0 + buffer_size) / 256); tx++) {
				// Columns wrap around the antimeridian: tx = -1 with n = 4 loads column 3 and
				// draws it at its unwrapped position, left of column 0.
				Bitmap b = ty < 0 || ty >= n ? null : tile(((tx % n) + n) % n, ty);
				if (b != null)
					buffer_canvas.drawBitmap(b, (float) (tx * 256 - x0), (float) (ty * 256 - y0), null);
			}
		if (overlay != null)
			overlay.draw(buffer_canvas);
	}

	// from memory, else from the folder, else fetched (not while an animation runs)
	Bitmap tile(int x, int y) {
		File file = new File(maps_folder, tileSourceNames[source] + "/" + zoom + "/" + x + "/" + y + ".png");
		String key = file.getPath();
		Bitmap b = cache.get(key);
		if (b == null && file.exists()) {
			// The memory cache is emptied whole once it holds more than 100 bitmaps.
			if (cache.size() > 100)
				cache.clear();
			b = BitmapFactory.decodeFile(key);
			cache.put(key, b);
		} else if (b == null && anim_step == null && pending.add(key)) {
			fetch(tileUrls[source].replace("{z}", "" + zoom).replace("{x}", "" + x).replace("{y}", "" + y), file);
		}
		return b;
	}

	void fetch(final String url, final File file) {
		new Thread() {
			public void run() {
				String error = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setRequestProperty("User-Agent", user_agent);
					if (c.getResponseCode() != 200)
						throw new Exception(url + ": HTTP " + c.getResponseCode());
					// Creates the <source>/<z>/<x> folders on first use.
					file.getParentFile().mkdirs();
					File tmp = new File(file.getPath() + ".tmp");
					try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
						byte[] buf = new byte[16384];
						for (int n; (n = in.read(buf)) > 0; )
							out.write(buf, 0, n);
					}
					// Writing to .tmp and then renaming means tile never decodes a partly written
					// PNG under the final name, since it reads any file that exists.
					tmp.renameTo(file);
				} catch (Exception e) {
					error = "Map tiles: " + e.getMessage();
				}
				final String msg = error;
				handler.post(new Runnable() {
					public void run() {
						pending.remove(file.getPath());
						// one toast for a run of failed fetches
						if (msg != null && !fetch_failed)
							showToast(msg);
						fetch_failed = msg != null;
						// Only a success marks the buffer dirty, so render runs again and tile
						// finds the new file; after a failure, invalidate only redraws the
						// existing buffer.
						dirty |= msg == null;
						invalidate();
					}
				});
			}
		}.start();
	}
}
