/*
 * Builds a scrolling list of apps, each with a checkbox whose tick adds or removes the package in
 * SettingsStore's selected apps. listApps supplies the apps and can be replaced by a subclass, and
 * onCreateView builds one checkbox per app with its initial state taken from the selection read
 * once at view creation.
 */
package com.belnofen.speakify.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.speech.SettingsStore;
import model.AppInfo;

/**
 * The launchable apps, each with a tick that selects it for speaking.
 */
public class AppSelectFragment extends Fragment {
	/**
	 * Keeps only installed apps that have a launch intent, so packages without a launcher entry
	 * are left out.
	 */
	protected List<AppInfo> listApps(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<AppInfo> apps = new ArrayList<>();
		for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
			if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
				apps.add(new AppInfo(info, packageManager));
			}
		}
		return apps;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = inflater.getContext();
		// Read once; ticks changed elsewhere while the view is shown do not show here.
		HashSet<String> selected = SettingsStore.getSelectedApps(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (final AppInfo app : listApps(context)) {
			CheckBox checkBox = new CheckBox(context);
			checkBox.setText(app.getLabel());
			// The box is ticked before the listener is attached, so setting the initial state
			// writes nothing to SettingsStore.
			checkBox.setChecked(selected.contains(app.getPackageName()));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked) {
						// Each change is written at once for that package alone; ticking an
						// already selected app again has no further effect on the set.
						SettingsStore.addSelectedApp(context, app.getPackageName());
					} else {
						SettingsStore.removeSelectedApp(context, app.getPackageName());
					}
				}
			});
			list.addView(checkBox);
		}
		// The list can be longer than the screen, so it is wrapped in a ScrollView.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(list);
		return scrollView;
	}
}
