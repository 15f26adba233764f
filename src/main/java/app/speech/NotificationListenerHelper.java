package app.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationListenerHelper {
    /**
     * From Android O on, a service started in the background must go to the foreground.
     */
    public static void startService(Context context, Intent intent) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
