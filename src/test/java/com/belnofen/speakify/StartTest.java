/*
 * Checks startup under Robolectric: launching MainActivity makes it the current activity and shows
 * a root view running "Speaki" with the app's native modules. It also checks UiThreadRunner, which
 * posts tasks to the main looper, runs them there and then lets the UI manager dispatch a batch.
 * With no React context set, a posted task is dropped and never runs.
 */
package com.belnofen.speakify;

import android.os.Looper;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.UIManagerModuleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.react.ActivityTracker;
import app.react.ReactInstance;
import app.ui.UiThreadRunner;
import app.ui.ViewFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsSpeakiWithTheFourModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The tracker must point at the very activity instance that was launched.
        assertSame(activity, ActivityTracker.getCurrentActivity());
        // The top view found on screen is the root view the delegate set as content.
        ReactRootView rootView = ViewFinder.findTopView();
        assertEquals("Speaki", rootView.getJSModuleName());
        List<String> names = new ArrayList<>();
        for (NativeModule module : ReactInstance.getContext().getNativeModules()) {
            names.add(module.getName());
        }
        // containsAll, not equals, since React may add core modules of its own beyond these four.
        assertTrue(names.containsAll(List.of("BluetoothManager", "PackageManager", "Permissions", "Preferences")));
    }

    @Test
    public void runAndNotifyBatchRunsOnTheUiQueueThenCompletesTheBatch() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        final CountDownLatch batchCompleted = new CountDownLatch(1);
        // The UI manager calls willDispatchViewUpdates when a batch goes out, so the latch shows
        // the batch was sent.
        ReactInstance.getContext().getNativeModule(UIManagerModule.class).addUIManagerListener(new UIManagerModuleListener() {
            @Override
            public void willDispatchViewUpdates(UIManagerModule uiManager) {
                batchCompleted.countDown();
            }
        });
        final List<Thread> ranOn = new ArrayList<>();
        UiThreadRunner.runAndNotifyBatch(new Runnable() {
            @Override
            public void run() {
                ranOn.add(Thread.currentThread());
            }
        });
        // The task is only posted, so nothing may have run before the main looper idles.
        assertTrue(ranOn.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one run, and it happened on the main thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), ranOn);
        // Waits up to five seconds for the batch; false here fails the test.
        assertTrue(batchCompleted.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutReactContextTasksAreDropped() {
        // ReactInstance holds the context statically, so clearing it here affects every later
        // lookup.
        ReactInstance.setContext(null);
        final List<String> ran = new ArrayList<>();
        UiThreadRunner.runOnUiQueue(new Runnable() {
            @Override
            public void run() {
                ran.add("ran");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Even after idling, the task must not have run without a context.
        assertTrue(ran.isEmpty());
    }
}
