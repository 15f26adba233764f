/*
 * Decides from settings and live device state whether speech may play now. canSpeak joins the
 * master switch, the screen rule unless the caller skips it, and output availability;
 * isInSilentHours is a separate check that canSpeak does not include. Nothing is cached, so each
 * call reads preferences and system services afresh.
 */
package app.speech;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import bluetooth.BluetoothStateReceiver;
import model.SilentHour;
import output.OutputType;

public class SpeakCondition {

    public static boolean canSpeak(Context context, boolean ignoreScreenCondition) {
        return SettingsStore.isSwitchService(context) && (ignoreScreenCondition || shouldSpeakOnScreenState(context)) && isAudioOutputAvailable(context);
    }

    public static boolean isAudioOutputAvailable(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With the speaker output on, speech is allowed whenever the ringer is not silent, and in
        // silent mode a wired headset or A2DP still counts; the other two flags are then never
        // consulted. Otherwise a headset counts only with its own flag set, and Bluetooth only
        // with its flag and a selected device connected.
        boolean[] speakOutputs = SettingsStore.getSpeakOutputs(context);
        //noinspection ConstantConditions
        if (speakOutputs[OutputType.speaker]) {
            if (!isRingerSilent(context)) {
                return true;
            }
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        } else if (speakOutputs[OutputType.wiredHeadset] && audioManager.isWiredHeadsetOn()) {
            return true;
        } else
            return speakOutputs[OutputType.selectedBluetooth] && isSelectedDeviceConnected(context);
    }

    public static boolean shouldSpeakOnScreenState(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // With the screen on, speech needs the user's setting; with the screen off it is always
        // allowed.
        return SettingsStore.isSwitchScreenOn(context) || !pm.isScreenOn();
    }

    public static boolean isInSilentHours(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Returns at the first active SilentHour; with none stored the answer is false.
        for (SilentHour hour : SettingsStore.getSilentHours(context))
            if (hour.isActive(calendar))
                return true;
        return false;
    }

    public static boolean isRingerSilent(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Before M only the ringer mode counts; from M on, a normal ringer with the priority-only
        // interruption filter also counts as silent.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return !(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return !(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                    (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_PRIORITY));
        }
    }

    public static boolean isSelectedDeviceConnected(Context context) {
        List<String> selectedBluetoothDevicesAddresses = SettingsStore.getSelectedBluetoothDevicesAddresses(context);
        Set<String> connectedBluetoothDevicesAddresses = BluetoothStateReceiver.getConnectedDevices();

        // True when any selected address is among the connected devices; an empty selection always
        // gives false.
        for (String deviceAddress : selectedBluetoothDevicesAddresses) {
            if (connectedBluetoothDevicesAddresses.contains(deviceAddress)) {
                return true;
            }
        }

        return false;
    }
}
