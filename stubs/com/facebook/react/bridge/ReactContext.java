// Stand-in for React Native's ReactContext (see README): holds the native modules and the
// activity in front; UI-queue work runs on the main looper, native-modules-queue work on a thread
// of its own.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike React Native, the activity is held strongly rather than weakly, and onHostResume and
 * onHostDestroy only update it, with no lifecycle listeners to notify.
 */
public class ReactContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService nativeModulesQueue = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "mqt_native_modules");
        thread.setDaemon(true);
        return thread;
    });
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(Collection<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public Collection<NativeModule> getNativeModules() {
        return nativeModules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    public void runOnUiQueueThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public void runOnNativeModulesQueueThread(Runnable runnable) {
        nativeModulesQueue.execute(runnable);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
