/*
 * Copies the Bluetooth checkbox into the Bluetooth slot of the shared enabledOutputs array on each
 * click.
 */
package com.belnofen.speakify;

import android.view.View;
import android.widget.CheckBox;

public class BluetoothClickListener implements View.OnClickListener {
    private final SpeakOutputPreference preference;
    private final CheckBox bluetooth;

    public BluetoothClickListener(SpeakOutputPreference preference, CheckBox bluetooth) {
        this.preference = preference;
        this.bluetooth = bluetooth;
    }

    @Override
    public void onClick(View view) {
        // The click has already toggled the box, so isChecked gives the new state. The array is
        // the preference's own, so the change is seen by every holder of that preference.
        preference.enabledOutputs[SpeakOutputPreference.BLUETOOTH] = bluetooth.isChecked();
    }
}
