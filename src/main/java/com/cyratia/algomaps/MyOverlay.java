/*
 * Draws overlays on top of a MyMapView: an optional compass rose, a cross grid at high zoom, a
 * one-degree tile grid at low zoom, a home marker and the current-position dot, which can pulse.
 * The map view calls draw with a canvas. Each helper converts latitude/longitude to screen pixels
 * through map_view.toPixels and uses the shared paint field, so each helper sets the colour, and
 * usually the style, it needs before drawing. setMapView must come before any invalidate or draw,
 * since both use map_view directly. The invalid flag is raised by invalidate and by each pulse
 * step, and cleared at the start of draw.
 */
package com.cyratia.algomaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.util.DisplayMetrics;

import com.cyratia.share.maps.MyMapView;

import java.io.File;

class MyOverlay implements MyMapView.IMapOverlay {
	Context context = null;
	Paint paint = null;
	Path arrow_path = null;
	MyMapView map_view = null;
	
	Location homeLoc = null;		// "Home" location
	Bitmap homeBitmap = null;
	Location currentLoc = null;		// Current location

	float radius = 14;
	/**
	 * Size at which the pulse ring wraps back to zero; the constructor recomputes it from the
	 * density-scaled radius.
	 */
	float anim_radius_max = radius * 2.5f;
	float anim_radius = 0;
	boolean pulsating = false;
	
	/**
	 * Reported through isInvalid; draw clears it and invalidate and the pulse animation set it
	 * again.
	 */
	boolean invalid = false;

	boolean locked = false;
	public void lock() {locked = true;}
	public void unlock() {locked = false;}
	
	boolean compass_mode = false;
	boolean show_srtm3 = false;
	File srtm3_folder = null;
	
	MyOverlay (Context context) {
		this.context = context;
		
		// Prepare the paint object
		paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setColor(0xFFFF0000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(1);
		
		// Define the position arrow
		float sw = DipToPixels(4);
		// Arrow pointing along +x: the tip is 2*sw ahead of the origin and the notched tail is sw
		// behind it. It is built at the origin so drawArrowShape can translate and rotate it into
		// place.
		arrow_path = new Path();
		arrow_path.moveTo(-sw, 0);
		arrow_path.lineTo(-2*sw, 2*sw);
		arrow_path.lineTo(2*sw, 0);
		arrow_path.lineTo(-2*sw, -2*sw);
		arrow_path.close();
		
		currentLoc = null;
		// Replaces the field initializer with a density-scaled value, and anim_radius_max follows
		// it.
		radius = DipToPixels(5.5f);
		anim_radius_max = radius * 2.5f;
		anim_radius = 0;
		
		invalid = false;
		locked = false;
		
		compass_mode = false;
	}
	
	int DipToPixels (float dp) {
		final float dpi = context.getResources().getDisplayMetrics().densityDpi;
		// Scales by dpi relative to DENSITY_DEFAULT (160) and rounds. At 320 dpi, 5.5 dp gives
		// 5.5*2+0.5 = 11.5, truncated to 11 pixels.
		return (int) (dp * (dpi / DisplayMetrics.DENSITY_DEFAULT) + 0.5);
	}
	
	public void setHomeLocation (Location homeLoc) {
		this.homeLoc  = homeLoc;
	}
	public void setHomeBitmap (Bitmap homeBitmap) {
		this.homeBitmap  = homeBitmap;
	}
	public void setSRTM3Folder (File srtm3_folder) {
		this.srtm3_folder  = srtm3_folder;
	}
	
	public void setCompassMode (boolean compass_mode) {
		this.compass_mode  = compass_mode;
	}
	public boolean getCompassMode () {
		return compass_mode;
	}
	public void setShowSRTM3 (boolean show_srtm3) {
		this.show_srtm3  = show_srtm3;
	}
	public boolean getShowSRTM3 () {
		return show_srtm3;
	}
	
	public void setCurrentPoint (Location currentLoc, boolean pulsating) {
		// A fix with an unchanged pulsing state is dropped when it lies under 3 metres from the
		// stored one, which avoids redraws for jitter. The first fix is always stored because
		// currentLoc starts null.
		if ((this.currentLoc != null) && (pulsating == this.pulsating)) {
			if (this.currentLoc.distanceTo(currentLoc) < 3.0f) return;
		}
		this.currentLoc = currentLoc;
		this.pulsating = pulsating;
		invalidate();
	}
	
	@Override
	public void invalidate () {
		invalid = true;
		// postInvalidate only queues a redraw, so this may be called off the UI thread.
		map_view.postInvalidate();
	}
	@Override
	public boolean isInvalid () {
		return invalid;
	}
	@Override
	public void setMapView (MyMapView map_view) {
		this.map_view = map_view;
	}
	
	// angular_spacing is given in arc seconds
	public void drawGrid(Canvas canvas, double angular_spacing)
	{
		// Calculate the window coordinates in view space
		double[] lat = new double[2];
		double[] lon = new double[2];
		map_view.windowCoords(lat, lon);
		
		double south = lat[0], north = lat[1], west = lon[0], east = lon[1];
		
		// Enlarge limits
		double lat_span = north - south;
		// Widens the window by its own span on each side, so the area covered is three times the
		// visible width and height.
		double lon_span = east - west;
		south -= lat_span;
		north += lat_span;
		west -= lon_span;
		east += lon_span;
		
		// Number of grid steps per degree
		final double per_degree = 3600.0 / angular_spacing;
		
		// Define dimensions of crosses
		final float scale = map_view.getMapWidth() / 100;
		// The crosses scale with map width: scale is the half-length of each cross arm, and
		// max_diameter feeds the size test below.
		final float max_diameter = 4 * scale;
		
		// Initialize paint
		if (map_view.isSatellite())
			this.paint.setARGB(255, 255, 255, 200);
		else
			this.paint.setARGB(128, 64, 64, 64);
		this.paint.setStrokeWidth((int) (scale / 2.5 + 0.5));

		// Nothing is drawn unless the widened bounds are ordered and their spans, divided by
		// per_degree, stay under the cross-size limits. With the 3 arc-second spacing used by
		// draw, per_degree is 1200.
		if ((north > south) && (east > west) &&
			((north - south) / per_degree < max_diameter) && ((east - west) / per_degree < 2*max_diameter))
		{
			// Snap the limits to the grid and calculate the size of the array
			west  = Math.floor(west  * per_degree + 0.5) / per_degree;
			south = Math.floor(south * per_degree + 0.5) / per_degree;
			
			// Rows and columns of grid points, plus two spare for rounding at the edges. Each
			// point takes eight floats, two line segments forming a cross.
			int h = (int) ((north - south) * per_degree + 2);
			int w = (int) ((east  - west ) * per_degree + 2);
			final int n = h * w * 8;
			float[] lines = new float[n];
		
			Point wp = new Point();
			int index = 0;
			for (double la = south; la <= north; la += 1.0 / per_degree) for (double lo = west; lo <= east; lo += 1.0 / per_degree)
			{
				map_view.toPixels(la, lo, wp);
				lines[index + 0] = wp.x-scale;	lines[index + 1] = wp.y;
				lines[index + 2] = wp.x+scale;	lines[index + 3] = wp.y;
				lines[index + 4] = wp.x;		lines[index + 5] = wp.y-scale;
				lines[index + 6] = wp.x;		lines[index + 7] = wp.y+scale;
				index += 8;
			}
			// Only the first index floats are drawn, so any unused tail of the array is ignored.
			canvas.drawLines(lines, 0, index, this.paint);
		}
	}

	/**
	 * The name is read as a hemisphere letter, two latitude digits, a hemisphere letter and three
	 * longitude digits. For example "S12W045" gives lat -12 and lon -45, and the tile spans
	 * lat..lat+1 and lon..lon+1.
	 */
	void drawTile (Canvas c, String tile_name, boolean show_as_loaded) {
		if (tile_name.equals("")) return;
		
		int lat = Integer.parseInt(tile_name.substring(1,3));
		if (tile_name.substring(0, 1).equals("S")) lat = -lat;
		int lon = Integer.parseInt(tile_name.substring(4, 7));
		if (tile_name.substring(3, 4).equals("W")) lon = -lon;

		Path p = new Path();
		Point wp = new Point();
		
		map_view.toPixels(lat, lon, wp);
		p.moveTo(wp.x, wp.y);
		Point wp1 = new Point();
		map_view.toPixels(lat, lon + 1, wp1);
		p.lineTo(wp1.x, wp1.y);
		// Pixel width of the tile's southern edge, used below to size the label at one fifth of
		// it.
		int w = wp1.x - wp.x;
		map_view.toPixels(lat + 1, lon + 1, wp);
		p.lineTo(wp.x, wp.y);
		map_view.toPixels(lat + 1, lon, wp);
		p.lineTo(wp.x, wp.y);
		p.close();
		
		// Draw the tile
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(100, 150, 150, 150);
		// The loaded colour overrides the grey fill set just above.
		if (show_as_loaded) paint.setARGB(128, 255, 0, 0);
		c.drawPath(p, paint);
		
		// Draw the tile frame
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF0000FF);
		c.drawPath(p, paint);
		
		// Show the tile label
		map_view.toPixels(lat + 0.5, lon + 0.5, wp);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(w / 5);
		paint.setColor(Color.rgb(255, 255, 128));
		c.drawText(tile_name, wp.x, wp.y, paint);
	}
	
	void drawArrowShape (Canvas c, float x1, float y1, float x2, float y2, float margin) {
		// Canvas.rotate takes degrees, so the atan2 result is converted from radians.
		float angle = (float) (Math.atan2(y2-y1, x2-x1) * 180 / Math.PI);
		final double l = Math.hypot(x2-x1, y2-y1);
		final double lm = l - margin;
		paint.setStyle(Paint.Style.FILL);
		// Save and restore keep the translation and rotation from leaking into later drawing.
		c.save();
		// Moves to a point margin pixels short of (x2,y2) along the line; with margin 0 the
		// arrow's origin sits exactly on the end point.
		c.translate(
				x1 + (float) (lm * (x2-x1) / l),
				y1 + (float) (lm * (y2-y1) / l));
		c.rotate(angle);
		c.drawPath(arrow_path, paint);
		c.restore();
	}

	void draw_compass(Canvas c) {
		int bw = map_view.getMapWidth();
		int w = map_view.getBufferWidth();
		int h = map_view.getBufferHeight();
		// Centre of the drawing buffer; the radius is 40% of the map width, so the rose keeps its
		// size relative to the map.
		float cx =  w / 2;
		float cy =  h / 2;
		float r = bw * 0.4f;
		
		c.save();
		c.translate(cx, cy);
		
		// Draw background
		if (map_view.isSatellite())
			paint.setARGB(64, 255, 255, 64);				// Background
		else
			paint.setARGB(32, 64, 64, 255);				// Background
		paint.setStyle(Paint.Style.FILL);
		c.drawCircle(0, 0, r, paint);

		// Draw needles
		if (map_view.isSatellite())
			paint.setARGB(255, 255, 255, 255);				// Needle color
		else
			paint.setARGB(128, 0, 0, 0);					// Needle color
		float rn = r * 0.75f;
		paint.setStrokeWidth(5);
		c.drawLine(-rn, 0, rn, 0, paint);
		c.drawLine(0, -rn, 0, rn, paint);
		// Arrowheads at all four needle ends, pointing outward from the centre.
		drawArrowShape(c, 0,  0, -rn,   0, 0);
		drawArrowShape(c, 0,  0,  rn,   0, 0);
		drawArrowShape(c, 0,  0,   0, -rn, 0);
		drawArrowShape(c, 0,  0,   0,  rn, 0);
		
		// Draw outer circle
		if (map_view.isSatellite())
			paint.setARGB(255, 255, 255, 255);				// Circle color
		else
			paint.setARGB(192, 0, 0, 0);					// Circle color
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		c.drawCircle(0, 0, r, paint);
		
		// Draw text
		int text_size = bw / 18;
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(text_size);
		// Label baseline is one text height inside the top of the circle.
		float y = -r + 1.0f * text_size;
		// Rotations accumulate by 90 degrees clockwise, so the four labels land at top, right,
		// bottom and left.
		c.rotate(0);	c.drawText("N", 0, y, paint);
		c.rotate(90);	c.drawText("O", 0, y, paint);
		c.rotate(90);	c.drawText("S", 0, y, paint);
		c.rotate(90);	c.drawText("W", 0, y, paint);
		
		// Undoes the centre translation and the 270 degrees of accumulated rotation.
		c.restore();
	}
		
	public void drawSRTM3(Canvas c) {
		// Calculate the window coordinates in view space
		double[] lat = new double[2];
		double[] lon = new double[2];
		map_view.windowCoords(lat, lon);
		
		// These bounds are widened by one degree on each side.
		int south = (int) Math.floor(lat[0] + 0.5) - 1;
		int north = (int) Math.floor(lat[1] + 0.5) + 1;
		int west = (int) Math.floor(lon[0] + 0.5) - 1;
		int east = (int) Math.floor(lon[1] + 0.5) + 1;

		// Define array for grid lines
		final int n = ((north-south+1) + (east-west+1)) * 8;
		// Sized at eight floats per line although each line uses four; drawLines is given only
		// index.
		float[] lines = new float[n];
		Point wp = new Point();
		int index = 0;
		// One horizontal line per integer latitude from west to east, then one vertical line per
		// integer longitude.
		for (double la = south; la <= north ; la += 1) {
			map_view.toPixels(la, west, wp);
			lines[index + 0] = wp.x; lines[index + 1] = wp.y;
			map_view.toPixels(la, east, wp);
			lines[index + 2] = wp.x; lines[index + 3] = wp.y;
			index += 4;
		}
		for (double lo = west; lo <= east; lo += 1) {
			map_view.toPixels(south, lo, wp);
			lines[index + 0] = wp.x; lines[index + 1] = wp.y;
			map_view.toPixels(north, lo, wp);
			lines[index + 2] = wp.x; lines[index + 3] = wp.y;
			index += 4;
		}
		
		paint.setARGB(192, 32, 32, 32);
		paint.setStrokeWidth(1);
		c.drawLines(lines, 0, index, this.paint);
		
		// Draw loaded tiles
		File[] list = srtm3_folder.listFiles();
		// listFiles returns null when the folder cannot be listed, and the null test turns that
		// into no tiles.
		for (int f = 0; list != null && f < list.length; f++) {
			String path = list[f].getName();
			if (path.endsWith(".hgt.zip")) {
				// Stripping the suffix leaves the bare tile name that drawTile parses.
				drawTile(c, path.replace(".hgt.zip", ""), false);
			}
		}
	}

	void drawPoint(Canvas c, Location loc, int color) {
		Point wp = new Point();
		map_view.toPixels(loc, wp);
		// Fixed 5.5 dp marker, filled with the given colour and outlined in black.
		int r = DipToPixels(5.5f);
		paint.setStrokeWidth(2);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		c.drawCircle(wp.x, wp.y, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
		c.drawCircle(wp.x, wp.y, r, paint);
	}
	
	void drawLocation(Canvas c, Location loc) {
		Point wp = new Point();
		map_view.toPixels(loc, wp);

		// The ring fades as it grows. At 160 dpi radius is 6 and the max is 15, so alpha runs from
		// 4*15+25 = 85 at radius 0 down to 25 at the max.
		int alpha = (int) (4 * (anim_radius_max - anim_radius)) + 25;
		int yellow = 0;
		// Red and green at full strength make yellow on satellite imagery; otherwise the dot is
		// red.
		if (map_view.isSatellite()) yellow = 255;

		paint.setStrokeWidth(2);
		if (pulsating && !compass_mode) {
			paint.setStyle(Paint.Style.FILL);
			paint.setARGB(alpha, 255, yellow, 0);
			c.drawCircle(wp.x, wp.y, anim_radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF000000);
			c.drawCircle(wp.x, wp.y, anim_radius, paint);
		}
		paint.setARGB(255, 255, yellow, 0);
		paint.setStyle(Paint.Style.FILL);
		c.drawCircle(wp.x, wp.y, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
		c.drawCircle(wp.x, wp.y, radius, paint);
		
		// Calculate new pulsating radius
		if (pulsating && !compass_mode) {
			// Grows by 1.5 dp a frame (2 px at 160 dpi) and wraps to 0 once it passes the max.
			anim_radius += DipToPixels(1.5f);
			if (anim_radius > anim_radius_max) {
				anim_radius = 0;
			}
			// Initiate another sequence
			invalid = true;
			map_view.postInvalidateDelayed(100);
		}
	}

	public void drawBitmap(Canvas c, int x, int y, Bitmap bmp, boolean daynight) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		
		float saturate = 0;
	    float alpha = 0.75f;

	    // Off satellite, saturate 0 zeroes red and green, leaving only blue at 75% opacity. On
	    // satellite, red and green are boosted 2.5 times at full opacity; blue is never scaled.
	    if (map_view.isSatellite()) {
	    	saturate = 2.5f;
	    	alpha = 1;
	    }
	    ColorMatrix cm = new ColorMatrix(new float[]
			{
	    		saturate,	0,			0,			0,		0,
	    		0,			saturate,	0, 			0,		0,
	    		0,			0,			1,		 	0,		0,
	    		0,			0,			0, 			alpha,	0,
			});
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		Paint p = new Paint();
		p.setColorFilter(f);
		
		// The colour filter applies only when daynight is set. Either way the bitmap is centred on
		// (x,y).
		if (daynight) {
			c.drawBitmap(bmp, x - w/2, y - h/2, p);
		} else {
			c.drawBitmap(bmp, x - w/2, y - h/2, null);
		}
	}
		
	@Override
	public void draw(Canvas c) 
	{
		if (c == null) return;
		// Cleared before drawing, so a pulse step inside drawLocation can set it again for the
		// next frame.
		invalid = false;
		
		// Drawing order is compass, grid, tile grid, home marker, then current position, so later
		// items sit on top.
		if (compass_mode) draw_compass(c);
		
		// Draw grid
		if (map_view.getZoomLevel() >= 16) drawGrid(c, 3.0);
		
		// Draw SRTM3 elevation tile grid
		if (show_srtm3 && map_view.getZoomLevel() <= 7)drawSRTM3(c);
		
		// Draw home point
		if (homeLoc != null) {
			// A bitmap marker is centred on the home pixel; without one a plain dot is drawn
			// instead.
			if (homeBitmap != null) {
				Point wp = new Point();
				map_view.toPixels(homeLoc, wp);
				drawBitmap(c, wp.x, wp.y, homeBitmap, true);
			} else {
				drawPoint(c, homeLoc, 0x807080FF);
			}
		}
		
		if (currentLoc != null) {
			drawLocation(c, currentLoc);
		}
	}
}
