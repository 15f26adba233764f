/*
 * Checks the permissions behind notification reading and opens the system screen where the user
 * grants notification access. Listener access counts as enabled only together with the phone state
 * permission, and openNotificationSettings asks for that permission before opening the screen.
 */
package app.speech;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.belnofen.speakify.listener.NotificationListener;

public class NotificationPermissions {
	private final static String[] phonePermissions = new String[]{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CONTACTS
	};

	public static void openNotificationSettings(ReactApplicationContext reactContext) {
		try {
			if (!hasPhoneStatePermission(reactContext)) {
				// The request shows a dialog without waiting for the answer, so the check below
				// usually still fails on the first call and the method returns; the screen opens
				// on a later call once granted.
				ActivityCompat.requestPermissions(reactContext.getCurrentActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
				if (!hasPhoneStatePermission(reactContext))
					return;
			}
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			reactContext.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// Used when no activity handles the generic action: it names the Settings app's
			// notification access activity directly and selects its fragment through an extra.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
			intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
			reactContext.startActivity(intent);
		}
	}

	public static boolean isNotificationListenerEnabled(Context mContext) {
		// The setting lists enabled listener components as one string, or null when none; a
		// substring match on package/class finds this one.
		String enabledListeners = Settings.Secure.getString(mContext.getContentResolver(), "enabled_notification_listeners");
		String myListener = mContext.getPackageName() + "/" + NotificationListener.class.getName();
		return (enabledListeners != null && enabledListeners.contains(myListener)) && hasPhoneStatePermission(mContext);
	}

	public static boolean hasPhoneStatePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermissions(Context context) {
		for (String permission : phonePermissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
