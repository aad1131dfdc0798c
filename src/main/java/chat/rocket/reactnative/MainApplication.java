/*
 * Makes the application a ReactApplication whose React Native host lists only
 * SubscriberServicePackage. The tests expect JS to find the NtfySubscriberService module through
 * that package.
 */
package chat.rocket.reactnative;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

import chat.rocket.reactnative.ntfy.sevice.SubscriberServicePackage;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Built once per application; getReactNativeHost returns this same host, and AppHost reads the
     * React context from it.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            List<ReactPackage> packages = new ArrayList<>();
            packages.add(new SubscriberServicePackage());
            return packages;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
