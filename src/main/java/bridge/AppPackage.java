/*
 * Lists the app's own native modules for the React Native bridge, which asks a ReactPackage for
 * them and registers each under the name it reports.
 */
package bridge;

import com.belnofen.speakify.reactnative.module.RNBluetoothManager;
import com.belnofen.speakify.reactnative.module.RNPackageManager;
import com.belnofen.speakify.reactnative.module.RNPermissions;
import com.belnofen.speakify.reactnative.module.RNPreferences;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own native modules, as the JS side sees them.
 */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances, all holding the context the bridge passes in. The
        // JS side reaches them by module name, as AppStart does with getNativeModule, so the order
        // here does not matter for lookup.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNBluetoothManager(reactContext));
        modules.add(new RNPackageManager(reactContext));
        modules.add(new RNPermissions(reactContext));
        modules.add(new RNPreferences(reactContext));
        return modules;
    }
}
