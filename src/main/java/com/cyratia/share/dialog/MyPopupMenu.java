/*
 * Builds a popup menu as a white vertical list of TextViews. add appends a row and remembers its
 * name by item number, and show wraps the list in a new focusable PopupWindow below the anchor.
 * Subclasses implement callMenuAction, which a row click calls after dismissing the popup.
 * setAnchorView and the size setters must come before show, and text size and padding must be set
 * before add, because each row reads them when it is created.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup list of named items below an anchor view; a click on an item closes it and calls
 * callMenuAction with the item's number.
 */
public abstract class MyPopupMenu {
	Context context;
	View anchor;
	LinearLayout layout;
	PopupWindow popup;
	/**
	 * Keyed by item number; adding an item number twice keeps both rows, but getName returns the
	 * later name.
	 */
	SparseArray<String> names = new SparseArray<String>();
	int height = 0, width = ViewGroup.LayoutParams.WRAP_CONTENT, padding = 10;
	float text_size = 18, density;

	public MyPopupMenu(Context context) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
	}

	public abstract void callMenuAction(View v, int menu_id, int item);

	public void setAnchorView(View v) {
		anchor = v;
	}

	// 0: fit the items
	public void setHeight(int height) {
		this.height = height;
	}

	// dp
	public void setWidth(int width) {
		// Converted to pixels at once, unlike padding, which stays in dp until add.
		this.width = (int) (width * density);
	}

	// sp
	public void setTextSize(float size) {
		text_size = size;
	}

	// dp
	public void setPadding(int padding) {
		this.padding = padding;
	}

	public String getName(int item) {
		return names.get(item);
	}

	public void add(String name, int menu_id, int item) {
		add(name, menu_id, Color.BLACK, item);
	}

	public void add(String name, final int menu_id, int color, final int item) {
		names.put(item, name);
		TextView tv = new TextView(context);
		tv.setText(name);
		tv.setTextColor(color);
		tv.setTextSize(text_size);
		int p = (int) (padding * density);
		// Horizontal padding is twice the vertical: padding 10 at density 2.0 gives 40 px at the
		// sides and 20 px at top and bottom.
		tv.setPadding(2 * p, p, 2 * p, p);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				callMenuAction(v, menu_id, item);
			}
		});
		layout.addView(tv);
	}

	// x, y: offsets from the anchor's lower left corner in dp
	public void show(int x, int y) {
		// A height of 0 or less falls back to wrap content; the focusable flag lets the popup take
		// touches and keys while it is shown.
		popup = new PopupWindow(layout, width, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setElevation(8 * density);
		popup.showAsDropDown(anchor, (int) (x * density), (int) (y * density));
	}
}
