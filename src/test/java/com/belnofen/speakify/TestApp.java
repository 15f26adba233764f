package com.belnofen.speakify;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import app.react.ReactInstance;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and plays the parts of the JS side and of the system.
 */
class TestApp {
    static MainActivity activity;

    @SuppressWarnings("unchecked")
    static <T extends NativeModule> T module(String name) {
        // Each call builds a new activity and a new React context, and overwrites activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (T) ReactInstance.getContext().getNativeModule(name);
    }

    static Object resolve(Consumer<Promise> call) {
        // The marker tells a promise that was never resolved apart from one resolved with null.
        final Object[] value = {"unresolved"};
        call.accept(v -> value[0] = v);
        return value[0];
    }

    static WritableNativeMap map(Object... keysAndValues) {
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys must be Strings at even positions; an odd count throws on the last key.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static WritableNativeArray array(Object... values) {
        WritableNativeArray array = new WritableNativeArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for the threads that hand texts on to the speech service (the older listener's thread
     * starts TTS.startSpeaking's), so that they reach it in the order they were posted.
     */
    static void awaitSpeech() throws InterruptedException {
        // Two passes also catch threads that were started by threads joined in the first pass;
        // each join waits at most 5 s.
        for (int pass = 0; pass < 2; pass++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads left unnamed get default names of the form "Thread-N".
                if (thread.getName().startsWith("Thread-")) {
                    thread.join(5000);
                }
            }
        }
    }

    /**
     * The services started so far (TTS.startSpeaking starts its service from a thread of its own).
     */
    static List<Intent> startedServices(int atLeast) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        // Polls at most 100 times 50 ms, about 5 s, and then returns what it has even if that is
        // fewer than atLeast.
        for (int wait = 0; wait < 100; wait++) {
            Intent intent;
            // Each intent is taken off the shadow's queue, so a later call only sees services
            // started after this one.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                started.add(intent);
            }
            if (started.size() >= atLeast) {
                break;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * The texts handed to the speech service, one list per start.
     */
    static List<List<String>> spoken(int atLeast) throws InterruptedException {
        List<List<String>> spoken = new ArrayList<>();
        for (Intent intent : startedServices(atLeast)) {
            // Intents for other services are skipped.
            if (TTS.class.getName().equals(intent.getComponent().getClassName())) {
                spoken.add(intent.getStringArrayListExtra("Texts"));
            }
        }
        return spoken;
    }
}
