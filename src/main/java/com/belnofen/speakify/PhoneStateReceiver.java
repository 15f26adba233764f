/*
 * Turns phone-state broadcasts into a spoken caller announcement and a flag for whether a call is
 * in progress. onReceive keeps two values across broadcasts: callState marks that the current ring
 * has been handled, and inCall is set on off-hook and cleared on idle. On a fresh ring with a
 * number, outside a call, it looks the number up in the contacts and, when the settings and
 * SpeakCondition allow it, hands a prefix and the caller's name to TTS.
 */
package com.belnofen.speakify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import app.speech.SettingsStore;
import app.speech.SpeakCondition;

/**
 * Speaks the caller of a ringing phone and knows whether a call is going on. Both notification
 * listeners register it.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private final Context appContext;
    private final SharedPreferences preferences;

    /**
     * Only the application context of the passed context is kept; the default preferences are
     * opened once here for the caller prefix.
     */
    public PhoneStateReceiver(Context service) {
        appContext = service.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Starts idle and out of a call, so the first ringing broadcast with a number is spoken.
     */
    private String callState = TelephonyManager.EXTRA_STATE_IDLE;
    private boolean inCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        // Speaks only when a number is present, no call is in progress, and this ring has not been
        // handled yet. A second RINGING with a number for the same ring is skipped because
        // callState is already RINGING.
        if (phoneNumber != null && !inCall
                && !callState.equals(TelephonyManager.EXTRA_STATE_RINGING) && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            // Set even when the caller is not spoken, so a repeated broadcast does not retry the
            // check.
            callState = TelephonyManager.EXTRA_STATE_RINGING;

            if (SettingsStore.isCheckBoxCallerId(appContext) && SpeakCondition.canSpeak(appContext, true)) {
                // Stays the unknown-number text when the query returns no cursor or no row.
                String callerId = appContext.getString(R.string.unknown_number);
                // Uri.encode keeps characters such as + or # inside the path segment.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));
                String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

                Cursor cursor = appContext.getContentResolver().query(lookupUri,
                        projection, phoneNumber, null, null);

                if (cursor != null) {
                    // Takes the name of the first matching contact only.
                    if (cursor.moveToFirst()) {
                        callerId = cursor.
                                getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }
                    cursor.close();
                }


                // The prefix goes first, then the caller; an unset prefix is spoken as the empty
                // string.
                ArrayList<String> toSpeak = new ArrayList<>(2);
                toSpeak.add(preferences.
                        getString("edittext_caller_id_prefix", ""));
                toSpeak.add(callerId);
                TTS.startSpeaking(appContext, toSpeak, true, true);
            }
        } else {
            // Every other broadcast resets callState, including a ring without a number. Trace:
            // RINGING without a number gives IDLE, RINGING with a number is spoken, OFFHOOK sets
            // inCall, IDLE clears it.
            callState = TelephonyManager.EXTRA_STATE_IDLE;
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                inCall = true;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                inCall = false;
            }
        }

    }

    /**
     * True from an off-hook broadcast until the next idle one.
     */
    public boolean isInCall() {
        return inCall;
    }
}
