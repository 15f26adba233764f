package com.belnofen.speakify.activity;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.belnofen.speakify.R;

public class MenuHandler {
	/**
	 * Opens the screen of the chosen item; false for an item that is not ours.
	 */
	public static boolean onOptionsItemSelected(Context context, MenuItem item) {
		Class<?> screen;
		int id = item.getItemId();
		if (id == R.id.action_select_apps) {
			screen = SelectAppsActivity.class;
		} else if (id == R.id.action_tips) {
			screen = TipsActivity.class;
		} else if (id == R.id.action_logs) {
			screen = LogsActivity.class;
		} else {
			// False lets the caller hand the item to other handlers.
			return false;
		}
		// The context is the application's, so the screen needs a task of its own.
		context.startActivity(new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}
}
