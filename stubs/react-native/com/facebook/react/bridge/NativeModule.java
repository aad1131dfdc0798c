// Stand-in for React Native's NativeModule, which is not served for this build.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
