// Stand-in for React Native's WritableNativeArray (see README): a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(this);
    }

    @Override
    public void pushBoolean(boolean value) {
        add(value);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        add(map);
    }
}
