/*
 * Runs a Quick Settings tile that turns the notification listener on and off, keeping the tile's
 * look in line with a stored switch flag. A tap on an inactive tile starts the listener if
 * notification access is granted, or opens the system access screen if it is not. A tap on an
 * active tile stops the listener. Both paths write the flag through SettingsStore, which the
 * Preferences module also sets, and onStartListening redraws the tile from that flag each time the
 * tile is shown.
 */
package com.belnofen.speakify.listener;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.speech.NotificationListenerHelper;
import app.speech.NotificationPermissions;
import app.speech.SettingsStore;

public class SwitchTileService extends TileService {
    /**
     * Without notification access, the flag and tile are left as they are and the system settings
     * screen opens instead, so the tile stays inactive until a later tap.
     */
    private void enableOrOpenSettings() {
        boolean serviceEnabled = NotificationPermissions.isNotificationListenerEnabled(getApplicationContext());
        if (serviceEnabled) {
            Intent serviceIntent = new Intent(getApplicationContext(), NotificationListener.class);
            NotificationListenerHelper.startService(getApplicationContext(), serviceIntent);
            SettingsStore.setSwitchService(getApplicationContext(), true);
            updateTileState(Tile.STATE_ACTIVE);
        } else {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // The activity is started from a service context rather than an activity, which needs
            // a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(intent);
        }
    }

    private void updateTileState(int state) {
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound, and then nothing is drawn.
        if (tile != null) {
            tile.setState(state);
            Icon icon = tile.getIcon();
            // Any state other than active, unavailable included, gets the gray tint.
            if (state != Tile.STATE_ACTIVE) {
                icon.setTint(Color.GRAY);
            } else {
                icon.setTint(Color.WHITE);
            }
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        Tile tile = getQsTile();
        if (tile != null) {
            int tileState = tile.getState();
            switch (tileState) {
                case Tile.STATE_INACTIVE:
                    // On a locked secure device, the system asks the user to unlock first and runs
                    // the enabling step only after the unlock succeeds.
                    if (isLocked() && isSecure()) {
                        unlockAndRun(new Runnable() {
                            @Override
                            public void run() {
                                enableOrOpenSettings();
                            }
                        });
                    } else {
                        enableOrOpenSettings();
                    }
                    break;
                case Tile.STATE_ACTIVE:
                    NotificationListener.stopListener(getApplicationContext());
                    SettingsStore.setSwitchService(getApplicationContext(), false);
                    updateTileState(Tile.STATE_INACTIVE);
                    break;
                // Other states, such as unavailable, are reset to inactive without starting or
                // stopping the listener.
                default:
                    updateTileState(Tile.STATE_INACTIVE);
                    break;
            }
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The flag may have changed from the app while the tile was hidden, so the tile state is
        // taken from storage, not from the tile's previous state.
        boolean isSpeakiOn = SettingsStore.isSwitchService(getApplicationContext());
        if (isSpeakiOn) {
            updateTileState(Tile.STATE_ACTIVE);
        } else {
            updateTileState(Tile.STATE_INACTIVE);
        }
    }
}
