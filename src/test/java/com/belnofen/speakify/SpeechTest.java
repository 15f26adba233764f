/*
 * Exercises the TTS speech service under Robolectric. setUp grants phone-state access, adds an
 * accelerometer and creates the service, then takes the TextToSpeech it made. Each test hands
 * texts in through TTS.startSpeaking and replays the start intent, then fakes engine init, shakes,
 * broadcasts, call state, focus loss or utterance progress. Checks read back what the shadow
 * engine spoke, whether it stopped, and which notifications and stop calls the service made.
 */
package com.belnofen.speakify;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.speech.SettingsStore;

import static com.belnofen.speakify.TestApp.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * Built and created in setUp and destroyed in tearDown, so every test gets a fresh service.
     */
    private ServiceController<TTS> controller;
    /**
     * The last TextToSpeech Robolectric saw created, read right after the service's creation;
     * tests drive its init and utterance listeners through the shadow.
     */
    private TextToSpeech engine;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // Granted before the service is created; goingOffHookStopsTheSpeech depends on the service
        // hearing call-state changes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor must be registered before create() so the service can find it; shake() sends
        // readings to listeners of this same sensor object.
        shadowOf(context().getSystemService(SensorManager.class)).addSensor(accelerometer);
        controller = Robolectric.buildService(TTS.class).create();
        // Must come after create(), or it would return an engine from an earlier test or null.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @After
    public void tearDown() {
        // Releases the service so the next test's create() starts from scratch.
        controller.destroy();
    }

    /**
     * Hands texts to the service as the listeners do.
     */
    private void speak(boolean callAudio, String... texts) throws InterruptedException {
        TTS.startSpeaking(context(), new ArrayList<>(Arrays.asList(texts)), callAudio, false);
        // startSpeaking only asks for a start, from its own thread, and Robolectric records the
        // intent without running the service. So this polls up to 100 times at 50 ms for the first
        // started intent and feeds it to onStartCommand with startId 1.
        controller.withIntent(TestApp.startedServices(1).get(0)).startCommand(0, 1);
    }

    private void ready() {
        // Plays the engine finishing its binding; tests call this before or after speak() to
        // choose which path they cover.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void textsArrivingBeforeTheEngineIsReadyAreSpokenOnTheChosenStreamOnceItIs() throws InterruptedException {
        SettingsStore.setAudioStreamSelect(context(), AudioManager.STREAM_ALARM);
        speak(false, "a", "b");
        // Nothing may be spoken while the engine is not ready, yet the service is already in the
        // foreground with notification id 1.
        assertEquals(List.of(), shadowOf(engine).getSpokenTextList());
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());

        ready();

        // The queued texts come out as one utterance, each followed by ". ": "a" and "b" give "a.
        // b. ".
        assertEquals(List.of("a. b. "), shadowOf(engine).getSpokenTextList());
        // The stream chosen in the settings travels in the speak parameters.
        assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void aFailedEngineReleasesTheWaitingTextsAndTheServiceStops() throws InterruptedException {
        speak(false, "a");
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);

        // An init error must end the service on its own, with no stop from outside.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void urlsAreReplacedEmojisRemovedWhenSetAndCallAudioGoesToStreamZero() throws InterruptedException {
        ready();
        // With emoji replacement off, the URL becomes "link" and the emoji stays: "see link 😀 now.
        // ".
        speak(false, "see https://example.com/a \uD83D\uDE00 now");
        SettingsStore.setReplaceEmojis(context(), true);
        // Now the emoji is dropped but its spaces stay, giving "see link  now. ". The "" and null
        // texts add no ". " of their own, and callAudio true moves speech to stream 0
        // (STREAM_VOICE_CALL).
        speak(true, "see https://example.com/a \uD83D\uDE00 now", "", null);

        assertEquals(List.of("see link \uD83D\uDE00 now. ", "see link  now. "), shadowOf(engine).getSpokenTextList());
        assertEquals(0, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void twoShakesStopTheSpeech() throws InterruptedException {
        ready();
        speak(false, "a");
        // The first shake comes one second after speaking starts; a single shake must leave the
        // speech going.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shake();
        assertFalse(shadowOf(engine).isStopped());

        // A second shake 600 ms after the first is close enough to count as the pair that stops
        // speech.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        shake();

        assertTrue(shadowOf(engine).isStopped());
    }

    private void shake() {
        shadowOf(context().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{30, 0, 0}).build());
    }

    @Test
    public void twoScreenTogglesInARowStopTheSpeech() throws InterruptedException {
        ready();
        speak(false, "a");
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // One screen toggle alone must not stop the speech.
        assertFalse(shadowOf(engine).isStopped());

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));

        assertTrue(shadowOf(engine).isStopped());
    }

    private static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        // Robolectric queues broadcast delivery on the main looper; idling runs the receivers
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHeadsetUnplugStopsOnlyWhenNoAllowedOutputIsLeft() throws InterruptedException {
        // Both switches on, so the service is in its full listening mode before the unplug.
        SettingsStore.setSwitchService(context(), true);
        SettingsStore.setSwitchScreenOn(context(), true);
        ready();
        speak(false, "a");
        // state 0 means unplugged; with the default outputs an output is still allowed, so speech
        // goes on.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(shadowOf(engine).isStopped());

        // With only the second of the three outputs allowed, the same unplug leaves nothing
        // allowed and must stop the speech.
        SettingsStore.setSpeakOutputs(context(), new Boolean[]{false, true, false});
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));

        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void goingOffHookStopsTheSpeech() throws InterruptedException {
        ready();
        speak(false, "a");
        shadowOf(context().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The call-state callback is posted to the main looper, so it only runs once the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void losingAudioFocusStopsTheSpeech() throws InterruptedException {
        ready();
        speak(false, "a");
        // The service requested audio focus while speaking; the test calls that request's own
        // listener with a transient loss.
        shadowOf(context().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void aFirstUtteranceEndingTooSoonNotifiesTheUserAndTheServiceStops() throws InterruptedException {
        ready();
        speak(false, "a long sentence that takes seconds to say");
        // onStart and onDone come with no clock advance, so a sentence that should take seconds
        // ends in 0 ms.
        shadowOf(engine).getUtteranceProgressListener().onStart("NO_UTTERANCE_ID");
        shadowOf(engine).getUtteranceProgressListener().onDone("NO_UTTERANCE_ID");

        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // The too-soon notice uses notification id 2, apart from the foreground one with id 1.
        assertEquals("Speech ended too soon",
                shadowOf(notifications).getNotification(2).extras.getString(android.app.Notification.EXTRA_TITLE));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void theTooSoonNoticeIsNotPostedWhenTurnedOff() throws InterruptedException {
        // This setting also turns off the too-soon notice, though its name speaks of unsupported
        // languages.
        SettingsStore.setShowTtsUnsupportedLanguageNotification(context(), false);
        ready();
        speak(false, "a long sentence that takes seconds to say");
        shadowOf(engine).getUtteranceProgressListener().onStart("NO_UTTERANCE_ID");
        shadowOf(engine).getUtteranceProgressListener().onDone("NO_UTTERANCE_ID");

        // With the notice off, id 2 must never be posted.
        assertNull(shadowOf(context().getSystemService(NotificationManager.class)).getNotification(2));
    }
}
