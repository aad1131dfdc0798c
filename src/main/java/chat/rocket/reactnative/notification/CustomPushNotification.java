/*
 * A process-wide slot for the React context, volatile so every thread reads the latest value.
 */
package chat.rocket.reactnative.notification;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Holds the React context while React Native runs; null when it does not.
 */
public class CustomPushNotification {
    public static volatile ReactApplicationContext reactApplicationContext;
}
