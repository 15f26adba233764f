/*
 * Lists installed apps that a user can launch, for JavaScript's "PackageManager" module. For each
 * app that passes the launch check, it sends the display label, the package name and an icon
 * turned into a string by IconEncoder. All entries go into one array, which is resolved at the
 * end.
 */
package com.belnofen.speakify.reactnative.module;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.List;

import app.speech.IconEncoder;

public class RNPackageManager extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public RNPackageManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext =  reactContext;
    }

    @Override
    public String getName() {
        return "PackageManager";
    }

    @ReactMethod
    public void getInstalledApps(Promise promise) {
        PackageManager pm = reactContext.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);
        WritableArray array = new WritableNativeArray();
        for (ApplicationInfo packageInfo : packages) {
            // Packages with no launch intent, such as many system components, are skipped, so the
            // list holds only apps that have a launcher entry.
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                String packageName = packageInfo.packageName;
                // loadLabel gives the name shown to the user, which may differ from the package
                // name.
                String name = packageInfo.loadLabel(pm).toString();
                Drawable icon = pm.getApplicationIcon(packageInfo);
                WritableMap map = new WritableNativeMap();
                map.putString("name", name);
                map.putString("packageName", packageName);
                // The icon is sent as a string because the bridge cannot carry a Drawable.
                map.putString("icon", IconEncoder.encode(icon));
                array.pushMap(map);
            }
        }
        promise.resolve(array);
    }
}
