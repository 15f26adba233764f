package app.react;

import com.facebook.react.bridge.ReactContext;

/**
 * The live React context, or null before React has started.
 */
public class ReactInstance {
    /**
     * Replaced on every context the listener in AppInitializer reports, so it holds the newest
     * one.
     */
    private static ReactContext context;

    public static ReactContext getContext() {
        return context;
    }

    public static void setContext(ReactContext reactContext) {
        context = reactContext;
    }
}
