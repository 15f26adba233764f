// Stand-in for React Native's ReactRootView (see README): no renderer draws into it.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private String jsModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        jsModuleName = moduleName;
        reactInstanceManager.createReactContextInBackground();
    }

    public String getJSModuleName() {
        return jsModuleName;
    }
}
