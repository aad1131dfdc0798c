// Stand-in for React Native's DeviceEventManagerModule, which is not served for this build.
package com.facebook.react.modules.core;

/**
 * Only the emitter interface here.
 */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
