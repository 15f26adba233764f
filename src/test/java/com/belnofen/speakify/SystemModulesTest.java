/*
 * Tests the Bluetooth, package and permission native modules through promises, with Robolectric's
 * package manager, Bluetooth adapter, secure settings and permission grants set up as the system
 * would. TestApp.module launches MainActivity and looks up a module by its JS name.
 * TestApp.resolve passes a promise and returns whatever the module resolved it with, or
 * "unresolved". The package manager test checks the app list; the Bluetooth tests check status and
 * paired devices. The permission tests check how access is judged and the order in which it is
 * asked for.
 */
package com.belnofen.speakify;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Base64;

import com.belnofen.speakify.listener.NotificationListener;
import com.belnofen.speakify.reactnative.module.RNBluetoothManager;
import com.belnofen.speakify.reactnative.module.RNPackageManager;
import com.belnofen.speakify.reactnative.module.RNPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.belnofen.speakify.TestApp.context;
import static com.belnofen.speakify.TestApp.resolve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemModulesTest {
    @Test
    public void installedAppsAreTheLaunchableOnesWithPngIcons() {
        // Launches MainActivity and looks up the module by the name JS uses.
        RNPackageManager packageManager = TestApp.module("PackageManager");
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        packages.installPackage(app("com.example.chat", "Chat"));
        // Both packages are installed, but only chat gets a launcher activity below; daemon, with
        // none, must be left out of the list.
        packages.installPackage(app("com.example.daemon", "Daemon"));
        ComponentName launcher = new ComponentName("com.example.chat", "com.example.chat.Main");
        packages.addActivityIfNotPresent(launcher);
        // A MAIN action with a LAUNCHER category is what makes an activity show in the launcher.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        @SuppressWarnings("unchecked")
        List<Map<String, String>> apps = (List<Map<String, String>>) resolve(packageManager::getInstalledApps);

        Map<String, String> chat = apps.stream().filter(app -> app.get("packageName").equals("com.example.chat")).findFirst().get();
        assertEquals("Chat", chat.get("name"));
        // The icon is Base64 text of a PNG, so its first four bytes must be the PNG signature's
        // start: 0x89, 'P', 'N', 'G'.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Base64.decode(chat.get("icon"), 0), 4));
        assertEquals(0, apps.stream().filter(app -> app.get("packageName").equals("com.example.daemon")).count());
    }

    /**
     * nonLocalizedLabel gives the app a label with no string resources behind it, so label lookups
     * return "Chat" or "Daemon" as given.
     */
    static PackageInfo app(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void bluetoothStatusTellsMissingOffAndOn() {
        RNBluetoothManager bluetooth = TestApp.module("BluetoothManager");
        // Robolectric's default adapter exists but is off, giving NOT_ENABLED.
        assertEquals("NOT_ENABLED", resolve(bluetooth::getBluetoothStatus));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("OK", resolve(bluetooth::getBluetoothStatus));

        // The supported flag is static in the shadow, so it is set back to true before the test
        // ends.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("NOT_SUPPORTED", resolve(bluetooth::getBluetoothStatus));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void pairedDevicesHaveNameAndAddress() {
        RNBluetoothManager bluetooth = TestApp.module("BluetoothManager");
        // A device is only known by its address until it is named; that address is handed back
        // unchanged.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));

        // Each bonded device turns into one map holding just its name and address.
        assertEquals(List.of(Map.of("name", "Car", "address", "00:11:22:33:44:55")), resolve(bluetooth::getPairedDevices));
    }

    @Test
    public void notificationAccessNeedsTheListenerEnabledAndPhoneState() {
        RNPermissions permissions = TestApp.module("Permissions");
        // The listener is enabled in secure settings, yet phone-state access is still missing, so
        // access is false.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context(), NotificationListener.class).flattenToString());
        assertEquals(false, resolve(permissions::IsHaveNotificationAccess));

        shadowOf(TestApp.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Listener enabled and phone state granted: both parts hold, so access is true.
        assertEquals(true, resolve(permissions::IsHaveNotificationAccess));

        // Another app's listener alone does not count; the entry must name this app's
        // NotificationListener.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners", "other/.Listener");
        assertEquals(false, resolve(permissions::IsHaveNotificationAccess));
    }

    @Test
    public void callerIdNeedsPhoneStateAndContacts() {
        RNPermissions permissions = TestApp.module("Permissions");
        shadowOf(TestApp.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Phone state alone is not enough; contacts access is also needed.
        assertEquals(false, resolve(permissions::isHaveCallerIdPermissions));

        shadowOf(TestApp.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(true, resolve(permissions::isHaveCallerIdPermissions));
    }

    @Test
    public void grantingAccessAsksForPhoneStateFirstThenOpensListenerSettings() {
        RNPermissions permissions = TestApp.module("Permissions");
        // Without phone-state access, the first call only asks for that permission.
        permissions.GrantNotificationAccess();

        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(TestApp.activity).getLastRequestedPermission().requestedPermissions);
        // The request shows as one started activity with the system's permission-request action;
        // nothing else is started, so listener settings stay closed.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(TestApp.activity.getApplication()).getNextStartedActivity().getAction());
        assertNull(shadowOf(TestApp.activity.getApplication()).getNextStartedActivity());

        shadowOf(TestApp.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once phone state is granted, the same call skips the request and opens notification
        // listener settings.
        permissions.GrantNotificationAccess();

        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(TestApp.activity.getApplication()).getNextStartedActivity().getAction());
    }
}
