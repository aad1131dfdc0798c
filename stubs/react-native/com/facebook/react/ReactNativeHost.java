// Stand-in for React Native's host, which is not served for this build: it makes one React
// context and registers the native modules of the packages that the application lists.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /** Starts React Native on the first call; later calls return the same context. */
    public synchronized ReactApplicationContext getReactContext() {
        // Builds the context at once, loading no JS, where React Native goes through its instance
        // manager.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    reactContext.addNativeModule(module);
                }
            }
        }
        return reactContext;
    }
}
