/*
 * Builds the app's notifications on one low-importance channel: an ongoing notice for services
 * running in the foreground, and a notice that speech ended too soon, shown only when the user's
 * setting allows it. Both go through builder, which gives the small icon and the app name as
 * title, and each first ensures the channel exists, since from Android O a notification needs its
 * channel.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.belnofen.speakify.R;

import app.speech.SettingsStore;

public class NotificationHelper {
    /**
     * The same id is used to create the channel and to build every notification, so they must stay
     * equal.
     */
    private static final String CHANNEL_ID = "speakify";

    public static void createNotificationChannel(Context context) {
        // Before Android O there are no channels and this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            // Creating a channel whose id already exists adds no second channel, so calling this
            // before each notification is harmless.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The notification of the services that run in the foreground.
     */
    public static Notification buildServiceNotification(Context context) {
        // The channel is created before building so it exists when the notification is posted.
        createNotificationChannel(context);
        // The title stays the app name from builder; ongoing keeps the user from swiping the
        // notice away.
        return builder(context)
                .setContentText(context.getString(R.string.notification_service_running))
                .setOngoing(true)
                .build();
    }

    /**
     * Tells the user that speech ended too soon, unless they have turned this notice off.
     */
    public static void notifyUser(Context context) {
        // With the setting off, no channel is created and nothing is posted.
        if (!SettingsStore.isShowTtsUnsupportedLanguageNotification(context)) {
            return;
        }
        createNotificationChannel(context);
        Notification notification = builder(context)
                .setContentTitle(context.getString(R.string.notification_tts_title))
                .setContentText(context.getString(R.string.notification_tts_text))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means a later notice replaces the earlier one instead of adding another.
        manager.notify(NotificationId.TTS_UNSUPPORTED_LANGUAGE.getId(), notification);
    }

    private static Notification.Builder builder(Context context) {
        // The channel constructor exists only from Android O, so older versions use the one
        // without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // The app name is a default title; notifyUser sets its own title afterwards, and the later
        // call wins.
        return builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.app_name));
    }
}
