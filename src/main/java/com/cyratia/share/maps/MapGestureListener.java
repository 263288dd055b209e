package com.cyratia.share.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touch events into taps, double taps, long presses and two-finger rotate/zoom steps.
 * Angles are those of the line between the fingers in radians (Math.atan2), distances in pixels.
 */
public class MapGestureListener implements View.OnTouchListener {
	static final int DOUBLE_TAP_MS = 300, LONG_PRESS_MS = 500, SLOP = 20;

	Handler handler = new Handler(Looper.getMainLooper());
	float down_x, down_y;
	long last_tap = 0;
	boolean moved, long_done, rotating;
	double dist_start;

	Runnable long_press = new Runnable() {
		public void run() {
			long_done = true;
			onLongClick((int) down_x, (int) down_y);
		}
	};
	Runnable single_tap = new Runnable() {
		public void run() {
			onSingleClick((int) down_x, (int) down_y);
		}
	};

	public void showToast(String msg) {}
	public void onSingleClick(int x, int y) {}
	public void onDoubleClick(int x, int y) {}
	public void onLongClick(int x, int y) {}
	public void onRotateStart(double phi, double dist) {}
	public void onRotateStep(double phi, double dist) {}
	// zoom: the whole zoom levels the finger distance changed by
	public boolean onRotateFinish(int zoom) { return false; }

	static double angle(MotionEvent e) {
		return Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0));
	}

	static double distance(MotionEvent e) {
		return Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down_x = e.getX();
			down_y = e.getY();
			moved = long_done = false;
			handler.postDelayed(long_press, LONG_PRESS_MS);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (e.getPointerCount() == 2) {
				handler.removeCallbacks(long_press);
				rotating = moved = true;
				dist_start = distance(e);
				onRotateStart(angle(e), dist_start);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (rotating && e.getPointerCount() >= 2) {
				onRotateStep(angle(e), distance(e));
			} else if (Math.hypot(e.getX() - down_x, e.getY() - down_y) > SLOP) {
				moved = true;
				handler.removeCallbacks(long_press);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (rotating && e.getPointerCount() == 2) {
				rotating = false;
				onRotateFinish((int) Math.round(Math.log(distance(e) / dist_start) / Math.log(2)));
			}
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(long_press);
			if (moved || long_done)
				break;
			// a second tap soon after the first is a double tap; a single tap waits for it
			if (e.getEventTime() - last_tap < DOUBLE_TAP_MS) {
				handler.removeCallbacks(single_tap);
				last_tap = 0;
				onDoubleClick((int) down_x, (int) down_y);
			} else {
				last_tap = e.getEventTime();
				handler.postDelayed(single_tap, DOUBLE_TAP_MS);
			}
			break;
		}
		return true;
	}
}
