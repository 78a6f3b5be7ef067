/*
 * Static helpers for hiding the soft keyboard and for showing toasts, where isShort picks the
 * short or long toast duration.
 */
package com.alrodor.android.taximeter.common;

import android.content.Context;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

public class UiUtils {
	public static void hideKeyboard(Context context, TextView view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so the view must be attached to the window whose keyboard
		// is showing.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public static void showCenteredToast(Context context, String text, boolean isShort) {
		Toast toast = Toast.makeText(context, text, (isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG));
		// Zero offsets place the toast at the exact screen center.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, String text, boolean isShort) {
		Toast.makeText(context, text, (isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)).show();
	}
}
