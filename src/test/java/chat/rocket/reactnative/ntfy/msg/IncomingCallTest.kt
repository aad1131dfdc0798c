/*
 * Tests how an ntfy message tagged message.t=videoconf appears as a ringing call and what its
 * buttons do. Most tests call NotificationService.display directly and inflate the posted
 * RemoteViews to click the buttons. One test goes end to end through the local server and the
 * service. Tests that call activity.setup run with React Native; the rest run without it.
 */
package chat.rocket.reactnative.ntfy.msg

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import chat.rocket.reactnative.AppHost
import chat.rocket.reactnative.MainJmsActivity
import chat.rocket.reactnative.R
import chat.rocket.reactnative.notification.CustomPushNotification
import chat.rocket.reactnative.ntfy.db.Subscription
import ntfy.standin.NtfyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private lateinit var host: AppHost
    private val subscription = Subscription(1, "http://127.0.0.1:1", "alerts", null, "https://chat.example")
    /**
     * This is where a press is expected to be kept, as action and timestamp, when JS can't take
     * it.
     */
    private val pending get() = host.app.getSharedPreferences("videoconf_pending_action", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // The field is static, so a context left by an earlier test would otherwise make the
        // no-React tests see React as running.
        CustomPushNotification.reactApplicationContext = null
        host = AppHost()
    }

    @After
    fun tearDown() = host.destroy()

    /** Shows an incoming call as NotificationService does and inflates its expanded view. */
    private fun showCall(id: Int): View {
        NotificationService(host.app).display(
            subscription,
            Notification("m1", "Alice", "is calling", "https://chat.example/call?rid=R1", "message.t=videoconf", 3, id)
        )
        return inflate(shadowOf(host.notificationManager).getNotification(id).bigContentView)
    }

    private fun inflate(views: RemoteViews) = views.apply(host.app, FrameLayout(host.app))

    private fun press(view: View, button: Int) {
        view.findViewById<TextView>(button)!!.performClick()
        // Runs whatever the click posted to the main looper before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun videoconfMessageRingsWithTheCallLayouts() {
        val server = NtfyServer()
        server.start()
        try {
            host.subscribe(server.baseUrl)
            host.pause()
            server.publish("alerts", "is calling", title = "Alice", tags = "message.t=videoconf")
            host.await("call notification") { host.notification("is calling") != null }
        } finally {
            // The service and server shut down before the checks, which read only the notification
            // already posted.
            host.destroy()
            server.stop()
        }
        val call = host.notification("is calling")!!
        assertEquals("webconf", call.channelId)
        val channel = host.notificationManager.getNotificationChannel("webconf")
        // Only the URI's ending is compared: it must end in the ringtone's raw resource id.
        assertTrue(channel.sound.toString().endsWith("/" + R.raw.ringtone))
        assertTrue(channel.shouldVibrate())

        val collapsed = inflate(call.contentView)
        assertEquals("Alice", collapsed.findViewById<TextView>(R.id.caller_name)!!.text.toString())
        val expanded = inflate(call.bigContentView)
        assertEquals(listOf("Alice", "is calling"),
            listOf(R.id.caller_name, R.id.call_status).map { expanded.findViewById<TextView>(it)!!.text.toString() })
        assertEquals(listOf("Decline", "Speaker", "Receiver"),
            listOf(R.id.btn_reject, R.id.btn_speaker, R.id.btn_receiver).map { expanded.findViewById<TextView>(it)!!.text.toString() })
    }

    @Test
    fun onlyAnExactVideoconfTagSelectsTheCallChannel() {
        // Tags are split on commas and trimmed, so the padded first case still picks webconf.
        // videoconf2 and empty tags fall back to message.
        listOf("x, message.t=videoconf " to "webconf", "message.t=videoconf2" to "message", "" to "message")
            .forEachIndexed { i, (tags, channel) ->
                NotificationService(host.app).display(subscription, Notification("m$i", "", "text", "", tags, 3, 20 + i))
                assertEquals(tags, channel, shadowOf(host.notificationManager).getNotification(20 + i).channelId)
            }
    }

    @Test
    fun declineReachesJsWhileReactNativeRuns() {
        host.activity.setup()
        press(showCall(7), R.id.btn_reject)
        assertTrue(host.reactContext.emittedEvents.contains(listOf("emit", "onNotificationButtonPress", "decline")))
        assertNull(shadowOf(host.notificationManager).getNotification(7))
        assertNull(pending.getString("action", null))
    }

    @Test
    fun declineIsSavedAsPendingWithoutReactNative() {
        // There is no activity setup here, so React is not running and the press must be saved for
        // later.
        press(showCall(8), R.id.btn_reject)
        assertEquals("decline", pending.getString("action", null))
        assertNull(shadowOf(host.notificationManager).getNotification(8))
    }

    @Test
    fun pendingActionIsReturnedWithin30SecondsAndThenCleared() {
        host.activity.setup()
        val now = System.currentTimeMillis()
        // A timestamp 29 000 ms old is inside the 30 s window, so the first consume returns
        // decline and the second finds it cleared.
        pending.edit().putString("action", "decline").putLong("timestamp", now - 29_000).commit()
        assertEquals("decline", host.reactContext.callFromJs("NtfySubscriberService", "consumePendingVideoConfAction"))
        assertNull(host.reactContext.callFromJs("NtfySubscriberService", "consumePendingVideoConfAction"))

        // Exactly 30 000 ms old is already too old: the consume returns null yet still clears the
        // stale action.
        pending.edit().putString("action", "decline").putLong("timestamp", now - 30_000).commit()
        assertNull(host.reactContext.callFromJs("NtfySubscriberService", "consumePendingVideoConfAction"))
        assertNull(pending.getString("action", null))
    }

    @Test
    fun speakerLinkCancelsItsNotificationInTheRunningActivity() {
        host.activity.setup()
        press(showCall(9), R.id.btn_speaker)
        val link = shadowOf(host.app).nextStartedActivity
        // The link carries the button's action, the rid taken from the click URL and the
        // notification id 9.
        assertEquals("liveonchat://videoconf?action=speaker&rid=R1&notifId=9", link.dataString)
        assertEquals(MainJmsActivity::class.java.name, host.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // Delivering the link to the running activity cancels the notification that its notifId
        // names.
        host.activity.newIntent(link)
        assertNull(shadowOf(host.notificationManager).getNotification(9))

        showCall(10)
        // A notifId that is not a number leaves notification 10 shown.
        host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("liveonchat://videoconf?action=receiver&rid=R1&notifId=ten")))
        assertNotNull(shadowOf(host.notificationManager).getNotification(10))
    }
}
