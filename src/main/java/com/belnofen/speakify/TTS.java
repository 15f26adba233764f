/*
 * Runs a foreground service that speaks batches of text through Android TextToSpeech and stops
 * itself when no request is left. startSpeaking bumps a static counter and starts the service with
 * an intent carrying the texts and a call flag. onStartCommand turns each intent into a QueuedText
 * and either speaks it or parks it until the engine's init callback sets ready and drains the
 * queue. Each finished, failed or refused batch decrements the counter under the shared lock, and
 * the service stops when it reaches zero. Meanwhile receivers, call-state listeners, a media
 * session and a shake detector watch for screen toggles, headset or Bluetooth loss, an answered
 * call, media buttons or shaking, and each can cut speech off through stopPlayback.
 */
package com.belnofen.speakify;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.belnofen.speakify.listener.NotificationListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sensor.ShakeDetector;

import notification.NotificationHelper;
import notification.NotificationId;

import app.speech.NotificationListenerHelper;
import app.speech.NotificationPermissions;
import app.speech.SettingsStore;
import app.speech.SpeakCondition;
import app.speech.TextHelper;

public class TTS extends Service {

    /**
     * Set to true once the service has been created.
     */
    public static boolean running = false;
    /**
     * Guards activeCount, which is changed both from the static starter thread and from the
     * service's own callbacks.
     */
    public static Object lock = new Object();
    /**
     * Number of start requests not yet released: raised once per startSpeaking call and lowered
     * once per finished or failed utterance, refused focus, or queued item on failed init.
     * Reaching zero stops the service.
     */
    private static int activeCount = 0;
    private TextToSpeech tts;
    private boolean stopped = false;
    private boolean ready = false;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private boolean notInCall = true;
    /**
     * Batches that arrived before the engine reported success; they are spoken in arrival order
     * once ready is set.
     */
    private List<QueuedText> pendingTexts = new ArrayList<QueuedText>();
    private ScreenReceiver screenReceiver;
    private IdleReceiver idleReceiver;
    private HeadsetReceiver headsetReceiver;
    private BluetoothReceiver bluetoothReceiver;
    private LegacyCallStateListener legacyCallStateListener;
    private CallStateCallback callStateCallback;
    private SensorManager sensorManager;
    private ShakeDetector shakeDetector;
    private Sensor sensor;
    private AudioManager audioManager;
    private MediaSession mediaSession;
    private Context context;
    /**
     * Text of the first batch handed to the engine; set once and used by the utterance listener to
     * estimate how long that batch should take.
     */
    private String lastText = null;
    public static void incrementActiveCount(){
        synchronized(lock) {
            activeCount++;
        }
    }

    /**
     * Works on a new thread so the optional one-second wait for an app just brought forward does
     * not block the caller. The counter is raised before the intent is sent, so the count already
     * includes this request when the service handles it.
     */
    public static void startSpeaking(final Context context, final ArrayList<String> texts, final boolean isCallAudioFocus, final boolean appWasBrought) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (appWasBrought) {
                    SystemClock.sleep(1000);
                }

                Intent intent = new Intent(context, TTS.class);
                intent.putStringArrayListExtra("Texts", texts);
                intent.putExtra("IS_CALL_AUDIO_FOCUS", isCallAudioFocus);
                incrementActiveCount();
                NotificationListenerHelper.startService(context, intent);

            }
        }).start();
    }

    /**
     * Joins a batch's texts into one utterance and queues it behind anything already playing.
     * Speech goes ahead when audio focus is granted or when the batch is flagged for a call, which
     * ignores the focus result; otherwise the request is released at once. Example: if the helpers
     * leave them unchanged, texts ["Hi", null, "Bye"] become "Hi. Bye. ", with the null skipped.
     */
    private void speakItem(final QueuedText item) {
        // Clears a stop left by stopPlayback so this new batch can speak.
        stopped = false;

        int audioStream = SettingsStore.getAudioStreamSelect(context);

        // Focus is requested even for call batches; for them the result does not decide whether
        // speech goes ahead.
        boolean gotFocus = requestAudioFocus(focusListener,audioStream);
        boolean isCallAudioFocus = item.isCallAudioFocus();

        if (isCallAudioFocus || gotFocus) {

            Bundle bundle = new Bundle();
            StringBuilder text = new StringBuilder();
            boolean cleanupText = SettingsStore.isReplaceEmojis(context);
            // The utterance id is how the listener tells call batches apart; all ordinary batches
            // share one fixed id.
            String ttsId = "NO_UTTERANCE_ID";

            if(isCallAudioFocus) {
                // Marks a call batch in progress so ScreenReceiver ignores screen toggles until
                // onDone resets the flag.
                notInCall = false;
                ttsId = "IN_CALL_TTS_UTTERANCE_ID";
                audioStream = AudioManager.STREAM_VOICE_CALL;
            }

            // During a call, speech goes to the voice call stream (0) instead of the selected stream.
            bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, audioStream);
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ttsId);

            for (String txt : item.getTexts()
            ) {
                if (txt != null) {
                    txt = TextHelper.replaceUrls(txt, context);
                    if (cleanupText) txt = TextHelper.cleanText(txt);
                    // Texts that end up empty after URL replacement and optional cleanup are
                    // dropped; each kept one gets a period and space so consecutive items read as
                    // separate sentences.
                    if (txt.length() != 0) text.append(txt + ". ");
                }
            }

            if(!stopped) {
                // Only the first spoken batch is recorded; later batches do not change the length
                // used for the timing check.
                if(lastText == null) lastText = text.toString();
                // QUEUE_ADD appends, so batches play in the order they reach this method.
                tts.speak(text, TextToSpeech.QUEUE_ADD, bundle, ttsId);
            }
        }else{
            // No focus and not a call batch: this request is dropped and its count released.
            releaseAndStopIfIdle();
        }
    }

    /**
     * Creates a media session that claims media buttons and transport controls and reports itself
     * as playing, so play, pause and stop from a headset or similar control all end speech. The
     * session only becomes active once requestAudioFocus is granted.
     */
    private void setupMediaSession() {
        mediaSession = new MediaSession(context, getPackageName() + ".TTS");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                stopPlayback();
                super.onPause();
            }

            @Override
            public void onPlay() {
                stopPlayback();
                super.onPlay();
            }

            @Override
            public void onStop() {
                stopPlayback();
                super.onStop();
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                // The default handling turns media key events into the onPlay, onPause and onStop
                // callbacks above.
                return super.onMediaButtonEvent(intent);
            }
        });
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        PlaybackState state = new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PAUSE |
                                PlaybackState.ACTION_PLAY |
                                PlaybackState.ACTION_PLAY_PAUSE |
                                PlaybackState.ACTION_SKIP_TO_NEXT |
                                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                ).setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();
        mediaSession.setPlaybackState(state);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Releases one request; only when the count lands exactly on zero does the service leave the
     * foreground, keeping its notification, and stop itself.
     */
    private void releaseAndStopIfIdle() {
        synchronized (lock) {
            activeCount--;
            if (activeCount == 0) {
                stopForeground(false);
                stopSelf();
            }
        }
    }

    /**
     * Hooks up every interruption source: media session, screen, headset, Bluetooth, call state
     * and shake sensor. From Android 12 (API S) call state uses TelephonyCallback, which needs the
     * phone-state permission; without it the user's service switch is turned off and the
     * notification listener stopped, while the other receivers stay registered.
     */
    private void registerReceivers() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int apiVersion = Build.VERSION.SDK_INT;

        setupMediaSession();

        //Screen off/on
        screenReceiver = new ScreenReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);

        //headset plugged in or unplugged
        this.headsetReceiver = new HeadsetReceiver();
        IntentFilter headphoneFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(this.headsetReceiver, headphoneFilter);

        //bluetooth devices
        this.bluetoothReceiver = new BluetoothReceiver();
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.setPriority(0);
        registerReceiver(this.bluetoothReceiver, bluetoothFilter);

        //call state
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(apiVersion >= Build.VERSION_CODES.S) {

            if(NotificationPermissions.hasPhoneStatePermission(context)) {
                this.callStateCallback = new CallStateCallback();
                telephonyManager.registerTelephonyCallback(getMainExecutor(), this.callStateCallback);
            }else{
                //no permission, so we need to reset switch to turn off.
                SettingsStore.setSwitchService(context, false);
                NotificationListener.stopListener(context);
            }

        }else{
            this.legacyCallStateListener = new LegacyCallStateListener();
            telephonyManager.listen(this.legacyCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        registerSensor();
    }

    /**
     * Feeds accelerometer readings at UI rate into a ShakeDetector; a shake report with a count
     * above one stops speech, so a count of one is ignored.
     */
    private void registerSensor(){
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector();
        shakeDetector.setOnShakeListener(new ShakeDetector.ShakeListener() {

            @Override
            public void onShake(int count) {
                if(count > 1) {
                    stopPlayback();
                }
            }
        });
        sensorManager.registerListener(shakeDetector, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Engine setup is asynchronous, so requests arriving before onInit wait in pendingTexts. On
     * success the focus and utterance listeners are created before ready is set and the queue is
     * spoken; on failure a toast is shown.
     */
    private void initTextToSpeech(){

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener(){
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    // focusListener must exist before speakPending runs, since speakItem passes it
                    // to requestAudioFocus.
                    focusListener = createFocusListener();
                    attachUtteranceListener();
                    ready = true;

                    speakPending();

                } else {
                    Toast.makeText(context, "TTS Initialization Failed", Toast.LENGTH_LONG).show();
                    // Nothing waiting can be spoken: each item releases its count, so the service
                    // stops.
                    for (QueuedText item : pendingTexts) releaseAndStopIfIdle();
                }
            }
        });

    }

    /**
     * Asks for transient focus that lets other audio duck, or, when the stop-music setting is on,
     * transient focus that makes other audio pause. A grant also activates the media session so
     * media buttons reach it.
     */
    private boolean requestAudioFocus(final AudioManager.OnAudioFocusChangeListener listener, int audioStream){
        int audioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        boolean isStopMusic = SettingsStore.isStopMusic(context);

        if(isStopMusic) audioFocus  = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

        int result = audioManager.requestAudioFocus(listener,audioStream, audioFocus);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mediaSession.setActive(true);
            return true;
        }

        return false;
    }

    /**
     * Times only the first utterance: onStart stamps its start, and onDone compares elapsed time
     * with lastText.length() times 60 ms. Example: a 50-character text gives a 3000 ms threshold;
     * finishing after 1200 ms triggers a user notification. Once that check has run, completed
     * stays true for the life of the listener.
     */
    private void attachUtteranceListener() {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            private long startTime;
            //NOTE: approximate speech time per text character, in milliseconds.
            private final long limit = 60;
            private boolean completed = false;
            @Override
            public void onDone(String utteranceId) {

                // Call batch finished, so screen toggles may stop speech again.
                if ("IN_CALL_TTS_UTTERANCE_ID".equals(utteranceId)) notInCall = true;

                if(completed == false && lastText != null) {
                    //if the first text finished sooner than expected, show a notification to get the user's attention
                    long finishTime = System.currentTimeMillis();
                    long diff = finishTime - startTime;
                    long threshold = lastText.length() * limit;

                    if (threshold > diff) {
                        NotificationHelper.notifyUser(context);
                    }

                    completed = true;
                }
                // Every completed utterance releases one request, whichever batch it was.
                releaseAndStopIfIdle();

            }

            @Override
            public void onError(String utteranceId) {
                // An error notifies the user and releases the request just like a completion.
                NotificationHelper.notifyUser(context);
                releaseAndStopIfIdle();

            }

            @Override
            public void onStart(String utteranceId) {
                if ("IN_CALL_TTS_UTTERANCE_ID".equals(utteranceId)) notInCall = false;

                if(completed == false) startTime = System.currentTimeMillis();
            }
        });
    }

    private void speakPending(){
        for(QueuedText item : pendingTexts) {
            speakItem(item);
        }
    }

    /**
     * Flushes the engine and stops the service outright whatever activeCount holds;
     * stopForeground(false) leaves the notification in place.
     */
    private void stopPlayback(){
        stopped = true;
        tts.stop();
        stopForeground(false);
        stopSelf();
    }

    /**
     * Permanent loss deactivates the session and abandons focus before stopping; transient loss
     * only stops; gain and duckable loss leave speech running.
     */
    private AudioManager.OnAudioFocusChangeListener createFocusListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Keep playing
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Lost focus permanently, stop playback and release audio focus
                        mediaSession.setActive(false);
                        audioManager.abandonAudioFocus(this);
                        stopPlayback();

                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Lost focus transiently, stop playback
                        stopPlayback();
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Lost focus but can duck, continue playing
                        break;
                }
            }
        };
    }

    /**
     * The application context is kept for the engine, settings and helpers; the engine is created
     * before the receivers are registered.
     */
    @Override
    public void onCreate() {
        this.context = getApplicationContext();
        initTextToSpeech();
        registerReceivers();
        running = true;
        super.onCreate();
    }

    /**
     * Resets the request count, since stopPlayback can end the service while requests are still
     * counted, then abandons focus, shuts the engine down and unregisters each listener that was
     * set, clearing its field. The telephony callback is unregistered only on API S and later,
     * where it was registered.
     */
    @Override
    public void onDestroy() {
        synchronized (lock) {
            activeCount = 0; // reset the pending count
        }
        audioManager.abandonAudioFocus(focusListener);
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if (sensorManager != null && shakeDetector != null) {
            sensorManager.unregisterListener(shakeDetector);
            sensorManager = null;
            shakeDetector = null;
        }

        if(idleReceiver != null) {
            unregisterReceiver(idleReceiver);
            idleReceiver = null;
        }

        if(screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if(headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }

        if(bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
       }

        if(legacyCallStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(legacyCallStateListener, PhoneStateListener.LISTEN_NONE);
            legacyCallStateListener = null;
        }
        
        if(callStateCallback != null) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyManager.unregisterTelephonyCallback(callStateCallback);
            }
            callStateCallback = null;
        }

        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Promotes the service to the foreground with its running notification on every start, then
     * speaks the batch or queues it until the engine is ready. A null intent adds nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(NotificationId.SERVICE_RUNNING.getId(), NotificationHelper.buildServiceNotification(context));

        if(intent != null){
            ArrayList<String> items = intent.getStringArrayListExtra("Texts");
            boolean isCallAudioFocus = intent.getBooleanExtra("IS_CALL_AUDIO_FOCUS", false);
            QueuedText item = new QueuedText(items, isCallAudioFocus);

            if(ready){
                speakItem(item);
            }else{
                pendingTexts.add(item);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // handle screen turning on and off
    private class ScreenReceiver extends BroadcastReceiver {

        /**
         * Two screen on/off events less than 900 ms apart stop speech, unless a call batch is
         * playing. Example: OFF at 10000 ms then ON at 10500 ms gives 500 < 900, so playback
         * stops; the first event after start compares with 0 and never stops.
         */
        final long windowMillis = 900;
        long lastEventTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(notInCall == false) return;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                long currentTime = Calendar.getInstance().getTimeInMillis();

                if(currentTime - lastEventTime < windowMillis){
                    stopPlayback();
                }

                lastEventTime = currentTime;
            }
        }
    }

    // never registered; only unregistered if set
    private class IdleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //Headset plug and unplug events. Called when headset is plugged in as well as unplugged
    private class HeadsetReceiver extends BroadcastReceiver  {

        final String extraKey = "state";
        final int defaultState = 0;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                // A missing extra reads as -1, which never matches, so only an explicit 0
                // (unplugged) is checked against canSpeak.
                int state =  intent.getIntExtra(extraKey, -1);
                if(state == defaultState && !SpeakCondition.canSpeak(context, false)){
                    //unplugged and speaking is no longer allowed, so stop speaking
                    stopPlayback();
                }
             }
        }
    }

    //Deal with bluetooth events
    private class BluetoothReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Either disconnect event rechecks canSpeak and stops only if speaking is no longer
            // allowed.
            if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction()) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) ) {

                if(!SpeakCondition.canSpeak(context, false)){
                    stopPlayback();
                }
            }
        }
    }

    private class LegacyCallStateListener extends PhoneStateListener {
        /**
         * Remembers only whether the last event was a fresh ringing; any other event resets it to
         * idle, and an off-hook event stops speech. Example: IDLE then RINGING records ringing; a
         * following OFFHOOK resets to idle and stops. A second RINGING in a row resets to idle
         * without stopping.
         */
        private int callState = TelephonyManager.CALL_STATE_IDLE;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            //remember a new ringing state; otherwise reset and stop speaking when off-hook
            if (callState != TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_RINGING) {
                callState = TelephonyManager.CALL_STATE_RINGING;
            } else {
                callState = TelephonyManager.CALL_STATE_IDLE;

                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    stopPlayback();
                }
            }
        }
    }

    private class CallStateCallback extends TelephonyCallback implements
            TelephonyCallback.CallStateListener {
        /**
         * Same state rules as LegacyCallStateListener, delivered through the callback API on the
         * main executor.
         */
        private int callState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state) {
            //remember a new ringing state; otherwise reset and stop speaking when off-hook
            if (callState != TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_RINGING) {
                callState = TelephonyManager.CALL_STATE_RINGING;
            } else {
                callState = TelephonyManager.CALL_STATE_IDLE;

                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    stopPlayback();
                }
            }
        }
    }

    /**
     * One start request: the texts as received plus whether they should be spoken on the call
     * stream.
     */
    private class QueuedText{

        private ArrayList<String> texts;
        private boolean callAudioFocus;

        public QueuedText(ArrayList<String> texts, boolean callAudioFocus){
            this.texts = texts;
            this.callAudioFocus = callAudioFocus;
        }

        public ArrayList<String> getTexts() {
            return texts;
        }

        public boolean isCallAudioFocus() {
            return callAudioFocus;
        }
    }
}
