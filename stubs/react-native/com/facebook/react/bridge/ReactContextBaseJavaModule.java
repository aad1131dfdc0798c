// Stand-in for React Native's ReactContextBaseJavaModule, which is not served for this build.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Ignores the context, which React Native keeps.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
