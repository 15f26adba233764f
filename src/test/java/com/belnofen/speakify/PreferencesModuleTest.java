/*
 * Robolectric tests of the Preferences bridge module, which reads and writes the same stored
 * settings that SettingsStore and SpeakCondition use. Getters hand back values through promises,
 * which TestApp.resolve turns into plain values, while setters take values or bridge maps and
 * arrays. The tests cover defaults, older stored forms that are read and rewritten, per-app
 * settings, speak outputs, silent-hour schedules with their day and time rules, and Bluetooth
 * addresses.
 */
package com.belnofen.speakify;

import android.media.AudioManager;

import com.belnofen.speakify.reactnative.module.RNPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import app.speech.SettingsStore;
import app.speech.SpeakCondition;
import model.AppSetting;
import model.SilentHour;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.belnofen.speakify.TestApp.array;
import static com.belnofen.speakify.TestApp.context;
import static com.belnofen.speakify.TestApp.map;
import static com.belnofen.speakify.TestApp.resolve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesModuleTest {
    private RNPreferences preferences;

    @Before
    public void start() {
        // A fresh module for each test comes from TestApp.module.
        preferences = TestApp.module("Preferences");
    }

    @Test
    public void plainSettingsHaveDefaultsAndReadBackWhatWasSet() {
        // The defaults appear in the order readAll uses. For example, the words limit is 0, the
        // audio stream is STREAM_MUSIC, and announcing unselected apps and the battery dialog
        // start on.
        assertEquals(List.of(false, "Call from", "Notification from", false, true, false, false, false, true, 0,
                AudioManager.STREAM_MUSIC, true), readAll());

        preferences.setIsSpeakiOn(true);
        preferences.setCallerIdPrefix("Ringing");
        preferences.setNotificationPrefix("News from");
        preferences.setIsCallerIDOn(true);
        preferences.setIsSpeakUnselectedAppsName(false);
        preferences.setIsSpeakOnScreenOn(true);
        preferences.setIsStopMusic(true);
        preferences.setIsReplaceEmojis(true);
        preferences.setShowTTSUnsupportedLanguageNotification(false);
        preferences.setWordsLimit(7);
        preferences.setAudioStream(AudioManager.STREAM_ALARM);
        preferences.setShowBatteryOptimizationDialog(false);

        assertEquals(List.of(true, "Ringing", "News from", true, false, true, true, true, false, 7,
                AudioManager.STREAM_ALARM, false), readAll());
    }

    /**
     * Reads every plain setting through its promise getter, in a fixed order matched by the
     * expected lists above.
     */
    private List<Object> readAll() {
        return Arrays.asList(resolve(preferences::isSpeakiOn), resolve(preferences::getCallerIdPrefix),
                resolve(preferences::getNotificationPrefix), resolve(preferences::isCallerIDOn),
                resolve(preferences::isSpeakUnselectedAppsName), resolve(preferences::isSpeakOnScreenOn),
                resolve(preferences::isStopMusic), resolve(preferences::isReplaceEmojis),
                resolve(preferences::isShowTTSUnsupportedLanguageNotification), resolve(preferences::getWordsLimit),
                resolve(preferences::getAudioStream), resolve(preferences::shouldShowBatteryOptimizationDialog));
    }

    @Test
    public void anAudioStreamStoredAsTextIsStillRead() {
        // The stream is stored as the text "4". The getter must return 4 and rewrite it as an int,
        // because getInt would throw a ClassCastException on a string value.
        getDefaultSharedPreferences(context()).edit().putString("audio_stream_select", "4").commit();

        assertEquals(4, resolve(preferences::getAudioStream));
        assertEquals(4, getDefaultSharedPreferences(context()).getInt("audio_stream_select", 0));
    }

    /**
     * Adding an app also stores default settings for it, with big text on. Removing one leaves the
     * others in place.
     */
    @Test
    public void selectedAppsAreAddedWithDefaultSettingsAndRemoved() {
        preferences.addSelectedApp("com.example.chat");
        preferences.addSelectedApp("com.example.mail");
        preferences.removeSelectedApp("com.example.mail");

        assertEquals(List.of("com.example.chat"), resolve(preferences::getSelectedApps));
        assertTrue(SettingsStore.getAppSettings(context(), "com.example.chat").isSpeakBigText());
    }

    @Test
    public void selectedAppsOfTheOldStoredFormAreRead() {
        // The old form is a JSON array of objects with a packageName. Reading it returns the names
        // and rewrites the preference as a plain JSON array of strings.
        getDefaultSharedPreferences(context()).edit()
                .putString("fragment_selected_apps", "[{\"packageName\":\"com.example.old\"}]").commit();

        assertEquals(List.of("com.example.old"), resolve(preferences::getSelectedApps));
        assertEquals("[\"com.example.old\"]", getDefaultSharedPreferences(context()).getString("fragment_selected_apps", ""));
    }

    @Test
    public void appSettingOfAnUnknownAppIsAllOnAndStored() {
        // Asking for an app with no stored settings returns all four flags true and also stores
        // that entry.
        assertEquals(Map.of("readAppName", true, "readTitle", true, "readSummary", true, "readContent", true),
                resolve(promise -> preferences.getAppSetting("com.example.chat", promise)));
        assertTrue(SettingsStore.getAppsSettings(context()).containsKey("com.example.chat"));
    }

    @Test
    public void appSettingReadsBackWhatWasSetAndIsWhatTheListenerReads() {
        // The bridge keys map to AppSetting fields: readAppName to app name, readTitle to title,
        // readSummary to text lines, readContent to big text. So false, true, false, true reads
        // back in that order.
        preferences.setAppSetting("com.example.chat",
                map("readAppName", false, "readTitle", true, "readSummary", false, "readContent", true));

        assertEquals(Map.of("readAppName", false, "readTitle", true, "readSummary", false, "readContent", true),
                resolve(promise -> preferences.getAppSetting("com.example.chat", promise)));
        AppSetting setting = SettingsStore.getAppSettings(context(), "com.example.chat");
        assertEquals(List.of(false, true, false, true),
                List.of(setting.isSpeakAppName(), setting.isSpeakTitle(), setting.isSpeakTextLines(), setting.isSpeakBigText()));
    }

    @Test
    public void appSettingWithoutAllFourKeysFailsBeforeSaving() {
        // Without readContent the call throws NoSuchElementException. Nothing is written, so the
        // stored per-app map stays null.
        assertThrows(NoSuchElementException.class, () -> preferences.setAppSetting("com.example.chat",
                map("readAppName", false, "readTitle", true, "readSummary", false)));

        assertNull(SettingsStore.getAppsSettings(context()));
    }

    @Test
    public void speakOutputsAreAllOnUntilSet() {
        // Speak outputs default to all three on, in speaker, wired headset, selected Bluetooth
        // order.
        assertEquals(List.of(true, true, true), resolve(preferences::getSpeakOutput));

        preferences.setSpeakOutput(array(true, false, true));

        assertEquals(List.of(true, false, true), resolve(preferences::getSpeakOutput));
    }

    @Test
    public void silentHoursAreAddedSavedAndDeletedById() {
        // Saving id 1 again replaces its schedule. The expected list then has Work first and the
        // updated Sleep after it.
        preferences.addSilentHourSchedule(schedule("1", "Night", 0.0, 1000.0, true));
        preferences.addSilentHourSchedule(schedule("2", "Work", 0.0, 2000.0, false));
        preferences.saveSilentHourSchedule(schedule("1", "Sleep", 0.0, 3000.0, true));

        assertEquals(List.of(
                Map.of("id", "2", "name", "Work", "days", List.of(0.0, 6.0), "startTime", 0.0, "endTime", 2000.0, "enabled", false),
                Map.of("id", "1", "name", "Sleep", "days", List.of(0.0, 6.0), "startTime", 0.0, "endTime", 3000.0, "enabled", true)),
                resolve(preferences::getSilentHours));

        // Deleting an id that is already gone must not fail, and saving an unknown id 3 adds
        // nothing. That leaves only schedule 1.
        preferences.deleteSilentHourSchedule("2");
        preferences.deleteSilentHourSchedule("2");
        preferences.saveSilentHourSchedule(schedule("3", "Gone", 0.0, 1000.0, true));

        assertEquals(List.of("1"), SettingsStore.getSilentHours(context()).stream().map(SilentHour::getId).toList());
    }

    /**
     * Builds a schedule map for Sunday (0) and Saturday (6) with the given times in ms.
     */
    private static com.facebook.react.bridge.WritableNativeMap schedule(String id, String name, double start, double end, boolean enabled) {
        return map("id", id, "name", name, "days", array(0.0, 6.0), "startTime", start, "endTime", end, "enabled", enabled);
    }

    @Test
    public void silentHoursHoldNowOnlyWhenEnabledAndAroundNow() {
        Calendar now = Calendar.getInstance();
        // Today's index: Calendar's DAY_OF_WEEK runs from Sunday = 1, so subtracting 1 gives
        // Sunday = 0.
        double day = now.get(Calendar.DAY_OF_WEEK) - 1;
        double hour = 3600000;
        double time = now.getTimeInMillis();
        // Each schedule is added on top of the previous ones. Only the third is both enabled and
        // covers now, and it alone makes isInSilentHours true.
        preferences.addSilentHourSchedule(map("id", "1", "name", "Later", "days", array(day),
                "startTime", time + hour, "endTime", time + 2 * hour, "enabled", true));
        assertFalse(SpeakCondition.isInSilentHours(context()));

        preferences.addSilentHourSchedule(map("id", "2", "name", "Off", "days", array(day),
                "startTime", time - hour, "endTime", time + hour, "enabled", false));
        assertFalse(SpeakCondition.isInSilentHours(context()));

        preferences.addSilentHourSchedule(map("id", "3", "name", "Now", "days", array(day),
                "startTime", time - hour, "endTime", time + hour, "enabled", true));
        assertTrue(SpeakCondition.isInSilentHours(context()));
    }

    @Test
    public void aSilentHourPastMidnightHoldsOnItsListedDaysOnly() {
        // Monday, 22:00 to 06:00
        SilentHour night = new SilentHour(map("id", "1", "name", "Night", "days", array(1.0),
                "startTime", (double) at(Calendar.MONDAY, 22, 0).getTimeInMillis(),
                "endTime", (double) at(Calendar.MONDAY, 6, 0).getTimeInMillis(), "enabled", true));

        // Monday is day 1 and the range wraps past midnight. Monday 23:30 and Monday 05:59 are
        // inside, 06:00 is not (the end is excluded), and noon is outside. Tuesday is not listed,
        // so Tuesday 23:30 is outside.
        assertTrue(night.isActive(at(Calendar.MONDAY, 23, 30)));
        assertTrue(night.isActive(at(Calendar.MONDAY, 5, 59)));
        assertFalse(night.isActive(at(Calendar.MONDAY, 6, 0)));
        assertFalse(night.isActive(at(Calendar.MONDAY, 12, 0)));
        assertFalse(night.isActive(at(Calendar.TUESDAY, 23, 30)));
    }

    /**
     * Moves the current time to the given weekday, hour and minute of the current week. Seconds
     * and milliseconds stay those of now.
     */
    private static Calendar at(int weekDay, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, weekDay);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    @Test
    public void bluetoothAddressesReadBackWhatWasSet() {
        // Addresses are stored and returned in the order given.
        preferences.setSelectedBluetoothDevicesAddresses(array("00:11:22:33:44:55", "66:77:88:99:AA:BB"));

        assertEquals(List.of("00:11:22:33:44:55", "66:77:88:99:AA:BB"),
                resolve(preferences::getSelectedBluetoothDevicesAddresses));
    }
}
