/*
 * Tests and StartExample drive the app through this class. subscribe sets up the activity, calls
 * the JS module and waits for the connection; pause backgrounds the activity; await polls a
 * condition. Every poll goes through service(), which feeds Robolectric's queue of started-service
 * intents, in order, to the current SubscriberService. destroy ends that service and forgets it,
 * and tests call it in teardown.
 */
package chat.rocket.reactnative

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import chat.rocket.reactnative.ntfy.sevice.SubscriberService
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part, as the system plays it under Robolectric: it runs each service that the app
 * starts on one instance, and drops that instance once it stops itself.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainJmsActivity::class.java)
    private var service: ServiceController<SubscriberService>? = null
    /**
     * Counts starts over the host's whole life and is never reset, so a new instance's first start
     * id can be above 1.
     */
    private var startId = 0

    /** React Native's context, started when MainJmsActivity is created. */
    val reactContext: ReactApplicationContext
        get() = (app as ReactApplication).reactNativeHost.reactContext

    val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The running service, after starting the services that the app asked for. */
    fun service(): SubscriberService? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Reuses the live controller; a new service is created only when none is held.
            val controller = service ?: Robolectric.buildService(SubscriberService::class.java, intent).create()
            service = controller
            controller.get().onStartCommand(intent, 0, ++startId)
            // Checked after each intent, so a stop followed by a queued start gets a fresh
            // instance.
            dropIfStopped()
        }
        // Also catches a stop that happened since the last poll when no intent is queued.
        dropIfStopped()
        return service?.get()
    }

    private fun dropIfStopped() {
        if (service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) destroy()
    }

    /**
     * Starts the app, subscribes to the topic from JS and waits until the waiting notice replaces
     * the service's own notice (id 1), which the service shows once CONNECTED.
     */
    fun subscribe(baseUrl: String, topic: String = "alerts", chatUrl: String = "https://chat.example") {
        activity.setup()
        reactContext.callFromJs("NtfySubscriberService", "start", baseUrl, topic, chatUrl)
        await("waiting notice") {
            val notice = shadowOf(notificationManager).getNotification(1)
            // Id 1 counts only once it is a different object from the startForeground notice, that
            // is, once the service has replaced it.
            notice != null && notice !== service()?.let { shadowOf(it).lastForegroundNotification }
        }
    }

    /** Sends the app to the background and delivers its PAUSE to the service. */
    fun pause() {
        activity.pause()
        service()
    }

    fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

    fun notification(text: String) = notifications().firstOrNull {
        AppHost.text(it) == text
    }

    /** Waits up to 20 s for the condition, running the services that the app starts meanwhile. */
    fun await(what: String, condition: () -> Boolean) {
        // 20 000 ms from now; each pass sleeps 50 ms, so there are at most about 400 polls.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            service()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    companion object {
        fun title(notification: Notification?) =
            notification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

        fun text(notification: Notification?) =
            notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    fun destroy() {
        service?.destroy()
        service = null
    }
}
