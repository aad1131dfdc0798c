/*
 * Runs the whole app by hand against an ntfy server at ntfy.baseUrl, through AppHost under
 * Robolectric, and only prints. It asserts nothing. The ntfy.topic and ntfy.chatUrl properties
 * pick the subscription.
 */
package chat.rocket.reactnative

import android.app.Notification
import java.util.Collections
import java.util.IdentityHashMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host: Robolectric launches the app and MainJmsActivity, JS subscribes with
 * NtfySubscriberService.start(ntfy.baseUrl, ntfy.topic, ntfy.chatUrl), the activity goes to the
 * background once connected, and every notification the app posts is printed for ntfy.seconds seconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val host = AppHost()
        host.subscribe(System.getProperty("ntfy.baseUrl"), System.getProperty("ntfy.topic"), System.getProperty("ntfy.chatUrl"))
        host.pause()
        // Keyed by object identity, so each posted Notification prints once across polls, even if
        // two carry equal fields.
        val printed = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
        // ntfy.seconds defaults to 60, so end is now plus 60 000 ms.
        val end = System.currentTimeMillis() + System.getProperty("ntfy.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            host.service()
            host.notifications().filter(printed::add).forEach {
                println("notification channel=${it.channelId} title=${AppHost.title(it)} " +
                    "text=${AppHost.text(it)}")
            }
            Thread.sleep(200)
        }
        host.destroy()
    }
}
