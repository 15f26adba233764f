/*
 * Passes the position of each newly selected tab to SelectAppsActivity.selectTab; other tab events
 * are ignored.
 */
package com.belnofen.speakify.activity;

import android.support.design.widget.TabLayout;

public class TabSelectListener implements TabLayout.OnTabSelectedListener {
	private final SelectAppsActivity activity;

	public TabSelectListener(SelectAppsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The position counts from 0 at the leftmost tab.
		activity.selectTab(tab.getPosition());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	/**
	 * Tapping the tab already shown does nothing, so its content is not rebuilt.
	 */
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}
}
