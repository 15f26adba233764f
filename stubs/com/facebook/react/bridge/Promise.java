// Stand-in for React Native's Promise (see README): the caller of a native method hands one in.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
