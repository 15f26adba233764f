package com.belnofen.speakify;

import android.content.Context;

import java.util.ArrayList;

/**
 * Hands the older listener's texts to the speech service, which queues them after what it is
 * already speaking.
 */
public class SpeakTask implements Runnable {
    private final Context context;
    /**
     * The list is held as given, so changes the caller makes before run() are spoken.
     */
    private final ArrayList<String> texts;

    public SpeakTask(Context context, ArrayList<String> texts, boolean flushFirst) {
        this.context = context;
        this.texts = texts;
    }

    @Override
    public void run() {
        TTS.startSpeaking(context, texts, false, false);
    }
}
