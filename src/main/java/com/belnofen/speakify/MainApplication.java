/*
 * Wires React Native into the Android application: the host supplies the autolinked packages plus
 * AppPackage, loads the "index" JS entry module, and turns off developer support and the new
 * architecture. During onCreate, AppInitializer is given the host's ReactInstanceManager only
 * after super.onCreate and SoLoader.init have run.
 */
package com.belnofen.speakify;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

import bridge.AppInitializer;
import bridge.AppPackage;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // AppPackage is appended after the autolinked packages, so its native modules register
          // alongside theirs in one list.
          packages.add(new AppPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

          @Override public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
    AppInitializer.initialize(this, getReactNativeHost().getReactInstanceManager());
  }
  
}
