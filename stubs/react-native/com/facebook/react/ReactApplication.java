// Stand-in for React Native's ReactApplication, which is not served for this build.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
