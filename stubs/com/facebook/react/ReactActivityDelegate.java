// Stand-in for React Native's ReactActivityDelegate (see README): shows a ReactRootView that
// starts the main component, and tells the instance manager which activity is in front.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    void onCreate() {
        ReactRootView rootView = new ReactRootView(activity);
        rootView.startReactApplication(getReactInstanceManager(), mainComponentName);
        activity.setContentView(rootView);
    }

    void onResume() {
        // Passes no back-button handler, unlike React Native's delegate, which passes the activity
        // as its default back handler.
        getReactInstanceManager().onHostResume(activity);
    }

    void onDestroy() {
        // Leaves the root view mounted, unlike React Native's delegate, which also unmounts it on
        // destroy.
        getReactInstanceManager().onHostDestroy(activity);
    }
}
