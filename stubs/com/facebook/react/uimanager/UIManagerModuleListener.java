// Stand-in for React Native's UIManagerModuleListener (see README).
package com.facebook.react.uimanager;

public interface UIManagerModuleListener {
    void willDispatchViewUpdates(UIManagerModule uiManager);
}
