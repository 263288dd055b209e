package com.cyratia.share.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Collects the runtime permissions an activity needs, asks for the missing ones and reports the
 * user's answer.
 */
public class PermissionHandler {
	Activity activity;
	String app_name;
	ArrayList<String> permissions = new ArrayList<String>();

	public PermissionHandler(Activity activity, String app_name) {
		this.activity = activity;
		this.app_name = app_name;
	}

	public void add(String permission) {
		permissions.add(permission);
	}

	// true when all are granted; else asks for the missing ones (answered in
	// onRequestPermissionsResult) and returns false
	public boolean request_permissions() {
		ArrayList<String> missing = new ArrayList<String>();
		for (String p : permissions)
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		if (missing.isEmpty())
			return true;
		activity.requestPermissions(missing.toArray(new String[0]), 1);
		return false;
	}

	// true when all were granted; else shows msg and returns false
	public boolean handle_results(String msg, String[] permissions, int[] results) {
		boolean granted = results.length > 0;
		for (int r : results)
			if (r != PackageManager.PERMISSION_GRANTED)
				granted = false;
		if (!granted)
			new AlertDialog.Builder(activity).setTitle(app_name).setMessage(msg)
					.setPositiveButton("OK", null).show();
		return granted;
	}
}
