// Stand-in for React Native's DefaultNewArchitectureEntryPoint (see README): the new
// architecture is never loaded, so Fabric stays off.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    public static boolean getFabricEnabled() {
        return false;
    }
}
