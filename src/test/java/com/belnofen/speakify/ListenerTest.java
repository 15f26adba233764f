/*
 * Robolectric tests of the notification listener service, run as RankedListener so that every
 * posted notification is ranked under a chosen channel. setUp installs a selected Chat app and an
 * unselected Shop app, turns the service on with the prefix "News from", and reports the screen
 * off. Tests post notifications through post, which spaces their times 10 s apart and waits for
 * speech. Phone and Bluetooth states arrive as broadcasts. Each test then compares the spoken
 * parts TestApp collected, or the stored settings, with the expected values.
 */
package com.belnofen.speakify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.belnofen.speakify.listener.NotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowRanking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.speech.SettingsStore;
import app.speech.SortOrder;
import app.speech.SpeakCondition;
import model.AppSetting;
import model.SilentHour;

import static com.belnofen.speakify.TestApp.context;
import static com.belnofen.speakify.TestApp.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListenerTest {
    /**
     * The listener as the system runs it: the system ranks each notification with its app's channel.
     */
    public static class RankedListener extends NotificationListener {
        /**
         * Shared by every ranking the listener asks for. Tests replace it before a post to change
         * the channel that notification appears to use.
         */
        static NotificationChannel channel;

        /**
         * Returns an empty RankingMap whose lookup still succeeds for any key and fills the
         * ranking with the current channel.
         */
        @Override
        public RankingMap getCurrentRanking() {
            return new RankingMap(new Ranking[0]) {
                @Override
                public boolean getRanking(String key, Ranking outRanking) {
                    ((ShadowRanking) Shadow.extract(outRanking)).setChannel(channel);
                    return true;
                }
            };
        }
    }

    private ServiceController<RankedListener> controller;
    private NotificationListener listener;
    /**
     * Fake post time in ms. Each post adds 10,000, so tests can move it back to make two posts
     * close together.
     */
    private long postTime = 1_000_000;

    @Before
    public void setUp() {
        // Goes through TestApp.module("Preferences") before any setting is written.
        TestApp.module("Preferences");
        RankedListener.channel = new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT);
        launchable("com.example.chat", "Chat");
        launchable("com.example.shop", "Shop");
        SettingsStore.addSelectedApp(context(), "com.example.chat");
        SettingsStore.setSwitchService(context(), true);
        SettingsStore.setEditTextNotificationPrefix(context(), "News from");
        // The screen is reported off for every test, so speech is never held back by the screen
        // being on.
        shadowOf(context().getSystemService(android.os.PowerManager.class)).setIsScreenOn(false);
        controller = Robolectric.buildService(RankedListener.class).create();
        listener = controller.get();
    }

    /**
     * Installs a package with the given label and a MAIN/LAUNCHER activity named after the package
     * plus ".Main". That makes the app appear as launchable, and LegacyTest reuses this helper.
     */
    static void launchable(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        packages.installPackage(SystemModulesTest.app(packageName, label));
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Posts as user id 1 from this process. It waits for speech to finish so that each test's
     * spoken list follows post order.
     */
    private void post(String packageName, Notification.Builder builder) throws InterruptedException {
        postTime += 10_000;
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                builder.build(), Process.myUserHandle(), null, postTime));
        TestApp.awaitSpeech();
    }

    /**
     * Every message uses channel "chat", so the ranking channel set by the test, not the builder,
     * decides importance and sound.
     */
    private static Notification.Builder message(String title, String text) {
        return new Notification.Builder(context(), "chat").setContentTitle(title).setContentText(text);
    }

    @Test
    public void aSelectedAppsNotificationIsSpokenWithPrefixNameTitleAndText() throws InterruptedException {
        // The first message from Chat is spoken in full: prefix, app label, title, text.
        post("com.example.chat", message("Ann", "Hello there"));
        AppSetting noBigText = new AppSetting();
        noBigText.setReadContent(false);
        SettingsStore.setAppSettings(context(), "com.example.chat", noBigText);
        // With readContent off for Chat, the next message ten seconds later is expected as title
        // and text alone.
        post("com.example.chat", message("Bob", "Hi"));

        assertEquals(List.of(List.of("News from", "Chat", "Ann", "Hello there"), List.of("Bob", "Hi")), spoken(2));
    }

    @Test
    public void repeatsWithinTheThrottleAndProgressAreNotSpoken() throws InterruptedException {
        // Trace of the times: the first post is at 1,010,000. Subtracting 9,000 and adding 10,000
        // puts the repeat at 1,011,000, only 1 s later, with the same when value, so it is
        // dropped. The progress notification is dropped too, leaving Bob as the second spoken
        // item.
        Notification.Builder hello = message("Ann", "Hello there").setWhen(5);
        post("com.example.chat", hello);
        postTime -= 9_000;
        post("com.example.chat", hello);
        post("com.example.chat", message("Upload", "50%").setCategory(Notification.CATEGORY_PROGRESS));
        post("com.example.chat", message("Bob", "Hi"));

        assertEquals(List.of(List.of("News from", "Chat", "Ann", "Hello there"), List.of("Bob", "Hi")), spoken(2));
    }

    @Test
    public void theWordsLimitHoldsTitleAndTextTogether() throws InterruptedException {
        // With a limit of 3, "Ann Lee" uses two words and "Hello" the third, so "there friend" is
        // cut. The prefix and app label are not counted.
        SettingsStore.setWordsLimit(context(), 3);
        post("com.example.chat", message("Ann Lee", "Hello there friend"));

        assertEquals(List.of(List.of("News from", "Chat", "Ann Lee", "Hello")), spoken(1));
    }

    @Test
    public void textLinesGiveFirstAndLastThenOnlyTheNewLineOfTheLearnedOrder() throws InterruptedException {
        // The first inbox of two lines is spoken as its first and last line. When the third line
        // appears, only the new line "three" is spoken, and the stored line order for Chat becomes
        // ASCENDING.
        post("com.example.chat", message("Chat", "2 messages").setStyle(new Notification.InboxStyle().addLine("one").addLine("two")));
        post("com.example.chat", message("Chat", "3 messages")
                .setStyle(new Notification.InboxStyle().addLine("one").addLine("two").addLine("three")));

        assertEquals(List.of(List.of("News from", "Chat", "one", "two"), List.of("three")), spoken(2));
        assertEquals(SortOrder.ASCENDING, SettingsStore.getLatestTextLinesOrders(context()).get("com.example.chat"));
    }

    @Test
    public void channelsWithoutSoundOrImportanceAreNotSpoken() throws InterruptedException {
        // Low importance is not spoken, and neither is a high-importance channel whose sound was
        // cleared with setSound(null, null).
        RankedListener.channel = new NotificationChannel("quiet", "Quiet", NotificationManager.IMPORTANCE_LOW);
        post("com.example.chat", message("Low", "importance"));
        RankedListener.channel = new NotificationChannel("silent", "Silent", NotificationManager.IMPORTANCE_HIGH);
        RankedListener.channel.setSound(null, null);
        post("com.example.chat", message("No", "sound"));
        // On the "miscellaneous" channel, only the notification that itself asks for DEFAULT_SOUND
        // is expected to be spoken.
        RankedListener.channel = new NotificationChannel("miscellaneous", "Other", NotificationManager.IMPORTANCE_HIGH);
        post("com.example.chat", message("Default", "channel without sound"));
        post("com.example.chat", message("Default", "channel with sound").setDefaults(Notification.DEFAULT_SOUND));

        assertEquals(List.of(List.of("News from", "Chat", "Default", "channel with sound")), spoken(1));
    }

    @Test
    public void anUnselectedAppIsAnnouncedByNameOnlyWhileThatIsOn() throws InterruptedException {
        // Shop is not selected, so while announcing unselected apps is on it is spoken as just the
        // prefix and its label. After that setting is turned off, Shop says nothing.
        post("com.example.shop", message("Sale", "Everything must go"));
        SettingsStore.setSpeakUnselectedAppsName(context(), false);
        post("com.example.shop", message("Sale", "Last day"));
        post("com.example.chat", message("Ann", "Hi"));

        assertEquals(List.of(List.of("News from", "Shop"), List.of("News from", "Chat", "Ann", "Hi")), spoken(2));
    }

    @Test
    public void nothingIsSpokenWithTheSwitchOffInSilentHoursOrInACall() throws InterruptedException {
        SettingsStore.setSwitchService(context(), false);
        post("com.example.chat", message("Switch", "off"));
        SettingsStore.setSwitchService(context(), true);

        // The silent hour covers today from one hour ago to one hour ahead. DAY_OF_WEEK - 1 turns
        // Calendar's Sunday (1) into day 0.
        Calendar now = Calendar.getInstance();
        SettingsStore.setSilentHours(context(), new ArrayList<>(List.of(new SilentHour(TestApp.map("id", "1", "name", "Now",
                "days", TestApp.array((double) now.get(Calendar.DAY_OF_WEEK) - 1), "startTime", now.getTimeInMillis() - 3600000.0,
                "endTime", now.getTimeInMillis() + 3600000.0, "enabled", true)))));
        post("com.example.chat", message("Silent", "hours"));
        SettingsStore.setSilentHours(context(), new ArrayList<>());

        // Off-hook counts as being in a call and blocks speech. Idle lifts the block, so only the
        // last message is heard.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        post("com.example.chat", message("In", "a call"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        post("com.example.chat", message("Ann", "Hi"));

        assertEquals(List.of(List.of("News from", "Chat", "Ann", "Hi")), spoken(1));
    }

    /**
     * Sends the phone-state broadcast, runs the main looper so receivers get it, then waits for
     * any speech it started. The number extra may be null.
     */
    static void phoneState(String state, String number) throws InterruptedException {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        TestApp.awaitSpeech();
    }

    /**
     * The phone's contacts: one person.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One column, DISPLAY_NAME. A row is returned only when the looked-up number, the
            // URI's last path segment, is 5551234. Any other number gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("5551234")) {
                cursor.addRow(new Object[]{"Ann Lee"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aRingingCallSpeaksTheCallerPrefixAndTheContactOrUnknown() throws InterruptedException {
        // Registers Contacts at the contacts authority, so the caller lookup reaches this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SettingsStore.setCheckBoxCallerId(context(), true);
        SettingsStore.setEditTextCallerIdPrefix(context(), "Call from");

        // 5551234 resolves to "Ann Lee" and 5559999 finds no contact, giving "Unknown number". An
        // idle state comes between the two rings.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");

        assertEquals(List.of(List.of("Call from", "Ann Lee"), List.of("Call from", "Unknown number")), spoken(2));
    }

    @Test
    public void startGoesForegroundAndTheStopActionStopsAndTurnsTheSwitchOff() throws InterruptedException {
        // A start command must put the service in the foreground with notification id 1, the id of
        // SERVICE_RUNNING.
        controller.startCommand(0, 1);
        assertEquals(1, shadowOf(listener).getLastForegroundNotificationId());

        // stopListener starts the service with a stop intent. The test takes that intent from
        // TestApp and delivers it as the next start command.
        NotificationListener.stopListener(context());
        Intent stop = TestApp.startedServices(1).get(0);
        controller.withIntent(stop).startCommand(0, 2);

        assertTrue(shadowOf(listener).isStoppedBySelf());
        assertFalse(SettingsStore.isSwitchService(context()));
    }

    @Test
    public void forgettingAPackageLetsItsRepeatBeSpokenAgain() throws InterruptedException {
        Notification.Builder hello = message("Ann", "Hello there").setWhen(5);
        post("com.example.chat", hello);
        // A start intent carrying RemoveAppWhenPKG for Chat makes the listener forget Chat's last
        // notification. The repeat 1 s later is then spoken again, as title and text.
        controller.withIntent(new Intent().putExtra("RemoveAppWhenPKG", "com.example.chat")).startCommand(0, 1);
        postTime -= 9_000;
        post("com.example.chat", hello);

        assertEquals(List.of(List.of("News from", "Chat", "Ann", "Hello there"), List.of("Ann", "Hello there")), spoken(2));
    }

    @Test
    public void aConnectedSelectedBluetoothDeviceMakesItsOutputAvailable() {
        // Only the selected Bluetooth output (index 2) is on, and this one address is selected.
        SettingsStore.setSpeakOutputs(context(), new Boolean[]{false, false, true});
        SettingsStore.setSelectedBluetoothDevicesAddresses(context(), List.of("00:11:22:33:44:55"));
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        // The ACL connected broadcast for that device must make the audio output count as
        // available, and the disconnected broadcast must take that back.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        assertTrue(SpeakCondition.isAudioOutputAvailable(context()));

        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
        assertFalse(SpeakCondition.isAudioOutputAvailable(context()));
    }

    /**
     * Runs the main looper so receivers handle the broadcast. No speech is awaited because nothing
     * is spoken.
     */
    private static void bluetooth(String action, BluetoothDevice device) {
        context().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
