// Stand-in for React Native's WritableArray (see README).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);

    void pushString(String value);

    void pushMap(ReadableMap map);
}
