// Stand-in for React Native's ReactNativeHost (see README): holds the one instance manager,
// built from getPackages().
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Unlike React Native, the manager ignores getUseDeveloperSupport and getJSMainModuleName.
 */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
