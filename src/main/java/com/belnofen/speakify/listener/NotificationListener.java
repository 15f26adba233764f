/*
 * Speaks newly posted notifications for the apps the user has selected, and can speak just the app
 * name for other launchable apps. Each posted notification first has to pass a check that the user
 * is not in a call, that speaking is allowed and that it is outside silent hours. shouldAnnounce
 * then filters by channel sound, category, throttle times and repeated text. buildSpeechLines
 * picks the title, the text, the new part of the big text or one of the inbox-style text lines,
 * and the result goes to TTS. Per-package history, pending big-text records and the learned order
 * of text lines are kept between posts so that later notifications can be compared with earlier
 * ones. A timer thread purges old history, so the methods that change history are synchronized on
 * the service.
 */
package com.belnofen.speakify.listener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.belnofen.speakify.PhoneStateReceiver;
import com.belnofen.speakify.TTS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import model.AppInfo;
import model.AppSetting;
import model.HistoryEntry;
import model.PackageHistory;
import model.PendingNotification;

import bluetooth.BluetoothStateReceiver;

import notification.NotificationHelper;
import notification.NotificationId;

import app.speech.SettingsStore;
import app.speech.SortOrder;
import app.speech.SpeakCondition;
import app.speech.TextHelper;

/**
 * Monitors the notifications and speaks new notifications.
 */
public class NotificationListener extends NotificationListenerService {
    private Context context;
    private SharedPreferences preferences;
    /**
     * Maps a package name to the line order learned for its text lines; loaded in onCreate and
     * written back through storeSpeakOrder each time a new order is inferred.
     */
    private HashMap<String, SortOrder> speakOrders;
    /**
     * Created in startPurgeTimer and cancelled in onDestroy; its task runs on the timer's own
     * thread.
     */
    private Timer timer;

    private PhoneStateReceiver phoneReceiver;
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * Holds the latest big text seen per notification, matched by package and id, so the next
     * update of the same notification can speak only what was added.
     */
    private List<PendingNotification> pendingNotifications = new ArrayList<>();

    /**
     * Holds, per package, the spoken entries, the last post and announce times and the last text
     * lines; the throttle and duplicate checks and extractTextLines read it.
     */
    private HashMap<String, PackageHistory> packageHistory = new HashMap<>();

    /**
     * Notifications on this channel are judged by hasSoundDefaults instead of by the channel's
     * audio settings.
     */
    private static String defaultChannelId = NotificationChannel.DEFAULT_CHANNEL_ID;

    /**
     * Last package that had anything spoken, and when; it starts empty with time zero, so the
     * first check never matches a real package.
     */
    private LastPackage lastPackage = new LastPackage();
    /**
     * Makes the recent-announcement check and the recording of the package in onNotificationPosted
     * a single step, so two posts handled there at once don't both pass the check.
     */
    private final Object lock = new Object();

    /**
     * Holds the package passed to recordPackage together with the wall-clock time of that call,
     * not the notification's post time.
     */
    private class LastPackage {
        String packageName = "";
        long postTime;

        public void recordPackage(String newPackageName) {
            this.packageName = newPackageName;
            this.postTime = System.currentTimeMillis();
        }

        public String getPackageName() {
            return this.packageName;
        }

        public long getTime() {
            return this.postTime;
        }
    }

    /**
     * False only when the text is empty: the text is spoken whether or not big text is spoken or
     * carried.
     */
    private boolean hasSpeakableText(String text) {
        boolean hasText = true;
        if (text.isEmpty()) {
            hasText = false;
        }
        return hasText;
    }

    /**
     * True only when the same package was recorded within the last timeout milliseconds; with a
     * timeout of 8000, a second post from the same app 5 s later gives true, and a post from any
     * other app gives false.
     */
    private boolean isRecentlyAnnounced(String packageName, long timeout) {
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastPackage.getTime() <= timeout) && lastPackage.getPackageName().equals(packageName);
    }

    /**
     * Both receivers and the purge timer are set up here once, and onDestroy undoes all three.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Loaded before any notification arrives, because extractTextLines reads this map
        // directly.
        speakOrders = SettingsStore.getLatestTextLinesOrders(context);
        registerBluetoothReceiver();
        startPurgeTimer();
    }

    /**
     * Called from registerBluetoothReceiver and from onStartCommand on the REGISTER_CALL_RECEIVER
     * action; an existing receiver object is reused, and isInCall reads its state.
     */
    private void registerPhoneReceiver() {
        if (phoneReceiver == null) {
            phoneReceiver = new PhoneStateReceiver(this);
        }

        IntentFilter phoneIntentFilter = new IntentFilter();
        phoneIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneReceiver, phoneIntentFilter);
    }

    private void registerBluetoothReceiver() {
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothStateReceiver();
        }
        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        bluetoothIntentFilter.setPriority(1);
        registerReceiver(bluetoothReceiver, bluetoothIntentFilter);

        // The phone receiver is registered here too, so the in-call check works from service
        // creation on.
        registerPhoneReceiver();
    }

    /**
     * Drops every pending big-text record of the package, not only the one for a single
     * notification id.
     */
    private synchronized void removePendingFor(String packageName) {
        Iterator<PendingNotification> pendingIter = pendingNotifications.iterator();
        while (pendingIter.hasNext()) {
            PendingNotification pending = pendingIter.next();
            if (pending.getPackageName().equals(packageName)) {
                pendingIter.remove();
            }
        }
    }

    /**
     * Runs on the timer thread and is synchronized so it doesn't interleave with recordHistory or
     * isDuplicateText on the same map. A package disappears once all its entries are gone, and its
     * throttle times and text lines go with it. This includes packages that only ever posted
     * text-line notifications, since those add no entries.
     */
    private synchronized void purgeOldHistory() {
        final long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, PackageHistory>> histIter = packageHistory.entrySet().iterator();
        while (histIter.hasNext()) {
            PackageHistory hist = histIter.next().getValue();
            Iterator<HistoryEntry> entryIter = hist.getEntries().iterator();
            while (entryIter.hasNext()) {
                HistoryEntry entry = entryIter.next();
                // 1296000000 ms is 15 days of 86400000 ms each.
                if (now - entry.getTime() > 1296000000L) { // Half a month.
                    entryIter.remove();
                }
            }
            if (hist.getEntries().isEmpty()) {
                histIter.remove();
            }
        }
    }

    private void startPurgeTimer() {
        timer = new Timer();
        TimerTask purgeTimerTask = new TimerTask() {
            @Override
            public void run() {
                purgeOldHistory();
            }
        };
        // The first purge runs one period after service creation and then once per period, so a
        // service that lives less than 15 days never purges.
        long delay = 1296000000L; // Half a month.
        timer.schedule(purgeTimerTask, delay, delay);
    }

    /**
     * Speaks only the prefix and the app label for a package the user did not select. The app must
     * have a launcher entry, the notification must not be a progress one and must pass the channel
     * sound filter, and the same package must not have been recorded in the last second. The
     * package is recorded before the label lookup, so even a failed lookup blocks repeats for one
     * second.
     */
    private void announceNewApp(StatusBarNotification sbn) {
        PackageManager pm = getPackageManager();
        String packageName = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        if (pm.getLaunchIntentForPackage(packageName) != null && !isProgress(notification)
                && passesChannelFilter(sbn) && !isRecentlyAnnounced(packageName, 1000)) {
            try {
                lastPackage.recordPackage(packageName);

                ArrayList<String> toSpeak = new ArrayList<>();
                String applicationName = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
                toSpeak.add(0, preferences.getString("edittext_notification_prefix", ""));
                toSpeak.add(1, applicationName);
                speak(toSpeak, false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On Android O and later the channel has to exist before the foreground notification can use
     * it.
     */
    private void startServiceForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createNotificationChannel(context);
        }
        Notification notification = NotificationHelper.buildServiceNotification(context);
        startForeground(NotificationId.SERVICE_RUNNING.getId(), notification);
    }

    /**
     * Asks the running service to stop through the STOP action in onStartCommand, and stores the
     * switch as off.
     */
    public static void stopListener(Context context) {
        Intent serviceIntent = new Intent(context, NotificationListener.class);
        serviceIntent.setAction("STOP_NOTIFICATION_LISTENER_SERVICE");
        context.startService(serviceIntent);
        SettingsStore.setSwitchService(context, false);
    }

    private void storeSpeakOrder(String packageName, SortOrder order) {
        speakOrders.put(packageName, order);
        SettingsStore.setLatestTextLinesOrders(context, speakOrders);
    }


    /**
     * Only notifications with both a title and big text are remembered; otherwise nothing is
     * added, and the next update is again treated as first seen.
     */
    private void addPendingNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        CharSequence titleCs = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = titleCs == null ? null : titleCs.toString();
        CharSequence bigTextCs = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        String bigText = bigTextCs == null ? null : bigTextCs.toString();
        if (title != null && bigText != null) {
            PendingNotification pending = new PendingNotification();
            pending.setPackageName(sbn.getPackageName());
            pending.setId(sbn.getId());
            pending.setBigText(bigText);
            pending.setTitle(title);
            pendingNotifications.add(pending);
        }
    }

    /**
     * Text-line notifications update only the announce time and a copy of the lines, which the
     * next order comparison uses. Other notifications update the post time and add the spoken
     * lines as the newest entry.
     */
    private synchronized void recordHistory(StatusBarNotification sbn, LinkedList<String> speechLines) {
        PackageHistory history = packageHistory.get(sbn.getPackageName());
        if (history == null) {
            history = new PackageHistory();
            packageHistory.put(sbn.getPackageName(), history);
        }
        if (sbn.getNotification().extras.get(Notification.EXTRA_TEXT_LINES) != null) {
            history.setLastAnnounceTime(sbn.getPostTime());

            CharSequence[] textLinesCharSeq = (CharSequence[]) sbn.getNotification().extras.
                    get(Notification.EXTRA_TEXT_LINES);

            history.setTextLines(Arrays.copyOf(textLinesCharSeq, textLinesCharSeq.length));
        } else {
            history.setLastPostTime(sbn.getPostTime());
            history.getEntries().add(0, new HistoryEntry(speechLines, sbn.getNotification().when));
            // Entries are kept newest first, so removing index 1000 when the size reaches 1001
            // drops the oldest and keeps 1000.
            if (history.getEntries().size() > 1000) {
                history.getEntries().remove(1000);
            }
        }
    }

    /**
     * Chooses what to say after the optional prefix and app name. With store false it is a dry run
     * used by isDuplicateText: pending big text is read but not created or updated.
     */
    private LinkedList<String> buildSpeechLines(StatusBarNotification sbn, AppInfo appInfo, boolean store) {
        Bundle extras = sbn.getNotification().extras;
        CharSequence titleCs = extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = titleCs == null ? "" : titleCs.toString();
        CharSequence textCs = extras.getCharSequence(Notification.EXTRA_TEXT);
        String text = textCs == null ? "" : textCs.toString();

        LinkedList<String> speechLines = new LinkedList<>();

        // Settings are read fresh on each call, so changes apply without restarting the service; a
        // package with no stored settings uses the AppSetting defaults.
        AppSetting reloadedSettings = SettingsStore.getAppSettings(context, appInfo.getPackageName());
        if (reloadedSettings == null) {
            reloadedSettings = new AppSetting();
        }

        if (extras.get(Notification.EXTRA_TEXT_LINES) != null && reloadedSettings.isSpeakTextLines()) {
            // Text lines are spoken without the word limit.
            return extractTextLines(sbn);
        } else {
            // speakText decides whether the ticker text is added later. It stays true if no title
            // was added, follows the title's leading number if one was, and turns false once text
            // or new big text is added. For example, title "3 new messages" with no text and no
            // big-text remainder adds the ticker after the title when big text is enabled.
            boolean speakText = true;
            if (reloadedSettings.isSpeakTitle() && !appInfo.getLabel().equals(title)) {
                speechLines.add(title);
                speakText = startsWithNumber(title);
            }
            // The plain text is gated by the text-lines setting, and is skipped when it is empty
            // or equal to the title.
            if (reloadedSettings.isSpeakTextLines() && hasSpeakableText(text) && !text.equals(title)) {
                speechLines.add(text);
                speakText = false;
            }
            if (reloadedSettings.isSpeakBigText()) {
                String bigTextRemainder = extractBigTextRemainder(sbn, text, store);
                if (bigTextRemainder != null) {
                    speechLines.add(bigTextRemainder);
                    speakText = false;
                }
                // The ticker is only considered inside the big-text branch.
                if (speakText && sbn.getNotification().tickerText != null) {
                    speechLines.add(sbn.getNotification().tickerText.toString());
                }
            }
        }
        // A limit of zero or less means no truncation.
        int wordLimit = SettingsStore.getWordsLimit(context);
        if (wordLimit > 0) {
            speechLines = TextHelper.truncateWords(speechLines, wordLimit);
        }
        return speechLines;
    }

    /**
     * Returns the part of the big text that was not spoken before, or null. For a notification
     * seen before, the previous big text is cut out as a literal string: previous "Hi" and now
     * "Hi\nThere" leave "\nThere", and then "There". If nothing was cut or what is left equals the
     * plain text, the result is null. For a first-seen notification, a leading copy of the text
     * plus newline is removed: text "Hi" with big text "Hi\nHow are you" gives "How are you".
     */
    private String extractBigTextRemainder(StatusBarNotification sbn, String text, boolean store) {
        CharSequence bigTextCs = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        String bigText = bigTextCs == null ? null : bigTextCs.toString();

        PendingNotification pendingNotification = findPendingNotification(sbn);
        String remainder = null;
        if (bigText != null && !bigText.equals(text)) {
            if (pendingNotification != null && pendingNotification.getBigText() != null) {
                remainder = bigText.replaceFirst(Pattern.quote(pendingNotification.getBigText()), "");
                // Only one newline is stripped, from the front if there is one there, otherwise
                // from the end.
                if (remainder.startsWith("\n")) {
                    remainder = remainder.replaceFirst("\n", "");
                } else if (remainder.endsWith("\n")) {
                    remainder = remainder.substring(0, remainder.length() - 1);
                }
                if (remainder.equals(bigText) || remainder.equals(text)) {
                    remainder = null;
                }
            } else {
                if (bigText.startsWith(text + "\n")) {
                    bigText = bigText.substring(text.length() + 1);
                }
                remainder = bigText;
            }
            // With store true the record is created on first sight, or its big text is replaced so
            // the next update is compared with this one. When the big text is missing or equals
            // the text, this block is skipped and null is returned.
            if (store && pendingNotification == null) {
                addPendingNotification(sbn);
            } else if (store && bigText != null) {
                pendingNotification.setBigText(bigText);
            }
        }
        return remainder;
    }

    /**
     * Matches on package and notification id. A notification without a title never matches, so its
     * big text is always treated as first seen.
     */
    private PendingNotification findPendingNotification(StatusBarNotification sbn) {
        PendingNotification pendingNotification = null;
        CharSequence titleCs = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = titleCs == null ? null : titleCs.toString();
        if (title != null) {
            for (int i = 0; i < pendingNotifications.size(); ++i) {
                PendingNotification p = pendingNotifications.get(i);
                if (p.getPackageName().equals(sbn.getPackageName()) && p.getId() == sbn.getId()) {
                    pendingNotification = p;
                    break;
                }
            }
        }
        return pendingNotification;
    }

    /**
     * Picks the new line from an inbox-style list. A learned order gives it directly: ascending
     * means the newest line is last, descending means it is first. Without an order, the lines are
     * compared with those recordHistory stored at the last announcement. Previous [a, b] and now
     * [a, b, c] keep the first line and change the last, so ascending is stored and c is spoken.
     * Previous [b, a] and now [c, b, a] give descending and c. Without such evidence, the first
     * and last lines are both spoken.
     */
    private LinkedList<String> extractTextLines(StatusBarNotification sbn) {
        LinkedList<String> speechLines = new LinkedList<>();
        boolean foundOrder = false;
        CharSequence textLinesCharSeq[] = (CharSequence[]) sbn.getNotification().extras.
                get(Notification.EXTRA_TEXT_LINES);

        SortOrder speakOrder = speakOrders.get(sbn.getPackageName());
        // A missing or empty list returns an empty list, so nothing is spoken after the prefix.
        if (textLinesCharSeq != null && textLinesCharSeq.length > 0) {
            if (speakOrder != null) {
                foundOrder = true;
                switch (speakOrder) {
                    case ASCENDING:
                        speechLines.add(textLinesCharSeq[textLinesCharSeq.length - 1].toString());
                        break;
                    case DESCENDING:
                        speechLines.add(textLinesCharSeq[0].toString());
                        break;
                }
            }

            if(!foundOrder) {
                PackageHistory history = packageHistory.get(sbn.getPackageName());
                // Inference needs stored lines and at least two current lines; otherwise the first
                // and last lines are spoken, or the only line.
                if (history != null && history.getTextLines().length > 0 && textLinesCharSeq.length > 1) {
                    CharSequence historyTextLines[] = history.getTextLines();

                    if ((historyTextLines.length > 1 && historyTextLines[0].toString().equals(historyTextLines[historyTextLines.length - 1].toString()))
                            || textLinesCharSeq[0].toString().equals(textLinesCharSeq[textLinesCharSeq.length - 1].toString())) {
                        // First and last line are the same, so the order can't be told.
                        speechLines = firstAndLast(textLinesCharSeq);
                    } else if (historyTextLines[0].toString().equals(textLinesCharSeq[0].toString())
                            && !historyTextLines[historyTextLines.length - 1].toString().equals(textLinesCharSeq[textLinesCharSeq.length - 1].toString())) {
                        // Evidence that the text lines are kept in ascending order. The same first line as last time, but new last line.
                        storeSpeakOrder(sbn.getPackageName(), SortOrder.ASCENDING);
                        speechLines.add(textLinesCharSeq[textLinesCharSeq.length - 1].toString());
                        // Once an order is stored, later posts from this package take the
                        // speakOrder branch above and no longer reach this comparison.
                        history.setTextLines(null);
                    } else if (!historyTextLines[0].toString().equals(textLinesCharSeq[0].toString())
                            && historyTextLines[historyTextLines.length - 1].toString().equals(textLinesCharSeq[textLinesCharSeq.length - 1].toString())) {
                        // Evidence that the text lines are kept in descending order. The same last line as last time, but new first line.
                        storeSpeakOrder(sbn.getPackageName(), SortOrder.DESCENDING);
                        speechLines.add(textLinesCharSeq[0].toString());
                        history.setTextLines(null);
                    } else {
                        speechLines = firstAndLast(textLinesCharSeq);
                    }
                } else {
                    speechLines = firstAndLast(textLinesCharSeq);
                }
            }
        }
        return speechLines;
    }

    /**
     * The caller must pass at least one line; a single line is returned once, not twice.
     */
    private LinkedList<String> firstAndLast(CharSequence[] textLinesCharSeq) {
        LinkedList<String> speechLines = new LinkedList<>();

        if (textLinesCharSeq.length > 1) {
            speechLines.add(textLinesCharSeq[0].toString());
            speechLines.add(textLinesCharSeq[textLinesCharSeq.length - 1].toString());
        } else {
            speechLines.add(textLinesCharSeq[0].toString());
        }

        return speechLines;
    }

    /**
     * Remove all pending notification (for removed applications) and clear history.
     */
    private synchronized void forgetPackage(String packageName) {
        removePendingFor(packageName);
        packageHistory.remove(packageName);
    }

    /**
     * Returns null for packages that are not in the selected set or can't be found;
     * onNotificationPosted uses that null to choose the unselected-app path.
     */
    private AppInfo createAppInfo(String packageName) {
        AppInfo appInfo = null;
        HashSet<String> packages = SettingsStore.getSelectedApps(context);

        if (packages.contains(packageName)) {
            PackageManager manager = getApplicationContext().getPackageManager();
            try {
                ApplicationInfo ai = manager.getApplicationInfo(packageName, 0);
                appInfo = new AppInfo(ai, manager);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return appInfo;
    }

    /**
     * True when the text before the first space parses as an int. "3 new messages" gives true; "3"
     * alone has no space and gives false; "12345678901 items" overflows int and gives false.
     */
    private boolean startsWithNumber(String text) {
        boolean startsWithNumber = false;
        if (text != null && text.indexOf(' ') >= 0) {
            String potentialNumber = text.substring(0, text.indexOf(' '));
            try {
                Integer.parseInt(potentialNumber);
                startsWithNumber = true;
            } catch (NumberFormatException nfe) {
            }
        }
        return startsWithNumber;
    }

    /**
     * Decides whether the notification would make a sound. On Android O and later, a non-default
     * channel needs audio attributes and a sound. It fails when its content type is unknown and
     * its usage is unknown or notification. Its importance must be unspecified or above low. The
     * default channel and older versions fall back to hasSoundDefaults, and a notification missing
     * from the current ranking fails.
     */
    private boolean passesChannelFilter(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RankingMap ranking = getCurrentRanking();

            Ranking rankingObject = new Ranking();
            if (ranking.getRanking(sbn.getKey(), rankingObject)) {
                NotificationChannel notificationChannel = rankingObject.getChannel();
                if (!defaultChannelId.equals(notificationChannel.getId())) {
                    AudioAttributes audioAttributes = notificationChannel.getAudioAttributes();
                    if (audioAttributes == null || notificationChannel.getSound() == null) {
                        return false;
                    }
                    if (audioAttributes.getContentType() == AudioAttributes.CONTENT_TYPE_UNKNOWN &&
                            (audioAttributes.getUsage() == AudioAttributes.USAGE_UNKNOWN || audioAttributes.getUsage() == AudioAttributes.USAGE_NOTIFICATION)) {
                        return false;
                    }
                    // IMPORTANCE_LOW itself fails, while DEFAULT and HIGH pass.
                    return (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_UNSPECIFIED) || (notificationChannel.getImportance() > NotificationManager.IMPORTANCE_LOW);
                }
                return hasSoundDefaults(sbn);
            }
        } else {
            return hasSoundDefaults(sbn);
        }
        return false;
    }

    /**
     * Compares with the post time stored for notifications without text lines; a package with no
     * history is never throttled.
     */
    private boolean isWithinThrottle(StatusBarNotification sbn) {
        boolean withinThrottle = false;
        PackageHistory history = packageHistory.get(sbn.getPackageName());
        if (history != null) {
            long now = sbn.getPostTime();
            long lastTime = history.getLastPostTime();
            if (now - lastTime < PackageHistory.THROTTLE_INTERVAL) {
                withinThrottle = true;
            }
        }
        return withinThrottle;
    }

    /**
     * Builds the speech this post would produce, without storing pending big text, and compares it
     * with every stored entry. A match less than THROTTLE_INTERVAL older by the notifications' own
     * when times counts as a duplicate. An older match has its time moved forward, so a text
     * repeated at regular gaps is compared with its latest appearance.
     */
    private synchronized boolean isDuplicateText(StatusBarNotification sbn, AppInfo appInfo) {
        List<HistoryEntry> historyEntries = null;
        PackageHistory history = packageHistory.get(sbn.getPackageName());
        if (history != null) {
            historyEntries = history.getEntries();
        }
        if (historyEntries != null) {
            HistoryEntry entry = new HistoryEntry(buildSpeechLines(sbn, appInfo, false), sbn.getNotification().when);
            for (HistoryEntry old : historyEntries) {
                if (entry.isSameText(old)) {
                    if (entry.getTime() - old.getTime() < PackageHistory.THROTTLE_INTERVAL) {
                        return true;
                    }
                    old.setTime(entry.getTime());
                }
            }
        }
        return false;
    }

    /**
     * Uses the announce time that is set only for text-line notifications; returns true when there
     * is no history.
     */
    private boolean isThrottleExpired(StatusBarNotification sbn) {
        boolean throttleExpired = true;

        PackageHistory history = packageHistory.get(sbn.getPackageName());
        if (history != null) {
            long now = sbn.getPostTime();
            long lastTime = history.getLastAnnounceTime();
            if (now - lastTime < PackageHistory.THROTTLE_INTERVAL) {
                throttleExpired = false;
            }
        }

        return throttleExpired;
    }

    /**
     * Text-line notifications are checked only against the announce throttle; all the other
     * filters apply to the rest.
     */
    private boolean shouldAnnounce(StatusBarNotification sbn, AppInfo appInfo) {
        boolean announce = false;

        Notification notification = sbn.getNotification();
        CharSequence titleCs = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = titleCs == null ? "" : titleCs.toString();

        if (notification.extras.get(Notification.EXTRA_TEXT_LINES) != null) {
            announce = isThrottleExpired(sbn);

        } else {
            CharSequence textCs = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            String text = textCs == null ? "" : textCs.toString();
            // Grouped notes without a sort key whose title or text starts with a number are skipped.
            if (notification.getGroup() == null || notification.getSortKey() != null
                    || !(startsWithNumber(title) || startsWithNumber(text))) {
                announce = passesChannelFilter(sbn) && !isProgress(notification)
                        && !isLegacyAction(sbn) && !isDuplicateText(sbn, appInfo)
                        && !isWithinThrottle(sbn);
            }
        }
        return announce;
    }

    /**
     * Compares defaults by equality, not as bit flags. DEFAULT_SOUND or DEFAULT_ALL alone pass,
     * while DEFAULT_SOUND combined with DEFAULT_VIBRATE equals neither and passes only if a sound
     * URI is set.
     */
    private boolean hasSoundDefaults(StatusBarNotification sbn) {
        int defaults = sbn.getNotification().defaults;
        return defaults == Notification.DEFAULT_ALL || defaults == Notification.DEFAULT_SOUND || sbn.getNotification().sound != null;
    }

    /**
     * Before Android M: a notification with actions but without category and delete intent.
     */
    private boolean isLegacyAction(StatusBarNotification sbn) {
        final Notification notification = sbn.getNotification();
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && notification.actions != null && notification.category == null && notification.deleteIntent == null);
    }

    private boolean isProgress(Notification notification) {
        return notification.category != null && notification.category.equals(Notification.CATEGORY_PROGRESS);
    }

    /**
     * Each field is set to null after it is released, so a second call skips it.
     */
    @Override
    public void onDestroy() {
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
        if (phoneReceiver != null) {
            unregisterReceiver(phoneReceiver);
            phoneReceiver = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

    /**
     * Only selected apps get their content spoken. The app-name prefix is left out when the same
     * package was spoken within the last 8 s, but the content is still spoken. The lines are then
     * built with store true, spoken and saved as history. For unselected packages, only the app
     * name may be spoken, and only if that setting is on.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!isSpeakingEnabled()) {
            return;
        }

        AppInfo appInfo = createAppInfo(sbn.getPackageName());

        ArrayList<String> speakText = new ArrayList<>();

        if (appInfo != null && shouldAnnounce(sbn, appInfo)) {

            synchronized (lock) {
                if (!(isRecentlyAnnounced(appInfo.getPackageName(), 8000))) {
                    speakText.add(0, preferences.getString("edittext_notification_prefix", ""));
                    AppSetting appSetting = SettingsStore.getAppSettings(context, appInfo.getPackageName());
                    if (appSetting == null) {
                        appSetting = new AppSetting();
                    }

                    if (appSetting.isSpeakAppName()) {
                        speakText.add(1, appInfo.getLabel());
                    }
                }

                lastPackage.recordPackage(sbn.getPackageName());
            }

            LinkedList<String> speechLines = buildSpeechLines(sbn, appInfo, true);
            speakText.addAll(speechLines);

            speak(speakText, false);
            // History is saved after speaking, so the duplicate and throttle checks of the next
            // post see this one.
            recordHistory(sbn, speechLines);
        } else if (appInfo == null) {
            if (SettingsStore.isSpeakUnselectedAppsName(context)) {
                announceNewApp(sbn);
            }
        }
    }

    /**
     * Dismissing one notification clears the pending big text for the whole package. History is
     * dropped only when it holds at most one entry, which includes text-line packages that have
     * none, so a longer record keeps its duplicate checks.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null) {
            String packageName = sbn.getPackageName();
            removePendingFor(packageName);
            PackageHistory history = packageHistory.get(packageName);
            if (history != null && history.getEntries().size() <= 1) {
                packageHistory.remove(packageName);
            }
        }
    }

    /**
     * The removal extra and the call-receiver action are handled before the stop check, so one
     * intent can carry both. Every start other than the stop action puts the service in the
     * foreground again, and START_STICKY asks the system to restart the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String removePackage = intent.getStringExtra("RemoveAppWhenPKG");

            if (removePackage != null) {
                forgetPackage(removePackage);
            }

            if ("REGISTER_CALL_RECEIVER".equals(intent.getAction())) {
                registerPhoneReceiver();
            }
        }

        if (intent != null && "STOP_NOTIFICATION_LISTENER_SERVICE".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
        } else {
            startServiceForeground();
        }

        return START_STICKY;
    }

    /**
     * Both callers pass false for skipMuteController.
     */
    private void speak(ArrayList<String> strings, boolean skipMuteController) {
        TTS.startSpeaking(context, strings, skipMuteController, true);
    }

    /**
     * All three conditions must hold; the in-call part is false while no phone receiver exists.
     */
    private boolean isSpeakingEnabled() {
        return !isInCall() && SpeakCondition.canSpeak(context, false) && !SpeakCondition.isInSilentHours(context);
    }

    boolean isInCall() {
        return phoneReceiver != null && phoneReceiver.isInCall();
    }
}
