// Stand-in for React Native's UIManagerModule (see README): with no renderer, a completed batch
// has no view updates to dispatch; it only tells the listeners.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final List<UIManagerModuleListener> listeners = new CopyOnWriteArrayList<>();

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public void addUIManagerListener(UIManagerModuleListener listener) {
        listeners.add(listener);
    }

    public void onBatchComplete() {
        for (UIManagerModuleListener listener : listeners) {
            listener.willDispatchViewUpdates(this);
        }
    }
}
