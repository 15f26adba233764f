package com.belnofen.speakify;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import app.speech.SettingsStore;
import model.AppInfo;
import model.PendingNotification;

/**
 * Listener service that reads notifications aloud. Only apps in the selected list are spoken, and
 * only while speaking is enabled, the ringer is audible and a chosen audio output is available.
 */
public class NotificationListener extends NotificationListenerService {
	Context context;
	boolean paused = false;
	private SharedPreferences pref;


	/**
	 * Listens for PHONE_STATE broadcasts. It runs from onCreate and again from onStartCommand when
	 * the intent asks for it, and each call registers the same receiver again.
	 */
	private void registerCallReceiver() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		registerReceiver(phoneReceiver, intentFilter);
	}

	// once we have the final text string, it's time to speak!
	private void speakInBackground(final ArrayList<String> textToSpeak, boolean flushFirst) {
		// short pause before the text is handed to the speaking thread
		try {
			// Runs on the thread that delivered the notification, so every notification posted is
			// held up by one second before its text is handed on.
			Thread.sleep(1000);
		}
		catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Thread speakThread;
		// Each call starts a new thread, so two notifications close together can be spoken by
		// threads that overlap.
		speakThread = new Thread(new SpeakTask(this, textToSpeak, flushFirst));
		speakThread.start();

	}

	/**
	 * Filters out notifications that would be noise. Grouped ones with a leading number and no
	 * sort key are dropped, as are ones not newer than the app's last seen time. Progress
	 * notifications are dropped on API 20 and up.
	 */
	private boolean shouldSpeak(StatusBarNotification sbn) {
		Notification notification = sbn.getNotification();
		String tmpTitle = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
		CharSequence tmpText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
		String text = tmpText == null ? "" : tmpText.toString();

		boolean speakNotification = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			//for backward compatibility
			speakNotification = !startsWithNumber(tmpTitle);
		} else {
			// Only grouped notifications go through the number and throttle checks, so isThrottled
			// never sees ungrouped ones.
			if (notification.getGroup() != null) {

				// without a sort key, don't speak a title or text that starts with a number
				if (notification.getSortKey() == null && (startsWithNumber(tmpTitle) || startsWithNumber(text))) {
					speakNotification = false;

				}
				// don't speak a notification that isn't newer than the app's last one
				else if (isThrottled(sbn.getPackageName(), notification.when)) {
					speakNotification = false;
				} else {
					speakNotification = true;
				}
			} else {
				// notifications without a group are spoken
				speakNotification = true;
			}

			// Applied last so that it overrides whatever the group checks decided.
			if (notification.category != null && notification.category.equals(Notification.CATEGORY_PROGRESS)) {
				speakNotification = false;
			}
		}
		return speakNotification;
	}

	/**
	 * True whenever the text is non-empty, whether or not big text is enabled or carried; the big
	 * text remainder leaves out what the text says. An empty text always gives false.
	 */
	private boolean hasBigText(String text) {
		boolean hasExtendedText = false;

		// the text is spoken on its own, with or without big text
		if (!text.isEmpty()) {
			hasExtendedText = true;
		}
		return hasExtendedText;
	}

	/**
	 * Repeat means the same text within 8000 ms of the last one spoken. For example, a
	 * notification 5 s after one from the same app is a repeat, and one 9 s after is not. The
	 * equal case at exactly 8000 ms still counts as a repeat.
	 */
	private boolean isRepeat(String text) {
		Date currentTime = new Date();
		long currentMillis = currentTime.getTime();
		if (currentMillis - lastSpokenTime <= 8000) {
			if (lastSpokenText.equals(text)) {

				return true;
			}
		}
		return false;
	}

	// last notification time per app, used by isThrottled
	private List<PendingNotification> recentNotifications = new ArrayList<PendingNotification>();

	/**
	 * Checks whether a notification of this app should be skipped because
	 * it isn't newer than the last one seen for the app
	 *
	 * @param pkg
	 * @param when
	 * @return true if throttled otherwise false
	 */
	private synchronized boolean isThrottled(String pkg, long when) {

		PendingNotification recent = null;
		// If more than one entry matched, the last one would win. Only one entry per package is
		// ever added here, though.
		for (int i = 0; i < recentNotifications.size(); i ++) {
			if (recentNotifications.get(i).getPackageName().equals(pkg)) {
				recent = recentNotifications.get(i);
			}
		}
		if (recent != null) {

			if (recent.getWhen() < when) {
				// update the item with the new time
				recent.setWhen(when);
			} else {
				return true;
			}
		} else {
			// we need to start keeping track of the app
			recent = new PendingNotification();
			recent.setPackageName(pkg);
			recent.setWhen(when);

			recentNotifications.add(recent);
		}
		return false;

	}

	/**
	 * Returns the part of the big text that should still be spoken, or null,
	 * and stores or updates the pending notification for later comparison
	 *
	 * @param sbn the notification object
	 * @param text the basic notification text
	 * @return
	 */
	private String getBigTextRemainder(StatusBarNotification sbn, String text) {
		String remainder = null;
		String bigText;
		Bundle extras = sbn.getNotification().extras;
		CharSequence tmpBigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		bigText = tmpBigText == null ? null : tmpBigText.toString();
		PendingNotification notification = findPendingNotification(sbn);
		if (bigText != null && SpeakUtils.isBigTextEnabled(context) && !bigText.equals(text)) {
			if (notification == null || notification.getBigText() == null) {
				// the text is spoken already, so big text that starts with it gives only the rest
				remainder = bigText.startsWith(text + "\n") ? bigText.substring(text.length() + 1) : bigText;
			} else {

				// Pattern.quote makes the stored text match literally, so regex characters in the
				// message can't break the replace.
				String temp_text = bigText.replaceFirst(Pattern.quote(notification.getBigText()), "");
				// get rid of a leading or trailing newline
				if (temp_text.startsWith("\n")) {
					temp_text = temp_text.replaceFirst("\n", "");
				} else if (temp_text.endsWith("\n")) {
					temp_text = temp_text.substring(0, temp_text.length() - 1);
				}
				if (!temp_text.equals(bigText) && !temp_text.equals(text)) {

					remainder = temp_text;
				}
			}
		}
		// This runs even when nothing is returned, so the next update can be compared against the
		// latest big text.
		if (notification == null) {
			storePendingNotification(sbn);
		} else if (bigText != null) {
			// this notification already exists, let's just update the bigtext
			notification.setBigText(bigText);

		}
		return remainder;
	}

	/**
	 * Create new instance of {@link PendingNotification} class for notifications
	 * where the text can get cut off by previous notifications. This allows preserving
	 * the bigtext so we only read the difference after the notification is updated
	 *
	 * @param sbn
	 */
	private void storePendingNotification(StatusBarNotification sbn) {
		String bigText;
		Notification notification = sbn.getNotification();
		String title = notification.extras.getString(Notification.EXTRA_TITLE);


		// read as a char sequence, as the lookups do, so styled big text is stored too
		CharSequence tmpBigText = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		bigText = tmpBigText == null ? null : tmpBigText.toString();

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
	 * Speaking needs three things: the setting is on, the ringer is normal and not in
	 * priority-only mode, and one chosen output is usable. An enabled speakers output is enough on
	 * its own. Headset and bluetooth also need the device to be connected.
	 */
	final boolean isAllowedToSpeak() {
		boolean enabled = SettingsStore.isSwitchService(context) && isRingerAudible();

		// only speak the notification if a selected audio output is available
		if (enabled) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			boolean[] enabledOutputs = SettingsStore.getSpeakOutputs(context);
			// phone speaker is enabled elsewise headphones/bluetooth
			// and they're plugged in
			enabled = enabledOutputs[SpeakOutputPreference.SPEAKERS]
					  || (enabledOutputs[SpeakOutputPreference.HEADSET] && am.isWiredHeadsetOn()) || (enabledOutputs[SpeakOutputPreference.BLUETOOTH] && am.isBluetoothA2dpOn());
		}
		return enabled;
	}

	/**
	 * method to detect whether or not the first word of the text is a number
	 */
	private boolean startsWithNumber(String titleText) {
		if (titleText != null) {
			int first_space = titleText.indexOf(' ');
			String firstword = "";
			boolean firstword_is_number = false;

			if (first_space >= 0) {
				firstword = titleText.substring(0, first_space);
				try {
					Integer.parseInt(firstword);
					firstword_is_number = true;
				} catch (NumberFormatException nfe) {
					firstword_is_number = false;
				}
				if (firstword_is_number) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Guards lastSpokenTime and lastSpokenText in onNotificationPosted.
	 */
	Object lock = new Object();
	private long lastSpokenTime = 0;
	private String lastSpokenText = "";
	private List<PendingNotification> pendingNotifications = new ArrayList<PendingNotification>();


	/**
	 * Finds the stored pending notification with the same package and title,
	 * or returns null if there is none
	 *
	 * @param sbn
	 */
	private PendingNotification findPendingNotification(StatusBarNotification sbn) {
		Notification notification = sbn.getNotification();
		String title = notification.extras.getString(Notification.EXTRA_TITLE);
		if (title != null) {
			for (int i = 0; i < pendingNotifications.size(); i ++) {
				PendingNotification pending = pendingNotifications.get(i);
				// A stored entry always has a title, because storePendingNotification requires
				// one.
				if (pending.getPackageName().equals(sbn.getPackageName()) && pending.getTitle().equals(title)) {
					// we have found the notification
					return pending;
				}
			}
		}
		return null;
	}

	/**
	 * Drops every entry for the package. This is why removing any notification resets the big-text
	 * tracking for the whole app.
	 */
	private synchronized void removePendingFor(String pkg) {
		// remove the pending notifications
		Iterator<PendingNotification> i = pendingNotifications.iterator();
		while (i.hasNext()) {
			if (i.next().getPackageName().equals(pkg)) {
				i.remove();
			}
		}
	}

	private boolean isRingerAudible() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// on Android 5 and later the interruption filter is checked as well
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// Priority-only mode counts as not audible.
			return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && getCurrentInterruptionFilter() != NotificationListenerService.INTERRUPTION_FILTER_PRIORITY;
		} else {
			return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		}
	}

	/**
	 * Removes only the first match, which is enough because isThrottled keeps one entry per
	 * package.
	 */
	private synchronized void removeRecent(String pkg) {
		// remove the recent notification time of the app
		for (int i = 0; i < recentNotifications.size(); i ++) {
			PendingNotification n = recentNotifications.get(i);
			if (n.getPackageName().equals(pkg)) {
				recentNotifications.remove(i);
				break;
			}
		}
	}

	private AppInfo findAppInfo(String packageName) {
		List<AppInfo> apps = SpeakUtils.getSelectedApps(context);
		// search through all the already selected apps for this one
		if (apps != null) {
			for (AppInfo app : apps) {
				if (app.getPackageName().equals(packageName)) {
					return app;
				}
			}

		}
		return null;
	}

	private PhoneStateReceiver phoneReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		phoneReceiver = new PhoneStateReceiver(this);
		// register for the phone calls receiver
		registerCallReceiver();
	}

	@Override
	public void onDestroy() {
		if (phoneReceiver != null) {
			// Cleared to null so that a second onDestroy doesn't try to unregister again.
			unregisterReceiver(phoneReceiver);
			phoneReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// These checks come first so that nothing is looked up or tracked while speaking is off.
		if (paused || !isAllowedToSpeak()) { // don't speak the notification if read aloud is disabled, or if phone is in vibrate or silent mode, or if the selected output is not on
			return;
		}
		AppInfo appInfo = findAppInfo(sbn.getPackageName());
		if (appInfo == null || !shouldSpeak(sbn)) { // the app isn't in the list, ignore
			return;
		}

		boolean readMessage = true;

		Bundle extras = sbn.getNotification().extras;
		String title = extras.getString(Notification.EXTRA_TITLE);
		CharSequence textSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
		String temp_text = textSequence == null ? "" : textSequence.toString();

		/**
		 * First we'll check to see if we should speak app's name for the notification
		 */

		ArrayList<String> textToSpeak = new ArrayList<String>();
		// The app name is spoken only if it wasn't the last text spoken within 8 s. The time is
		// refreshed even when the name is skipped, so a steady stream of notifications from one
		// app keeps the name silent.
		synchronized (lock) {
			// ensure we don't speak the same app name that we just read
			boolean isRepeat = isRepeat(appInfo.getLabel());
			if (!isRepeat) {
				// speak the prefix and the app's name
				textToSpeak.add(pref.getString("edittext_prefix", "") );
				textToSpeak.add(appInfo.getLabel());
			}

			Date currentTime = new Date();

			lastSpokenTime = currentTime.getTime();
			lastSpokenText = appInfo.getLabel();
		}
		// if notification title is not the same as application name, then read it.
		if (!appInfo.getLabel().equals(title)) {
			textToSpeak.add(title);
			readMessage = false;
		}
		if (hasBigText(temp_text)) {
			textToSpeak.add(temp_text);
			readMessage = false;
		}

		// Called for every spoken notification, since it also stores or updates the pending entry.
		String remainder = getBigTextRemainder(sbn, temp_text);
		if (remainder != null) {
			textToSpeak.add(remainder);
			readMessage = false;
		}

		// Ticker text is a fallback used only when nothing else was added.
		if (readMessage && sbn.getNotification().tickerText != null) {
			textToSpeak.add(sbn.getNotification().tickerText.toString());
		}


		boolean flush = false;

		speakInBackground(textToSpeak, flush);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		super.onNotificationRemoved(sbn);
		// drop the pending notifications of the app once a notification is removed
		removePendingFor(sbn.getPackageName());

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// An intent can ask the service to forget one app's tracked state, or to register the
			// call receiver again.
			String pkg = intent.getStringExtra("RemoveAppWhenPKG");
			boolean register = intent.getBooleanExtra("RegisterCallReceiver", false);
			if (pkg != null) {
				removePendingFor(pkg);
				// forget the app's last notification time
				removeRecent(pkg);
			}
			if (register) {
				registerCallReceiver();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}
}
