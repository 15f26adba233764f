/*
 * Lets JavaScript, through the "Permissions" module, open the notification access settings and ask
 * whether notification access and caller ID permissions are held. Each check resolves its promise
 * with what NotificationPermissions returns.
 */
package com.belnofen.speakify.reactnative.module;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import app.speech.NotificationPermissions;

public class RNPermissions extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public RNPermissions(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Permissions";
    }

    @ReactMethod
    public void GrantNotificationAccess() {
        NotificationPermissions.openNotificationSettings(reactContext);
    }

    @ReactMethod
    public void IsHaveNotificationAccess(Promise promise) {
        promise.resolve(NotificationPermissions.isNotificationListenerEnabled(reactContext));
    }

    @ReactMethod
    public void isHaveCallerIdPermissions(Promise promise) {
        promise.resolve(NotificationPermissions.hasPermissions(reactContext));
    }
}
