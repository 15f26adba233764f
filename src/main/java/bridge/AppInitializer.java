package bridge;

import android.app.Application;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import app.react.ActivityTracker;
import app.react.ReactInstance;

public class AppInitializer {
    /**
     * Keeps ReactInstance on the React context once it exists, and ActivityTracker on the activity
     * in front.
     */
    public static void initialize(Application application, ReactInstanceManager reactInstanceManager) {
        // Applies to every activity of the application.
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        // Fires for each context React initializes, so ReactInstance follows the newest one.
        reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                ReactInstance.setContext(context);
            }
        });
    }
}
