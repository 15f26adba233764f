/*
 * Robolectric tests of the settings screen, its speak-output dialog, the app picker, the tips and
 * logs screens, and the older notification listener in this package. Each test builds an activity
 * or service and drives it through clicks, menu items or posted notifications. It then checks
 * either the stored settings or the spoken parts that TestApp collects. Several helpers find views
 * by their position in the layout, so they rely on the layouts' child order. Main-looper tasks are
 * run with idle before stored results are read.
 */
package com.belnofen.speakify;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belnofen.speakify.activity.LogsActivity;
import com.belnofen.speakify.activity.MainActivity;
import com.belnofen.speakify.activity.SelectAppsActivity;
import com.belnofen.speakify.activity.TipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.speech.SettingsStore;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.belnofen.speakify.TestApp.context;
import static com.belnofen.speakify.TestApp.spoken;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegacyTest {
    @Test
    public void theSettingsScreenShowsPreferencesAdAndMenuAndDropsCallerIdWithoutPermissions() {
        // Caller id is switched on and only READ_PHONE_STATE is granted. The assertion below
        // expects MainActivity's setup to switch caller id off even with that permission.
        SettingsStore.setCheckBoxCallerId(context(), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(SettingsStore.isCheckBoxCallerId(context()));
        PreferenceFragment preferences = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.linear_layout_pref);
        // The key doubles as the assertion message, so a failure names the preference that is
        // missing.
        for (String key : new String[]{"switch_service", "checkBox_caller_id", "edittext_prefix", "checkBox_big_text", "speak_output"}) {
            assertNotNull(key, preferences.findPreference(key));
        }
        assertNotNull(activity.findViewById(R.id.adView_Main));

        // The activity fills a fresh RoboMenu. Each item must be handled (return true) and must
        // start one activity. getNextStartedActivity takes started activities off the queue in
        // order, so the expected list also fixes the menu order: select apps, tips, logs.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(activity.onOptionsItemSelected(menu.getItem(i)));
            opened.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(List.of(SelectAppsActivity.class.getName(), TipsActivity.class.getName(), LogsActivity.class.getName()), opened);
    }

    /**
     * Clicks the speak_output preference and returns the dialog that click opened, as the latest
     * dialog shown.
     */
    private static AlertDialog openSpeakOutputs(MainActivity activity) {
        PreferenceFragment preferences = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.linear_layout_pref);
        preferences.findPreference("speak_output").performClick(preferences.getPreferenceScreen());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theSpeakOutputDialogGreysOtherOutputsUnderSpeakersAndSavesOnOkOnly() {
        // With the default outputs all on, the dialog opens with speakers ticked and headset
        // greyed out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = openSpeakOutputs(activity);
        CheckBox speakers = dialog.findViewById(R.id.checkBox_speakers);
        CheckBox headset = dialog.findViewById(R.id.checkBox_headset);
        assertTrue(speakers.isChecked());
        assertFalse(headset.isEnabled());

        // Unticking speakers enables the others, and clicking headset then unticks it. On OK the
        // store holds speaker, wired headset, bluetooth as false, false, true, with bluetooth left
        // as it was.
        speakers.performClick();
        assertTrue(headset.isEnabled());
        headset.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs tasks the OK click posted on the main looper before the store is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new boolean[]{false, false, true}, SettingsStore.getSpeakOutputs(context()));

        // Toggling bluetooth and then pressing Cancel must leave the saved outputs as they were
        // after the OK above.
        dialog = openSpeakOutputs(activity);
        ((CheckBox) dialog.findViewById(R.id.checkBox_bluetooth)).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new boolean[]{false, false, true}, SettingsStore.getSpeakOutputs(context()));
    }

    /**
     * Runs pending main-looper work so the list is built. It then looks in the first child of the
     * first child of frame_container for a check box with the given label. It returns null when no
     * box matches, so a missing app fails with a NullPointerException at the caller.
     */
    private static CheckBox appBox(SelectAppsActivity activity, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.frame_container)).getChildAt(0);
        ViewGroup boxes = (ViewGroup) list.getChildAt(0);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals(label)) {
                return (CheckBox) boxes.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Chat is installed as a launchable app. Ticking it on the first tab adds its package to the
     * selected apps.
     */
    @Test
    public void selectAppsTicksLaunchableAppsInAndUnticksSelectedOnesOut() {
        ListenerTest.launchable("com.example.chat", "Chat");
        SelectAppsActivity activity = Robolectric.buildActivity(SelectAppsActivity.class).setup().get();

        appBox(activity, "Chat").performClick();
        assertEquals(java.util.Set.of("com.example.chat"), SettingsStore.getSelectedApps(context()));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // The second tab (index 1) lists the selected apps. Chat shows there ticked, and unticking
        // it empties the selection.
        CheckBox selected = appBox(activity, "Chat");
        assertTrue(selected.isChecked());
        selected.performClick();
        assertTrue(SettingsStore.getSelectedApps(context()).isEmpty());
    }

    @Test
    public void tipsShowTheirTextAndAd() {
        TipsActivity activity = Robolectric.buildActivity(TipsActivity.class).setup().get();

        // The tips text is expected in the first child of the activity's root view.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.tips_text), ((TextView) root.getChildAt(0)).getText().toString());
        assertNotNull(activity.findViewById(R.id.adView_Tips));
    }

    @Test
    public void logsAreShownAndClearEmptiesThem() {
        // Logs are written straight into the "logs" preference, bypassing the app, so the screen
        // must show that stored text as it is.
        getDefaultSharedPreferences(context()).edit().putString("logs", "spoke: Chat").commit();
        LogsActivity activity = Robolectric.buildActivity(LogsActivity.class).setup().get();

        assertEquals("spoke: Chat", ((TextView) activity.findViewById(R.id.textView_logs)).getText().toString());
        // The clear button is taken to be the second child of the log text view's parent. After
        // the click, SpeakUtils.getLogs must return an empty string.
        View clear = ((ViewGroup) activity.findViewById(R.id.textView_logs).getParent()).getChildAt(1);
        clear.performClick();
        assertEquals("", SpeakUtils.getLogs(context()));
    }

    /**
     * Sets up a selected Chat app, the service switch, caller id and both prefixes, then drives
     * the listener with two notifications and a ringing call.
     */
    @Test
    public void theOlderListenerSpeaksSelectedAppsAndCallersThroughTheSpeechService() throws InterruptedException {
        ListenerTest.launchable("com.example.chat", "Chat");
        SettingsStore.addSelectedApp(context(), "com.example.chat");
        SettingsStore.setSwitchService(context(), true);
        SettingsStore.setCheckBoxCallerId(context(), true);
        getDefaultSharedPreferences(context()).edit().putString("edittext_prefix", "Message from")
                .putString("edittext_caller_id_prefix", "Call from").commit();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();

        // The first message is spoken as prefix, app label, title and text.
        listener.onNotificationPosted(notification("Ann", "Hi", null));
        TestApp.awaitSpeech();
        // With big text on, the second message is expected as just the title, the text and "How
        // are you". That is the part of the big text after the line "Hello", with no prefix or app
        // label.
        getDefaultSharedPreferences(context()).edit().putBoolean("checkBox_big_text", true).commit();
        listener.onNotificationPosted(notification("Bob", "Hello", "Hello\nHow are you"));
        TestApp.awaitSpeech();
        // A ringing call from a number with no contact is expected to be spoken as the caller
        // prefix and "Unknown number".
        ListenerTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");

        assertEquals(List.of(List.of("Message from", "Chat", "Ann", "Hi"), List.of("Bob", "Hello", "How are you"),
                List.of("Call from", "Unknown number")), spoken(3));
    }

    /**
     * Builds a notification on channel "chat" for com.example.chat with id 1, posted at the
     * current time. A BigTextStyle is added only when bigText is not null.
     */
    private static StatusBarNotification notification(String title, String text, String bigText) {
        Notification.Builder builder = new Notification.Builder(context(), "chat").setContentTitle(title).setContentText(text);
        Notification notification = (bigText == null ? builder : builder.setStyle(new Notification.BigTextStyle().bigText(bigText))).build();
        return new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
