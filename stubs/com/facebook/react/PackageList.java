// Stand-in for the PackageList that React Native's autolinking generates (see README): this app
// links no third-party package, so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * Empty here, unlike React Native's generated list, which always includes MainReactPackage.
     */
    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
