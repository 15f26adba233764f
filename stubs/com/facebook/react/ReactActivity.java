// Stand-in for React Native's ReactActivity (see README): hands its lifecycle to the delegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Forwards only create, resume and destroy, unlike React Native's ReactActivity, which also
 * forwards pause, back presses and activity results.
 */
public abstract class ReactActivity extends Activity {
    private final ReactActivityDelegate delegate = createReactActivityDelegate();

    protected abstract String getMainComponentName();

    protected abstract ReactActivityDelegate createReactActivityDelegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }
}
