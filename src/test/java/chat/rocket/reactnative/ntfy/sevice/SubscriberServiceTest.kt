/*
 * Runs the subscriber service end to end against the local NtfyServer. It covers JS subscribe and
 * stop, resuming from the last stored message id, background-only display, reconnecting, boot,
 * restart and the foreground notice. Each test gets a fresh server and AppHost, and opens the
 * database named ntfy, which the app is expected to use too, to read and seed subscriptions
 * directly. tearDown destroys the service before stopping the server.
 */
package chat.rocket.reactnative.ntfy.sevice

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Looper
import chat.rocket.reactnative.AppHost
import chat.rocket.reactnative.ntfy.db.Repository
import ntfy.standin.NtfyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriberServiceTest {
    private val server = NtfyServer()
    private lateinit var host: AppHost
    private lateinit var repository: Repository

    @Before
    fun setUp() {
        server.start()
        host = AppHost()
        repository = Repository(host.app, "ntfy")
    }

    @After
    fun tearDown() {
        host.destroy()
        server.stop()
    }

    @Test
    fun jsFindsTheModuleThatTheApplicationRegisters() {
        host.activity.setup()
        assertEquals("NtfySubscriberService", host.reactContext.getNativeModule("NtfySubscriberService")?.name)
    }

    @Test
    fun subscribeStoresTheSubscriptionAndOpensTheWebSocket() {
        host.subscribe(server.baseUrl)
        // since=none: a subscription with no stored id asks for no cached messages.
        assertEquals("/alerts/ws?since=none", server.server!!.takeRequest().path)
        val stored = repository.getSubscription(server.baseUrl, "alerts", "https://chat.example")
        assertNotNull(stored)
        assertNull(stored!!.lastNotificationId)
    }

    @Test
    fun backgroundMessageIsNotifiedAndItsIdStored() {
        host.subscribe(server.baseUrl)
        host.pause()
        // publish returns the message JSON, whose id the service is expected to store.
        val sent = server.publish("alerts", "hello", title = "Greeting", click = "https://chat.example/room")
        host.await("notification") { host.notification("hello") != null }
        val shown = host.notification("hello")!!
        assertEquals("message", shown.channelId)
        assertEquals("Greeting", AppHost.title(shown))
        assertEquals("https://chat.example/room", shadowOf(shown.contentIntent).savedIntent.dataString)
        // Awaited rather than read at once, since the id may be stored after the notification
        // shows.
        host.await("stored id") { repository.getSubscriptions().single().lastNotificationId == sent.getString("id") }

        server.publish("alerts", "untitled")
        host.await("untitled notification") { host.notification("untitled") != null }
        val untitled = host.notification("untitled")!!
        // An untitled message falls back to formatTitle's topic URL, and a missing click opens the
        // app's bare link scheme.
        assertEquals(server.baseUrl + "/alerts", AppHost.title(untitled))
        assertEquals("liveonchat://", shadowOf(untitled.contentIntent).savedIntent.dataString)
    }

    @Test
    fun foregroundShowsNoMessageAndNoConnectionStopsTheService() {
        val idle = Robolectric.buildService(SubscriberService::class.java).create().get()
        // With PAUSE but no subscription, the service has nothing to keep, so it must stop itself
        // and ask not to be restarted.
        assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(Intent().putExtra("event", "PAUSE"), 0, 1))
        assertTrue(shadowOf(idle).isStoppedBySelf)

        host.subscribe(server.baseUrl)
        val front = server.publish("alerts", "while in front").getString("id")
        // Waiting for the stored id proves the foreground message arrived, so its absence below
        // means it was dropped, not delayed.
        host.await("front message received") { repository.getSubscriptions().single().lastNotificationId == front }
        host.pause()
        server.publish("alerts", "while behind")
        host.await("background notification") { host.notification("while behind") != null }
        assertNull(host.notification("while in front"))
    }

    @Test
    fun unsubscribeClosesTheConnectionAndStopsTheService() {
        host.subscribe(server.baseUrl)
        host.reactContext.callFromJs("NtfySubscriberService", "stop", server.baseUrl, "alerts", "https://chat.example")
        // The service being gone and 0 sockets on alerts together show the connection was closed,
        // not just the service.
        host.await("service stopped") { host.service() == null && server.subscribers("alerts") == 0 }
        host.await("subscription removed") { repository.getSubscriptions().isEmpty() }
    }

    @Test
    fun pauseKeepsAndLogoutClosesAConnectionThatIsStillBeingRetried() {
        server.stop()
        host.activity.setup()
        // With the server down, start can only retry, which puts Reconnecting on notice id 1.
        host.reactContext.callFromJs("NtfySubscriberService", "start", server.baseUrl, "alerts", "https://chat.example")
        host.await("reconnect notice") { AppHost.title(shadowOf(host.notificationManager).getNotification(1)) == "Reconnecting" }
        host.pause()
        // Pausing must not stop a service whose connection is still retrying.
        assertNotNull(host.service())

        host.reactContext.callFromJs("NtfySubscriberService", "stop", server.baseUrl, "alerts", "https://chat.example")
        host.await("service stopped") { host.service() == null }
        server.start()
        // Leaves time for any leftover retry to reach the restarted server; 0 subscribers shows
        // that none did.
        Thread.sleep(6_000)
        assertEquals(0, server.subscribers("alerts"))
    }

    @Test
    fun lostServerShowsTheReconnectNoticeAndIsRetried() {
        host.subscribe(server.baseUrl)
        server.stop()
        host.await("reconnect notice") {
            val notice = shadowOf(host.notificationManager).getNotification(1)
            AppHost.title(notice) == "Reconnecting" && AppHost.text(notice) == server.baseUrl
        }
        server.start()
        host.await("reconnected") { server.subscribers("alerts") == 1 }
    }

    @Test
    fun bootAndRestartReconnectEveryStoredSubscriptionFromItsLastId() {
        repository.addSubscription(server.baseUrl, "alerts", "https://chat.example")
        val seen = server.publish("alerts", "seen before")
        // With seen's id stored, a reconnect should ask for messages since that id and get only
        // the later ones.
        repository.updateLastNotificationId(repository.getSubscriptions().single().id, seen.getString("id"))
        server.publish("alerts", "sent while off")

        // No activity runs here, yet the message must show, so boot delivery treats the app as in
        // the background.
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        host.await("boot delivery") { host.notification("sent while off") != null }
        assertNull(host.notification("seen before"))

        host.destroy()
        // Published while no service runs; the server's cache keeps it for the restarted service
        // to fetch from the stored id.
        server.publish("alerts", "sent while restarting")
        val restarted = Robolectric.buildService(SubscriberService::class.java).create()
        // A null intent is what Android passes when it restarts a sticky service, and all stored
        // subscriptions must reconnect.
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1))
        host.await("restart delivery") { host.notification("sent while restarting") != null }
        restarted.destroy()
    }

    @Test
    fun bootWithNoSubscriptionStartsNothing() {
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Leaves half a second for a service start to show up, if there is one.
        Thread.sleep(500)
        assertNull(host.service())
    }

    @Test
    fun foregroundServiceHasItsChannelsAndNotice() {
        host.app.startForegroundService(Intent(host.app, SubscriberService::class.java))
        val service = host.service()!!
        // Sorted, so the check does not depend on the order in which the channels were created.
        assertEquals(listOf("message", "service", "webconf"), host.notificationManager.notificationChannels.map { it.id }.sorted())
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("service", notice.channelId)
        assertEquals("Waiting for messages", AppHost.title(notice))
        assertEquals("Messages are received in the background.", AppHost.text(notice))
        assertEquals("Notification settings", notice.actions.single().title)
    }
}
