/*
 * Wraps AlertDialog.Builder. The constructor creates the builder and an empty vertical layout,
 * callers add views made with newTextView or newEditText and set buttons, and show attaches the
 * layout and opens the dialog. The theme comes from the static style, so setStyle affects only
 * dialogs constructed afterwards.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;

/**
 * An AlertDialog whose views are stacked vertically, in the theme chosen by setStyle.
 */
public class MyDialog {
	public static final int STYLE_HOLO_LIGHT = android.R.style.Theme_Holo_Light_Dialog;
	/**
	 * 0 lets the builder use the context's default alert dialog theme.
	 */
	static int style = 0;

	AlertDialog.Builder builder;
	LinearLayout layout;
	float density;

	public static void setStyle(int style) {
		MyDialog.style = style;
	}

	public MyDialog(Context context, String title) {
		builder = new AlertDialog.Builder(context, style);
		builder.setTitle(title);
		layout = new LinearLayout(builder.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		density = context.getResources().getDisplayMetrics().density;
	}

	public TextView newTextView() {
		// Built from the builder's themed context, so the text follows the dialog theme rather
		// than the activity's.
		return new TextView(builder.getContext());
	}

	public EditText newEditText() {
		return new EditText(builder.getContext());
	}

	public void addView(View view) {
		layout.addView(view);
	}

	// padding in dp
	public void setViewPadding(int left, int top, int right, int bottom) {
		// dp times density: 16 dp at density 2.0 gives 32 px.
		layout.setPadding((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(text, listener);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(text, listener);
	}

	public AlertDialog show() {
		builder.setView(layout);
		return builder.show();
	}
}
