/*
 * Shows a folder tree that starts at the path in the intent's "file_path" extra, with all views
 * built in code: a blue title row holding the current path and a menu button, above a scrolling
 * list of rows. onCreate builds the views and calls show_folder, and every navigation step goes
 * through show_folder too, which rebuilds the list and records the shown folder in folder.
 * open_menu reads that field to step back up and stops at start_folder, so the view never leaves
 * the starting tree. Subclasses supply the three icons.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.dialog.MyPopupMenu;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the folder named by the intent's "file_path" extra: folders first, then files with their
 * size. A click on a folder lists it; the menu's "Up" goes to the parent, never above the start.
 */
public abstract class FileExplorerActivity extends Activity {
	/**
	 * start_folder is fixed in onCreate; folder always holds the directory currently listed.
	 */
	File start_folder, folder;
	TextView path_view;
	LinearLayout list;

	protected abstract int getMenuImageRes();
	protected abstract int getFolderImageRes();
	protected abstract int getFileImageRes();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start_folder = new File(getIntent().getStringExtra("file_path"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout title_row = new LinearLayout(this);
		title_row.setGravity(Gravity.CENTER_VERTICAL);
		title_row.setBackgroundColor(0xff003d8f);
		path_view = new TextView(this);
		path_view.setTextColor(Color.WHITE);
		// Width 0 with weight 1 and height -2 (wrap content) lets the path text take all the width
		// the menu button leaves.
		title_row.addView(path_view, new LinearLayout.LayoutParams(0, -2, 1));
		final ImageButton button_menu = new ImageButton(this);
		button_menu.setImageResource(getMenuImageRes());
		button_menu.setBackgroundColor(Color.TRANSPARENT);
		button_menu.setContentDescription("Menu");
		button_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open_menu(button_menu);
			}
		});
		title_row.addView(button_menu);
		layout.addView(title_row);
		ScrollView scroll = new ScrollView(this);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		layout.addView(scroll);
		setContentView(layout);

		show_folder(start_folder);
	}

	void open_menu(View v) {
		MyPopupMenu menu = new MyPopupMenu(this) {
			@Override
			public void callMenuAction(View v, int menu_id, int item) {
				// The item and menu ids are ignored because "Up" is the only entry; at the start
				// folder the click does nothing.
				if (!folder.equals(start_folder))
					show_folder(folder.getParentFile());
			}
		};
		menu.setAnchorView(v);
		menu.add("Up", 0, 0);
		menu.show(0, 0);
	}

	void show_folder(File f) {
		folder = f;
		path_view.setText(f.getPath());
		list.removeAllViews();
		// listFiles returns null for an unreadable path or one that is not a directory; the list
		// then stays empty while the path still shows.
		File[] files = f.listFiles();
		if (files == null)
			return;
		// folders first, then by name
		Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareTo(b.getName()));
		for (final File file : files) {
			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView image = new ImageView(this);
			image.setImageResource(file.isDirectory() ? getFolderImageRes() : getFileImageRes());
			row.addView(image);
			TextView name = new TextView(this);
			name.setTextSize(18);
			// The size is File.length() in bytes, e.g. "notes.txt  (2048 bytes)".
			name.setText(file.isDirectory() ? file.getName() : file.getName() + "  (" + file.length() + " bytes)");
			row.addView(name);
			// Only folder rows react to clicks; file rows are for display only.
			if (file.isDirectory())
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						show_folder(file);
					}
				});
			list.addView(row);
		}
	}
}
