/*
 * Reads and writes the app's speech settings in the default SharedPreferences through static
 * getters and setters keyed by string literals. Plain values are stored directly, while
 * collections and per-app settings are turned into JSON strings with Gson and parsed back through
 * TypeToken types. Setters call commit, which writes synchronously before returning. Helpers such
 * as addSelectedApp and setAppSettings load the whole stored value, change it and write all of it
 * back. Some getters convert an older stored format when they meet it and save the converted
 * value.
 */
package app.speech;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.belnofen.speakify.R;
import com.belnofen.speakify.listener.NotificationListener;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import model.AppSetting;
import model.SelectedApp;
import model.SilentHour;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

/**
 * Each key appears as a literal in both its getter and its setter, and the two must match exactly;
 * a key never written returns the default given beside it, which differs from key to key.
 */
public class SettingsStore {
    public static boolean isCheckBoxCallerId(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("checkBox_caller_id", false);
    }

    public static boolean isReplaceEmojis(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("replace_emojis", false);
    }

    public static boolean isSwitchScreenOn(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("switch_screen_on", false);
    }

    /**
     * Defaults to true, so the notification is shown until the user turns it off; the
     * unselected-apps name setting below also defaults to true.
     */
    public static boolean isShowTtsUnsupportedLanguageNotification(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("show_tts_unsupported_language_notification", true);
    }

    public static boolean isSpeakUnselectedAppsName(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("speak_unselected_apps_name", true);
    }

    /**
     * Master switch: SpeakCondition.canSpeak returns false and removeAppFromListener sends nothing
     * while this is false.
     */
    public static boolean isSwitchService(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("switch_service", false);
    }

    public static boolean isStopMusic(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("stop_music", false);
    }

    public static void setReplaceEmojis(Context context, boolean replace) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("replace_emojis", replace);
        // commit writes synchronously, so a getter called right after sees the new value.
        sharedPrefEditor.commit();
    }

    public static void setSwitchScreenOn(Context context, boolean switchScreenOn) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("switch_screen_on", switchScreenOn);
        sharedPrefEditor.commit();
    }

    public static void setSpeakUnselectedAppsName(Context context, boolean speakUnselectedAppsName) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("speak_unselected_apps_name", speakUnselectedAppsName);
        sharedPrefEditor.commit();
    }

    public static void setSwitchService(Context context, boolean switchService) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("switch_service", switchService);
        sharedPrefEditor.commit();
    }

    public static void setStopMusic(Context context, boolean stopMusic) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("stop_music", stopMusic);
        sharedPrefEditor.commit();
    }

    public static void setLatestTextLinesOrders(Context context, HashMap<String, SortOrder> orders) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        // Gson writes enum values by name, so a map of one key to ASCENDING becomes
        // {"key":"ASCENDING"} and reads back to the same constant.
        String json = gson.toJson(orders);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putString("latest_text_lines_orders", json);
        sharedPrefEditor.commit();
    }

    public static HashMap<String, SortOrder> getLatestTextLinesOrders(Context context) {
        // An empty string marks a key never written; it yields a new empty map rather than null.
        String s = getDefaultSharedPreferences(context).getString("latest_text_lines_orders", "");
        if (!s.isEmpty()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            return gson.fromJson(s, new TypeToken<HashMap<String, SortOrder>>() {
            }.getType());
        } else {
            return new HashMap<>();
        }
    }

    public static int getWordsLimit(Context context) {
        // The limit is kept as text, as setWordsLimit writes it: 25 is stored as "25" and parsed
        // back to 25; a value that is not a whole number makes parseInt throw.
        return Integer.parseInt(getDefaultSharedPreferences(context).getString("words_limit", "0"));
    }

    public static String getEditTextCallerIdPrefix(Context context) {
        // Unset, the prefix falls back to a string resource; the notification prefix below works
        // the same way.
        return getDefaultSharedPreferences(context).getString("edittext_caller_id_prefix", context.getResources().getString(R.string.default_value_edittext_caller_id_prefix));
    }

    public static void setEditTextCallerIdPrefix(Context context, String substitute) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putString("edittext_caller_id_prefix", substitute);
        sharedPrefEditor.commit();
    }

    public static void setEditTextNotificationPrefix(Context context, String substitute) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putString("edittext_notification_prefix", substitute);
        sharedPrefEditor.commit();
    }

    public static String getEditTextNotificationPrefix(Context context) {
        return getDefaultSharedPreferences(context).getString("edittext_notification_prefix", context.getResources().getString(R.string.default_value_edittext_notification_prefix));
    }

    public static void setSelectedApps(Context context, HashSet<String> selectedApps) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        // Stored as a JSON array of package names, for example ["a","b"]; a HashSet writes no
        // duplicates.
        String json = gson.toJson(selectedApps);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putString("fragment_selected_apps", json);
        sharedPrefEditor.commit();
    }

    public static void addSelectedApp(Context context, String s) {
        // Read-modify-write: adding a package already present leaves the set as it was but still
        // rewrites it.
        HashSet<String> set = getSelectedApps(context);
        set.add(s);
        setSelectedApps(context, set);
    }

    public static void removeSelectedApp(Context context, String s) {
        // Removing a package that is not in the set still rewrites the unchanged set.
        HashSet<String> set = getSelectedApps(context);
        set.remove(s);
        setSelectedApps(context, set);
    }

    public static HashSet<String> getSelectedApps(Context context) {
        String s = getDefaultSharedPreferences(context).getString("fragment_selected_apps", "");
        if (!s.isEmpty()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // compatibility with old version
            if (s.startsWith("[{")) {
                List<SelectedApp> oldList = gson.fromJson(s, new TypeToken<List<SelectedApp>>() {
                }.getType());
                HashSet<String> selectedApps = new HashSet<>();
                for (SelectedApp app : oldList)
                    selectedApps.add(app.getPackageName());
                // Saving the converted set makes later reads take the plain path below.
                setSelectedApps(context, selectedApps);
                return selectedApps;
            }
            return gson.fromJson(s, new TypeToken<HashSet<String>>() {
            }.getType());
        } else {
            return new HashSet<>();
        }
    }

    public static void setSelectedBluetoothDevicesAddresses(Context context, List<String> selectedBluetoothDevicesAddresses) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        String json = gson.toJson(selectedBluetoothDevicesAddresses);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putString("selected_bluetooth_devices_addresses", json);
        sharedPrefEditor.commit();
    }

    public static List<String> getSelectedBluetoothDevicesAddresses(Context context) {
        String s = getDefaultSharedPreferences(context).getString("selected_bluetooth_devices_addresses", "");
        if (!s.isEmpty()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // No format conversion is done here; the list keeps the order and duplicates it was
            // written with.
            return gson.fromJson(s, new TypeToken<List<String>>() {
            }.getType());
        } else {
            return new ArrayList<>();
        }
    }

    public static void setSpeakOutputs(Context context, Boolean[] speakOutputs) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        // Boxed Booleans serialize to a plain array such as [true,false,true], which
        // getSpeakOutputs reads back as boolean[].
        sharedPrefEditor.putString("speak_outputs", gson.toJson(speakOutputs));
        sharedPrefEditor.commit();
    }

    public static boolean[] getSpeakOutputs(Context context) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // null, not an empty string, marks the unset key here; the default enables all three
        // outputs, indexed by the OutputType constants SpeakCondition uses.
        String s = getDefaultSharedPreferences(context).getString("speak_outputs", null);
        if (s == null) {
            return new boolean[]{true, true, true};
        }
        return gson.fromJson(s, boolean[].class);
    }

    public static void setWordsLimit(Context context, int wordsLimit) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        // Stored as text to match getWordsLimit, which parses it.
        sharedPrefEditor.putString("words_limit", wordsLimit+"");
        sharedPrefEditor.commit();
    }

    public static void setAudioStreamSelect(Context context, int audioStreamSelect) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putInt("audio_stream_select", audioStreamSelect);
        sharedPrefEditor.commit();
    }

    public static int getAudioStreamSelect(Context context) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        Integer def = AudioManager.STREAM_MUSIC;
        try {
            // getInt throws ClassCastException when the key holds a value of another type, which
            // sends older string data to the catch block.
            sharedPreferences.getInt("audio_stream_select", def);
            return sharedPreferences.getInt("audio_stream_select", def);
        } catch (Exception e)
        {   // possible cast exception
            // Example: a stored "3" is parsed to 3 and saved back as an int, so the next call
            // returns from the try block; a non-numeric string throws from parseInt.
            int ret = Integer.parseInt(sharedPreferences.getString("audio_stream_select", def.toString()));
            setAudioStreamSelect(context, ret);
            return ret;
        }
    }

    public static void setCheckBoxCallerId(Context context, boolean checkBoxCallerId) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("checkBox_caller_id", checkBoxCallerId);
        sharedPrefEditor.commit();
    }

    public static HashMap<String, AppSetting> getAppsSettings(Context context) {
        // Returns null, not an empty map, when nothing is stored, which is why the callers below
        // check for null.
        String s = getDefaultSharedPreferences(context).getString("apps_settings", "");
        if (!s.isEmpty()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            return gson.fromJson(s, new TypeToken<HashMap<String, AppSetting>>() {
            }.getType());
        } else {
            return null;
        }
    }

    public static void removeAppSettings(Context context, String removeAppWhenPKG) {
        com.google.gson.Gson gson = new com.google.gson.Gson();

        HashMap<String, AppSetting> oldHashMap = getAppsSettings(context);
        if (oldHashMap != null) {
            // The map is written back only when the package had an entry, so removing an unknown
            // package stores nothing.
            AppSetting appSetting = oldHashMap.remove(removeAppWhenPKG);
            if (appSetting != null) {
                SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
                String json = gson.toJson(oldHashMap);
                SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
                sharedPrefEditor.putString("apps_settings", json);
                sharedPrefEditor.commit();
            }
        }
    }

    public static AppSetting getAppSettings(Context context, String pkg) {
        String s = getDefaultSharedPreferences(context).getString("apps_settings", "");
        if (!s.isEmpty()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The whole map is parsed for each lookup; the result is null both when no map is
            // stored and when the package has no entry.
            return gson.<HashMap<String, AppSetting>>fromJson(s, new TypeToken<HashMap<String, AppSetting>>() {
            }.getType()).get(pkg);
        } else {
            return null;
        }
    }

    public static void removeAppFromListener(Context context, String removeAppWhenPKG) {
        // Only while the service switch is on is the package name passed to NotificationListener
        // under the extra RemoveAppWhenPKG.
        if (isSwitchService(context)) {
            Intent i = new Intent(context, NotificationListener.class);
            i.putExtra("RemoveAppWhenPKG", removeAppWhenPKG);
            NotificationListenerHelper.startService(context, i);
        }
    }

    public static void setAppSettings(Context context, String pkg, AppSetting appSetting) {
        com.google.gson.Gson gson = new com.google.gson.Gson();

        HashMap<String, AppSetting> oldHashMap = getAppsSettings(context);
        if (oldHashMap == null) {
            // First setting ever saved: a one-entry map is enough.
            oldHashMap = new HashMap<>(1);
        }
        // put replaces any earlier setting for the same package.
        oldHashMap.put(pkg, appSetting);

        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        String json = gson.toJson(oldHashMap);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putString("apps_settings", json);
        sharedPrefEditor.commit();
    }

    public static boolean isShowBatteryOptimizationDialog(Context context) {
        // Defaults to true, so the dialog is offered until it is turned off.
        return getDefaultSharedPreferences(context).getBoolean("show_battery_optimization_dialog", true);
    }

    public static void setShowBatteryOptimizationDialog(Context context, boolean showBatteryOptimizationDialog) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("show_battery_optimization_dialog", showBatteryOptimizationDialog);
        sharedPrefEditor.commit();
    }

    public static void setShowTtsUnsupportedLanguageNotification(Context context, boolean showTtsUnsupportedLanguageNotification) {
        SharedPreferences.Editor sharedPrefEditor = getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean("show_tts_unsupported_language_notification", showTtsUnsupportedLanguageNotification);
        sharedPrefEditor.commit();
    }

    public static void setSilentHours(Context context, ArrayList<SilentHour> silentHours) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        String json = gson.toJson(silentHours);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putString("silent_hours", json);
        sharedPrefEditor.commit();
    }

    public static ArrayList<SilentHour> getSilentHours(Context context) {
        String s = getDefaultSharedPreferences(context).getString("silent_hours", "");
        if (!s.isEmpty()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The type token asks for a List; Gson builds an ArrayList for it, which is what
            // allows returning it as ArrayList.
            return gson.fromJson(s, new TypeToken<List<SilentHour>>() {
            }.getType());
        }
        return new ArrayList<>();
    }
}
