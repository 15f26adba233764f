/*
 * Keeps a static set of connected device addresses up to date from Bluetooth broadcasts: adds on
 * an ACL connect, removes on a disconnect or disconnect request, and clears all when the adapter
 * turns off.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the addresses of the connected Bluetooth devices from the system's broadcasts.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * The synchronized wrapper locks each single call; iterating over it still needs a
     * synchronized block on the set.
     */
    private static final Set<String> connectedDevices = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Returns the live set, not a copy, so callers see later changes.
     */
    public static Set<String> getConnectedDevices() {
        return connectedDevices;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra gives -1, which never equals STATE_OFF, so only a real off
            // state clears the set.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                connectedDevices.clear();
            }
            // Adapter state broadcasts end here; no device extra is read from them.
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // Being a set, a repeated connect for the same address leaves one entry.
            connectedDevices.add(device.getAddress());
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            connectedDevices.remove(device.getAddress());
        }
    }
}
