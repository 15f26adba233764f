/*
 * Tests the quick-settings tile and the package-removal receiver. shownTile() creates the tile
 * service, gives its tile the manifest's icon and starts listening, as the system does when the
 * tile is shown. With phone-state access and the listener enabled, a click flips the saved switch
 * and starts or stops NotificationListener; without access it opens listener settings instead.
 * removed() sends the removal broadcast straight to the receiver. A real removal, unlike a
 * replacement, takes the app out of the settings and tells the listener.
 */
package com.belnofen.speakify;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import com.belnofen.speakify.listener.NotificationListener;
import com.belnofen.speakify.listener.PackageChangeReceiver;
import com.belnofen.speakify.listener.SwitchTileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import app.speech.SettingsStore;
import model.AppSetting;

import static com.belnofen.speakify.TestApp.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TileAndReceiverTest {
    /**
     * The tile as the system shows it: with the manifest's icon.
     */
    private static SwitchTileService shownTile() {
        SwitchTileService tileService = Robolectric.buildService(SwitchTileService.class).create().get();
        tileService.getQsTile().setIcon(Icon.createWithResource(context(), R.drawable.ic_tile));
        // The tile state is read from the saved switch when listening starts, so tests check it
        // right after this.
        tileService.onStartListening();
        return tileService;
    }

    @Test
    public void withAccessTheTileTurnsTheListenerOnAndOff() throws InterruptedException {
        // Access means phone-state permission plus this app's listener enabled, the same pair the
        // Permissions module checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context(), NotificationListener.class).flattenToString());
        SwitchTileService tileService = shownTile();
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());

        // Turning on saves the switch, marks the tile active and starts NotificationListener.
        tileService.onClick();
        assertTrue(SettingsStore.isSwitchService(context()));
        assertEquals(Tile.STATE_ACTIVE, tileService.getQsTile().getState());
        assertEquals(NotificationListener.class.getName(), TestApp.startedServices(1).get(0).getComponent().getClassName());

        tileService.onClick();
        assertFalse(SettingsStore.isSwitchService(context()));
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());
        // Turning off starts the listener again, but with the action that tells it to stop.
        assertEquals("STOP_NOTIFICATION_LISTENER_SERVICE", TestApp.startedServices(1).get(0).getAction());
    }

    @Test
    public void withoutAccessTheTileOpensTheListenerSettings() {
        SwitchTileService tileService = shownTile();
        // Without access nothing is switched; the click only opens the settings where access is
        // granted.
        tileService.onClick();

        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(SettingsStore.isSwitchService(context()));
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());
    }

    @Test
    public void theTileShowsTheSwitchWhenShown() {
        // Saved before the tile exists, so only the read in onStartListening can make it active.
        SettingsStore.setSwitchService(context(), true);

        assertEquals(Tile.STATE_ACTIVE, shownTile().getQsTile().getState());
    }

    /**
     * The system's broadcast, which reaches the manifest's receiver (Robolectric delivers only
     * explicit broadcasts to manifest receivers).
     */
    private static void removed(boolean replacing) {
        // EXTRA_REPLACING tells a package update from a real removal; the explicit component is
        // what lets the manifest receiver get it.
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.chat"))
                .putExtra(Intent.EXTRA_REPLACING, replacing).setComponent(new ComponentName(context(), PackageChangeReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRemovedSelectedAppLeavesTheSettingsAndTheListener() throws InterruptedException {
        SettingsStore.setSwitchService(context(), true);
        SettingsStore.addSelectedApp(context(), "com.example.chat");
        SettingsStore.addSelectedApp(context(), "com.example.mail");
        SettingsStore.setAppSettings(context(), "com.example.chat", new AppSetting());

        // A replacement is an update, so the selected apps keep chat.
        removed(true);
        assertEquals(Set.of("com.example.chat", "com.example.mail"), SettingsStore.getSelectedApps(context()));

        // A real removal drops chat from the selected apps and removes its per-app settings.
        removed(false);
        assertEquals(Set.of("com.example.mail"), SettingsStore.getSelectedApps(context()));
        assertNull(SettingsStore.getAppSettings(context(), "com.example.chat"));
        List<Intent> started = TestApp.startedServices(1);
        // The listener is started with RemoveAppWhenPKG naming the removed package, one start for
        // the one app.
        assertEquals(List.of("com.example.chat"), started.stream().map(intent -> intent.getStringExtra("RemoveAppWhenPKG")).toList());
    }
}
