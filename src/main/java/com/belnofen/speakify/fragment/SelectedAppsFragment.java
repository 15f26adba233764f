package com.belnofen.speakify.fragment;

import android.content.Context;

import com.belnofen.speakify.SpeakUtils;

import java.util.List;

import model.AppInfo;

/**
 * The selected apps only; unticking one removes it.
 */
public class SelectedAppsFragment extends AppSelectFragment {
	@Override
	protected List<AppInfo> listApps(Context context) {
		// Uninstalled apps are dropped. The rows are built once, so an unticked app stays on
		// screen until the view is recreated.
		return SpeakUtils.getSelectedApps(context);
	}
}
