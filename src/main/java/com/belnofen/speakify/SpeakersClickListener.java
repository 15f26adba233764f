/*
 * Stores the speakers checkbox in the shared enabledOutputs array and greys the headset and
 * Bluetooth boxes out while speakers is ticked.
 */
package com.belnofen.speakify;

import android.view.View;
import android.widget.CheckBox;

/**
 * Speakers alone allow speaking, so while it is ticked the other outputs are greyed out.
 */
public class SpeakersClickListener implements View.OnClickListener {
    private final SpeakOutputPreference preference;
    private final CheckBox speakers;
    private final CheckBox headset;
    private final CheckBox bluetooth;

    public SpeakersClickListener(SpeakOutputPreference preference, CheckBox speakers, CheckBox headset, CheckBox bluetooth) {
        this.preference = preference;
        this.speakers = speakers;
        this.headset = headset;
        this.bluetooth = bluetooth;
    }

    @Override
    public void onClick(View view) {
        // The click has already toggled the box, so this is the new state.
        boolean checked = speakers.isChecked();
        preference.enabledOutputs[SpeakOutputPreference.SPEAKERS] = checked;
        // Only the boxes are disabled; their slots in enabledOutputs keep their values, so
        // unticking speakers brings the earlier headset and Bluetooth choices back into effect.
        headset.setEnabled(!checked);
        bluetooth.setEnabled(!checked);
    }
}
