package com.cyratia.share.app;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads small text files from the app's assets.
 */
public class Assets {
	Context context;

	public Assets(Context context) {
		this.context = context;
	}

	// the trimmed text of assets/<name>, "" when it is missing
	public String getString(String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
		} catch (Exception e) {
			return "";
		}
	}

	// the number in assets/<name>, or def when it is missing or no number
	public long getLong(String name, long def) {
		try {
			return Long.parseLong(getString(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
