// Stand-in for React Native's WritableNativeMap (see README): a plain Java map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

/**
 * Unlike React Native's NoSuchKeyException and UnexpectedNativeTypeException, a missing key throws
 * NoSuchElementException and a wrong-typed value ClassCastException.
 */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    private Object value(String name) {
        if (!containsKey(name)) {
            throw new NoSuchElementException("No such key: " + name);
        }
        return get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) value(name)).doubleValue();
    }

    @Override
    public String getString(String name) {
        return (String) value(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) value(name);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        put(key, value);
    }
}
