/*
 * Records the resumed activity in one static field shared by every instance, and clears it only
 * when that same activity is destroyed.
 */
package app.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the activity lifecycle to know the activity in front, or null when none is.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume replaces the tracked activity. Pausing or stopping leaves it in place, so it
        // stays current until another activity resumes or it is destroyed.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying any other activity leaves the tracked one untouched.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
