/*
 * Exposes the app's stored settings to JavaScript as the "Preferences" module, with each call
 * passing through to SettingsStore. Getters resolve a promise with the stored value, and setters
 * write it without a reply, so JavaScript must read again to see a change. Settings that need a
 * change of shape are converted here between React Native arrays or maps and Java types: selected
 * apps, speak outputs, silent-hour schedules, per-app settings and Bluetooth addresses.
 * List-valued settings are read whole, changed in memory and written back whole.
 */
package com.belnofen.speakify.reactnative.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import model.AppSetting;
import model.SilentHour;

import app.speech.SettingsStore;

public class RNPreferences extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public RNPreferences(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Preferences";
    }

    @ReactMethod
    public void setIsSpeakiOn(boolean isSpeakiOn) {
        // This is the flag the Quick Settings tile reads, so the tile shows the new value the next
        // time it is drawn; unlike the tile, this method makes no call to start or stop the
        // listener.
        SettingsStore.setSwitchService(reactContext, isSpeakiOn);
    }

    @ReactMethod
    public void isSpeakiOn(Promise promise) {
        promise.resolve(SettingsStore.isSwitchService(reactContext));
    }

    @ReactMethod
    public void setCallerIdPrefix(String text) {
        SettingsStore.setEditTextCallerIdPrefix(reactContext, text);
    }

    @ReactMethod
    public void getCallerIdPrefix(Promise promise) {
        promise.resolve(SettingsStore.getEditTextCallerIdPrefix(reactContext));
    }

    @ReactMethod
    public void setNotificationPrefix(String text) {
        SettingsStore.setEditTextNotificationPrefix(reactContext, text);
    }

    @ReactMethod
    public void getNotificationPrefix(Promise promise) {
        promise.resolve(SettingsStore.getEditTextNotificationPrefix(reactContext));
    }

    @ReactMethod
    public void isCallerIDOn(Promise promise) {
        promise.resolve(SettingsStore.isCheckBoxCallerId(reactContext));
    }

    @ReactMethod
    public void setIsCallerIDOn(boolean isCallerIdOn) {
        SettingsStore.setCheckBoxCallerId(reactContext, isCallerIdOn);
    }

    @ReactMethod
    public void isSpeakUnselectedAppsName(Promise promise) {
        promise.resolve(SettingsStore.isSpeakUnselectedAppsName(reactContext));
    }

    @ReactMethod
    public void setIsSpeakUnselectedAppsName(boolean isSpeakUnselectedAppsName) {
        SettingsStore.setSpeakUnselectedAppsName(reactContext, isSpeakUnselectedAppsName);
    }

    @ReactMethod
    public void isSpeakOnScreenOn(Promise promise) {
        promise.resolve(SettingsStore.isSwitchScreenOn(reactContext));
    }

    @ReactMethod
    public void setIsSpeakOnScreenOn(boolean isSpeakOnScreenOn) {
        SettingsStore.setSwitchScreenOn(reactContext, isSpeakOnScreenOn);
    }

    @ReactMethod
    public void isStopMusic(Promise promise) {
        promise.resolve(SettingsStore.isStopMusic(reactContext));
    }

    @ReactMethod
    public void setIsStopMusic(boolean isStopMusic) {
        SettingsStore.setStopMusic(reactContext, isStopMusic);
    }

    @ReactMethod
    public void isReplaceEmojis(Promise promise) {
        promise.resolve(SettingsStore.isReplaceEmojis(reactContext));
    }

    @ReactMethod
    public void setIsReplaceEmojis(boolean isReplaceEmojis) {
        SettingsStore.setReplaceEmojis(reactContext, isReplaceEmojis);
    }

    @ReactMethod
    public void isShowTTSUnsupportedLanguageNotification(Promise promise) {
        promise.resolve(SettingsStore.isShowTtsUnsupportedLanguageNotification(reactContext));
    }

    @ReactMethod
    public void setShowTTSUnsupportedLanguageNotification(boolean isEnabled) {
        SettingsStore.setShowTtsUnsupportedLanguageNotification(reactContext, isEnabled);
    }

    @ReactMethod
    public void getWordsLimit(Promise promise) {
        promise.resolve(SettingsStore.getWordsLimit(reactContext));
    }

    @ReactMethod
    public void setWordsLimit(int wordsLimit) {
        SettingsStore.setWordsLimit(reactContext, wordsLimit);
    }

    @ReactMethod
    public void getAudioStream(Promise promise) {
        promise.resolve(SettingsStore.getAudioStreamSelect(reactContext));
    }

    @ReactMethod
    public void setAudioStream(int audioStream) {
        SettingsStore.setAudioStreamSelect(reactContext, audioStream);
    }

    @ReactMethod
    public void getSelectedApps(Promise promise) {
        HashSet<String> set = SettingsStore.getSelectedApps(reactContext);
        // The set is turned into a String array of the same size before conversion, and its order
        // follows HashSet iteration, so JavaScript should not rely on it.
        promise.resolve(Arguments.fromArray(set.toArray(new String[set.size()])));
    }

    @ReactMethod
    public void addSelectedApp(String packageName) {
        // After the package is added, a default AppSetting is stored if it has none yet, so a
        // later getAppSetting finds an entry.
        SettingsStore.addSelectedApp(reactContext, packageName);
        AppSetting setting = SettingsStore.getAppSettings(reactContext, packageName);
        if (setting == null) {
            setting = new AppSetting();
            SettingsStore.setAppSettings(reactContext, packageName, setting);
        }
    }

    @ReactMethod
    public void removeSelectedApp(String packageName) {
        SettingsStore.removeSelectedApp(reactContext, packageName);
    }

    @ReactMethod
    public void getSpeakOutput(Promise promise) {
        WritableArray array = Arguments.createArray();
        // Flags are pushed in stored order, so index i of the JavaScript array is index i of the
        // stored array.
        boolean[] speakOutput = SettingsStore.getSpeakOutputs(reactContext);
        for (boolean i:
                speakOutput) array.pushBoolean(i);
        promise.resolve(array);
    }

    @ReactMethod
    public void setSpeakOutput(ReadableArray outputs) {
        // toArrayList gives plain objects, and Arrays.copyOf copies outputs.size() of them into a
        // Boolean array; it throws ArrayStoreException if any element is not a Boolean, so
        // JavaScript must send only true or false values.
        Boolean[] array = Arrays.copyOf(outputs.toArrayList().toArray(), outputs.size(), Boolean[].class);
        SettingsStore.setSpeakOutputs(reactContext, array);
    }

    @ReactMethod
    public void getSilentHours(Promise promise) {
        // Each schedule becomes a map with these keys, and the start and end times go out as
        // doubles because bridge numbers are doubles.
        ArrayList<SilentHour> silentHours = SettingsStore.getSilentHours(reactContext);
        WritableArray array = new WritableNativeArray();
        for (SilentHour sh : silentHours) {
            WritableMap map = new WritableNativeMap();
            map.putString("id", sh.getId());
            map.putString("name", sh.getName());
            map.putArray("days", Arguments.fromJavaArgs(sh.getDays()));
            map.putDouble("startTime", sh.getStartTime());
            map.putDouble("endTime", sh.getEndTime());
            map.putBoolean("enabled", sh.isEnabled());
            array.pushMap(map);
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void addSilentHourSchedule(ReadableMap map) {
        // The new schedule is built from the map and inserted at index 0, so the newest comes
        // first, and then the whole list is written back.
        SilentHour silentHour = new SilentHour(map);
        ArrayList<SilentHour> silentHours = SettingsStore.getSilentHours(reactContext);
        silentHours.add(0, silentHour);
        SettingsStore.setSilentHours(reactContext, silentHours);
    }

    @ReactMethod
    public void deleteSilentHourSchedule(String id) {
        ArrayList<SilentHour> silentHours = SettingsStore.getSilentHours(reactContext);
        // The lookup uses a probe that has only the id set, so the match depends on how SilentHour
        // equality treats the id.
        SilentHour temp = new SilentHour();
        temp.setId(id);
        // An unknown id gives -1, and nothing is removed.
        int index = silentHours.indexOf(temp);
        if (index >= 0) {
            silentHours.remove(index);
        }
        // The list is written back even when nothing was removed.
        SettingsStore.setSilentHours(reactContext, silentHours);
    }

    @ReactMethod
    public void saveSilentHourSchedule(ReadableMap map) {
        ArrayList<SilentHour> silentHours = SettingsStore.getSilentHours(reactContext);
        SilentHour silentHour = new SilentHour(map);
        // Finds the stored entry that equals the incoming map's schedule and replaces it in place.
        // A missing entry gives -1, and nothing is replaced.
        int index = silentHours.indexOf(silentHour);
        if (index >= 0) {
            silentHours.set(index, silentHour);
        }
        SettingsStore.setSilentHours(reactContext, silentHours);
    }

    @ReactMethod
    public void setShowBatteryOptimizationDialog(boolean setting) {
        SettingsStore.setShowBatteryOptimizationDialog(reactContext, setting);
    }

    @ReactMethod
    public void shouldShowBatteryOptimizationDialog(Promise promise) {
        promise.resolve(SettingsStore.isShowBatteryOptimizationDialog(reactContext));
    }

    @ReactMethod
    public void getAppSetting(String packageName, Promise promise) {
        AppSetting setting = SettingsStore.getAppSettings(reactContext, packageName);
        // A missing setting is created with AppSetting defaults and saved before the reply, so the
        // first read for a package also stores its entry.
        if (setting == null) {
            setting = new AppSetting();
            SettingsStore.setAppSettings(reactContext, packageName, setting);
        }
        WritableMap map = new WritableNativeMap();
        map.putBoolean("readAppName", setting.getReadAppName());
        map.putBoolean("readTitle", setting.getReadTitle());
        map.putBoolean("readSummary", setting.getReadSummary());
        map.putBoolean("readContent", setting.getReadContent());
        promise.resolve(map);
    }

    @ReactMethod
    public void setAppSetting(String packageName, ReadableMap map) {
        // A fresh AppSetting built from the map's four boolean keys replaces the stored one
        // entirely.
        AppSetting setting = new AppSetting();
        setting.setReadAppName(map.getBoolean("readAppName"));
        setting.setReadTitle(map.getBoolean("readTitle"));
        setting.setReadSummary(map.getBoolean("readSummary"));
        setting.setReadContent(map.getBoolean("readContent"));
        SettingsStore.setAppSettings(reactContext, packageName, setting);
    }

    @ReactMethod
    public void getSelectedBluetoothDevicesAddresses(Promise promise) {
        // The stored addresses are copied into a list and pushed one by one as strings, so having
        // none gives an empty array.
        ArrayList<String> addresses = new ArrayList<>(SettingsStore.getSelectedBluetoothDevicesAddresses(reactContext));
        WritableArray array = Arguments.createArray();
        for (String address :
                addresses) {
            array.pushString(address);
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void setSelectedBluetoothDevicesAddresses(ReadableArray array) {
        // The bridge list is passed on as it is, with no conversion of its elements here.
        ArrayList devices = array.toArrayList();
        SettingsStore.setSelectedBluetoothDevicesAddresses(reactContext, devices);
    }
}
