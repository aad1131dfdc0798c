/*
 * Registers SubscriberServiceModule with React Native and provides no view managers. The same call
 * also stores the React context in CustomPushNotification's static field, so that field is set
 * only once createNativeModules has run.
 */
package chat.rocket.reactnative.ntfy.sevice

import chat.rocket.reactnative.notification.CustomPushNotification
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SubscriberServicePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        CustomPushNotification.reactApplicationContext = reactContext
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(SubscriberServiceModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return ArrayList()
    }

    companion object {
        private const val TAG = "SubscriberServicePackage"
    }
}
