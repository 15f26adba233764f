// Stand-in for React Native's ReadableMap (see README): reading a key that is not there throws.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean getBoolean(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableArray getArray(String name);
}
