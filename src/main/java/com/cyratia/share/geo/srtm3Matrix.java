/*
 * Looks up ground height from SRTM3 tiles held in memory by tile name. getAltitude names the tile
 * for a point. getTile takes that tile from the map, else from its zip in folder, else, when
 * auto_download is on, starts one background download per tile name. The download thread saves to
 * a .tmp file, checks that it parses, renames it into place and posts the tile to the main looper,
 * where it enters the map and onTileDownload is called. show_error and onTileDownload do nothing
 * unless overridden.
 */
package com.cyratia.share.geo;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * SRTM3 elevations: 1x1 degree tiles named by their south-west corner (N47E011), stored as
 * <folder>/<name>.hgt.zip holding <name>.hgt, 1201 x 1201 big-endian 16-bit heights, row 0 the
 * north edge, column 0 the west edge, 3 arc seconds apart.
 */
public class srtm3Matrix {
	static final int SIZE = 1201;
	/**
	 * The SRTM marker for a missing sample.
	 */
	static final short VOID = -32768;

	File folder;
	String url;
	boolean auto_download = false;
	HashMap<String, short[]> tiles = new HashMap<String, short[]>();
	HashSet<String> pending = new HashSet<String>();
	Handler handler = new Handler(Looper.getMainLooper());

	public srtm3Matrix(File folder, Location home, String url) {
		this.folder = folder;
		this.url = url;
		// auto_download is still false here, so the home tile is loaded only when its file already
		// exists.
		if (home != null)
			getTile(tileName(home.getLongitude(), home.getLatitude()));
	}

	protected void show_error(String msg) {
	}

	protected void onTileDownload(File file) {
	}

	public void set_auto_download(boolean auto_download) {
		this.auto_download = auto_download;
	}

	static String tileName(double x, double y) {
		int lat = (int) Math.floor(y);
		int lon = (int) Math.floor(x);
		// Uses the floored corner: longitude -0.5, latitude 47.2 gives N47W001.
		return String.format(Locale.US, "%s%02d%s%03d", lat < 0 ? "S" : "N", Math.abs(lat), lon < 0 ? "W" : "E", Math.abs(lon));
	}

	// the height in metres of the nearest sample at longitude x, latitude y; -9999: no data
	public double getAltitude(double x, double y) {
		short[] tile = getTile(tileName(x, y));
		if (tile == null)
			return -9999;
		// Rows count south from the tile's north edge: latitude 47.25 in tile N47 gives row
		// round(0.75 * 1200) = 900, and longitude 11.5 gives column 600. A latitude of exactly
		// 48.0 belongs to tile N48 and gives row 1200, its south edge.
		int row = (int) Math.round((Math.floor(y) + 1 - y) * (SIZE - 1));
		int col = (int) Math.round((x - Math.floor(x)) * (SIZE - 1));
		short h = tile[row * SIZE + col];
		return h == VOID ? -9999 : h;
	}

	short[] getTile(String name) {
		if (tiles.containsKey(name))
			return tiles.get(name);
		File file = new File(folder, name + ".hgt.zip");
		if (file.exists()) {
			try {
				tiles.put(name, read(file));
			} catch (Exception e) {
				// A tile that fails to read is deleted so that a later call may fetch it anew;
				// this call returns null.
				show_error("SRTM3 " + name + ": " + e);
				file.delete();
			}
			return tiles.get(name);
		}
		if (auto_download && pending.add(name))
			download(name, file);
		return null;
	}

	static short[] read(File file) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
			ZipEntry entry = zip.getNextEntry();
			if (entry == null)
				throw new Exception("empty zip");
			DataInputStream in = new DataInputStream(zip);
			short[] tile = new short[SIZE * SIZE];
			for (int i = 0; i < tile.length; i++)
				tile[i] = in.readShort();
			return tile;
		}
	}

	// fetched once while the session lasts: a tile that failed is not asked for again
	void download(final String name, final File file) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://" + url + "/" + name + ".hgt.zip").openConnection();
					if (c.getResponseCode() != 200)
						throw new Exception("HTTP " + c.getResponseCode());
					File tmp = new File(folder, name + ".tmp");
					try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
						byte[] buf = new byte[65536];
						for (int n; (n = in.read(buf)) > 0; )
							out.write(buf, 0, n);
					}
					// Parsing the temporary file first means only a complete tile is renamed to
					// the .hgt.zip name that getTile reads.
					final short[] tile = read(tmp);
					tmp.renameTo(file);
					handler.post(new Runnable() {
						public void run() {
							tiles.put(name, tile);
							onTileDownload(file);
						}
					});
				} catch (final Exception e) {
					new File(folder, name + ".tmp").delete();
					handler.post(new Runnable() {
						public void run() {
							show_error("SRTM3 " + name + ": " + e.getMessage());
						}
					});
				}
			}
		}.start();
	}
}
