/*
 * Clears an app's selection and stored settings once it is fully removed, skipping removals that
 * are part of an update.
 */
package com.belnofen.speakify.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;

import app.speech.SettingsStore;

/**
 * Removes package data when it is uninstalled.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_REPLACING is true when the removal is part of a reinstall or update, and then the
        // data is kept.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED) &&
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            HashSet<String> applicationNames = SettingsStore.getSelectedApps(context);

            if (!applicationNames.isEmpty()) {
                // The package name is the scheme-specific part of the intent's data URI; settings
                // change only if that package was selected.
                String appToRemove = intent.getData().getEncodedSchemeSpecificPart();
                if (applicationNames.remove(appToRemove)) {
                    SettingsStore.setSelectedApps(context, applicationNames);
                    SettingsStore.removeAppFromListener(context, appToRemove);
                    SettingsStore.removeAppSettings(context, appToRemove);
                }
            }

        }
    }
}
