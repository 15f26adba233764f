/*
 * Copies the headset checkbox into the headset slot of the shared enabledOutputs array on each
 * click.
 */
package com.belnofen.speakify;

import android.view.View;
import android.widget.CheckBox;

public class HeadsetClickListener implements View.OnClickListener {
    private final SpeakOutputPreference preference;
    private final CheckBox headset;

    public HeadsetClickListener(SpeakOutputPreference preference, CheckBox headset) {
        this.preference = preference;
        this.headset = headset;
    }

    @Override
    public void onClick(View view) {
        // The click has already toggled the box, so isChecked gives the new state. The write goes
        // straight into the preference's own array.
        preference.enabledOutputs[SpeakOutputPreference.HEADSET] = headset.isChecked();
    }
}
