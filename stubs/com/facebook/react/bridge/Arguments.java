// Stand-in for React Native's Arguments (see README): builds arrays for JavaScript, numbers as
// doubles.
package com.facebook.react.bridge;

import java.lang.reflect.Array;

/**
 * Unlike React Native, fromJavaArgs rejects map and array arguments, and fromArray copies elements
 * of any type unchecked.
 */
public class Arguments {
    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableArray fromArray(Object array) {
        WritableNativeArray result = new WritableNativeArray();
        for (int i = 0; i < Array.getLength(array); i++) {
            result.add(Array.get(array, i));
        }
        return result;
    }

    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray result = new WritableNativeArray();
        for (Object arg : args) {
            if (arg == null || arg instanceof Boolean || arg instanceof String) {
                result.add(arg);
            } else if (arg instanceof Number) {
                result.add(((Number) arg).doubleValue());
            } else {
                throw new IllegalArgumentException("Cannot convert argument of " + arg.getClass());
            }
        }
        return result;
    }
}
