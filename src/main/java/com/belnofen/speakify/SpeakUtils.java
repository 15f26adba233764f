/*
 * Reads and writes the settings SettingsStore does not hold itself: output choices, the big-text
 * flag, the installed selected apps and a log text, all in the default shared preferences or
 * through SettingsStore.
 */
package com.belnofen.speakify;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import app.speech.SettingsStore;
import model.AppInfo;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

/**
 * The settings of the earlier screens that SettingsStore does not hold.
 */
public class SpeakUtils {
    public static void saveSpeakOutputs(Context context, boolean[] speakOutputs) {
        // SettingsStore takes Boolean[], so each value is boxed; an empty array saves an empty
        // one.
        Boolean[] outputs = new Boolean[speakOutputs.length];
        for (int i = 0; i < speakOutputs.length; i++) {
            outputs[i] = speakOutputs[i];
        }
        SettingsStore.setSpeakOutputs(context, outputs);
    }

    public static boolean isBigTextEnabled(Context context) {
        // False when the box has never been set.
        return getDefaultSharedPreferences(context).getBoolean("checkBox_big_text", false);
    }

    /**
     * The selected apps that are still installed.
     */
    public static List<AppInfo> getSelectedApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        // The order follows the iteration of the set SettingsStore returns, not the order of
        // selection.
        for (String packageName : SettingsStore.getSelectedApps(context)) {
            try {
                // Flags 0 ask for the basic application info only; the label is loaded right away
                // by AppInfo.
                apps.add(new AppInfo(packageManager.getApplicationInfo(packageName, 0), packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since it was selected
            }
        }
        return apps;
    }

    public static String getLogs(Context context) {
        // The empty string when nothing has been logged.
        return getDefaultSharedPreferences(context).getString("logs", "");
    }

    public static void clearLogs(Context context) {
        // commit writes to disk before returning; its success result is not used.
        getDefaultSharedPreferences(context).edit().remove("logs").commit();
    }
}
