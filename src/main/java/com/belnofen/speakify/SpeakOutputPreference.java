/*
 * Shows a dialog of three checkboxes for the audio outputs that notifications may be spoken on,
 * and stores the choice. Each time the dialog view is built, the stored flags are loaded into
 * enabledOutputs and shown on the boxes. Click listeners receive this preference and the boxes.
 * The array is saved only when the dialog closes with OK.
 */
package com.belnofen.speakify;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import app.speech.SettingsStore;

/**
 * This class displays a dialog where the user selects
 * the audio outputs notifications are spoken on:
 * speakers, headset or bluetooth.
 */
public class SpeakOutputPreference extends DialogPreference {
	/**
	 * Indexes into the boolean array from SettingsStore.getSpeakOutputs. This class and
	 * NotificationListener both use them.
	 */
	public static int SPEAKERS = 0;
	public static int HEADSET = 1;
	public static int BLUETOOTH = 2;
	/**
	 * Filled by bindCheckBoxes when the dialog view is created and saved whole by onDialogClosed,
	 * so it stays null until the dialog has been opened once.
	 */
	boolean[] enabledOutputs;

	public SpeakOutputPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.speak_out);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}

	private void bindCheckBoxes(View v) {
		Context context = getContext();

		// Reloaded from settings on every opening, so edits left by a cancelled dialog are
		// dropped.
		enabledOutputs = SettingsStore.getSpeakOutputs(context);

		CheckBox speakersCheckBox = v.findViewById(R.id.checkBox_speakers);
		CheckBox headsetCheckBox = v.findViewById(R.id.checkBox_headset);
		CheckBox bluetoothCheckBox = v.findViewById(R.id.checkBox_bluetooth);

		// initialize the checkboxes
		speakersCheckBox.setChecked(enabledOutputs[SPEAKERS]);
		headsetCheckBox.setChecked(enabledOutputs[HEADSET]);
		bluetoothCheckBox.setChecked(enabledOutputs[BLUETOOTH]);

		// With speakers on, NotificationListener.isAllowedToSpeak lets speech through whatever the
		// other two flags say, so their boxes are greyed out.
		if (speakersCheckBox.isChecked()) {
			headsetCheckBox.setEnabled(false);
			bluetoothCheckBox.setEnabled(false);
		}

		speakersCheckBox.setOnClickListener(new SpeakersClickListener(this, speakersCheckBox, headsetCheckBox, bluetoothCheckBox));
		headsetCheckBox.setOnClickListener(new HeadsetClickListener(this, headsetCheckBox));
		bluetoothCheckBox.setOnClickListener(new BluetoothClickListener(this, bluetoothCheckBox));
	}

	@Override
	protected View onCreateDialogView() {
		View v = super.onCreateDialogView();

		bindCheckBoxes(v);

		return v;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel leaves the stored outputs untouched.
		if (positiveResult) {
			SpeakUtils.saveSpeakOutputs(getContext(), enabledOutputs);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default attribute is read as an integer, giving 0 when it is absent.
		return a.getInteger(index, 0);
	}
}
