/*
 * Checks a web server for a newer app build and installs it. updateRemoteVersion must run first,
 * off the main thread since it does network I/O, to fill remote_version. update_dialog then
 * compares that with the installed version on the UI thread and, on "Download", starts download on
 * a new thread. download saves the APK into folder, sets the "release_notes" preference and opens
 * the package installer. Every request goes through open, built from host and server_dir;
 * error_handler and write_log receive messages and do nothing unless a subclass overrides them.
 */
package com.cyratia.share.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

/**
 * Checks http://<host>/<server_dir>/version.txt for a newer version and offers to download
 * <apk_name>.apk from there and hand it to the package installer.
 */
public class SoftwareUpdate {
	Activity activity;
	File folder;
	String server_dir, apk_name;
	/**
	 * remote_version 0 means the version was not read yet or the last read failed; update_dialog
	 * shows nothing then.
	 */
	float version, remote_version = 0;
	String svn_revision = "", build_time = "", host = "", prefs_name = "";

	public SoftwareUpdate(Activity activity, File folder, String server_dir, String apk_name, float version) {
		this.activity = activity;
		this.folder = folder;
		this.server_dir = server_dir;
		this.apk_name = apk_name;
		this.version = version;
	}

	public void set_svn_revision(String svn_revision) { this.svn_revision = svn_revision; }
	public void set_build_time(String build_time) { this.build_time = build_time; }
	public void set_host(String host) { this.host = host; }
	public void set_prefs_name(String prefs_name) { this.prefs_name = prefs_name; }

	public void error_handler(String msg) {
	}

	public void write_log(String msg) {
	}

	// opens http://<host>/<server_dir>/<name>; an answer other than 200 throws
	InputStream open(String name) throws Exception {
		// host is empty until set_host is called, so set it before any request.
		String url = "http://" + host + "/" + server_dir + "/" + name;
		write_log("GET " + url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c.getResponseCode() != 200)
			throw new Exception(url + ": HTTP " + c.getResponseCode());
		return c.getInputStream();
	}

	// reads the newest version from the server (on the caller's thread)
	public void updateRemoteVersion() {
		remote_version = 0;
		try (InputStream in = open("version.txt")) {
			// Only the first whitespace-separated token is parsed, e.g. "1.24" from "1.24 beta"; a
			// non-number throws and leaves remote_version at 0.
			remote_version = Float.parseFloat(new Scanner(in, "UTF-8").next());
			write_log("remote version " + remote_version);
		} catch (Exception e) {
			error_handler(e.getMessage());
		}
	}

	// force: offer the download even when not newer; installed: version code to compare, -1 for the constructor's version
	public void update_dialog(final boolean force, final int installed) {
		if (remote_version == 0)
			return;
		// installed is a version code in hundredths: 124 gives 1.24.
		final float current = installed < 0 ? version : installed * 0.01f;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				MyDialog dialog = new MyDialog(activity, "Software Update");
				TextView tv = dialog.newTextView();
				tv.setTextSize(16);
				dialog.addView(tv);
				dialog.setViewPadding(16, 8, 16, 8);
				String installed_text = String.format(Locale.US, "Installed version: %.2f\nBuild: %s  (revision %s)\n",
						current, build_time, svn_revision);
				// The 0.001 margin keeps float rounding from offering the same version as new: a
				// remote 1.24 against 124 * 0.01f does not count as newer.
				if (force || remote_version > current + 0.001f) {
					tv.setText(String.format(Locale.US, "%sNew version: %.2f", installed_text, remote_version));
					dialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							// The download runs on its own thread because Android forbids network
							// I/O on the UI thread, where this listener is called.
							new Thread() {
								public void run() {
									download();
								}
							}.start();
						}
					});
					dialog.setNegativeButton("Cancel", null);
				} else {
					tv.setText(installed_text + "The installed version is the newest.");
					dialog.setPositiveButton("OK", null);
				}
				dialog.show();
			}
		});
	}

	void download() {
		final File apk = new File(folder, apk_name + ".apk");
		try (InputStream in = open(apk_name + ".apk"); OutputStream out = new FileOutputStream(apk)) {
			byte[] buf = new byte[65536];
			// Copies in 64 KiB blocks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		} catch (Exception e) {
			// On failure any partial file stays in folder and the installer is not started.
			error_handler(e.getMessage());
			return;
		}
		// the next start shows the release notes
		activity.getSharedPreferences(prefs_name, Activity.MODE_PRIVATE).edit().putBoolean("release_notes", true).commit();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			}
		});
	}
}
