/*
 * Gives JavaScript a "BluetoothManager" module that makes two reads of the default Bluetooth
 * adapter: a status string and the list of bonded devices. Neither call keeps state between calls.
 * Each fetches the adapter afresh and resolves its promise once.
 */
package com.belnofen.speakify.reactnative.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.List;

public class RNBluetoothManager extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public RNBluetoothManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "BluetoothManager";
    }

    @ReactMethod
    public void getBluetoothStatus(Promise promise) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String status;
        // A null adapter means the device has no Bluetooth. It is checked first so that isEnabled
        // is never called on null; for example, hardware that is present but switched off gives
        // NOT_ENABLED.
        if (adapter == null) {
            status = "NOT_SUPPORTED";
        } else if (!adapter.isEnabled()) {
            status = "NOT_ENABLED";
        } else {
            status = "OK";
        }
        promise.resolve(status);
    }

    @ReactMethod
    public void getPairedDevices(Promise promise) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set is copied into a list, and each device becomes a map holding its name and
        // address, so having no bonded devices gives an empty array.
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        WritableArray array = new WritableNativeArray();
        for (BluetoothDevice device :
                devices) {
            WritableMap map = new WritableNativeMap();
            map.putString("name", device.getName());
            map.putString("address", device.getAddress());
            array.pushMap(map);
        }
        promise.resolve(array);
    }
}
