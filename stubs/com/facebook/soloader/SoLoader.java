// Stand-in for React Native's SoLoader (see README): no native library is loaded on the JVM.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
        // The stand-in React Native runs no native code, so there is nothing to load.
    }
}
