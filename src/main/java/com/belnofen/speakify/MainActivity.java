package com.belnofen.speakify;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // The returned name must match the component registered from JavaScript, or nothing renders.
    return "Speaki";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. This is used to create delegate
   * for handling lifecycle events of {@link ReactActivity}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Fabric is switched on or off by the default entry point's flag rather than fixed here.
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

}
