/*
 * Runs a foreground Android service that keeps one WsConnection open per subscribed topic and
 * turns incoming messages into notifications. Intents carrying an "event" extra drive it: BOOT, or
 * a null intent, reloads every stored subscription, LOGIN stores and opens one topic, LOGOUT
 * closes one topic and deletes it, and PAUSE or RESUME set the background flag or stop the
 * service. Each connection reports back through onReceiveMessage and onStateChanged.
 * connectionList is the shared state, and the service stops itself once a CLOSED callback leaves
 * that list empty. Repository work runs in coroutines launched on the IO dispatcher.
 */
package chat.rocket.reactnative.ntfy.sevice

import android.app.Service
import android.content.Intent
import android.os.IBinder

import java.util.concurrent.CopyOnWriteArrayList

import chat.rocket.reactnative.ntfy.db.Repository
import chat.rocket.reactnative.ntfy.db.Subscription
import chat.rocket.reactnative.ntfy.msg.Notification
import chat.rocket.reactnative.ntfy.msg.NotificationDispatcher
import chat.rocket.reactnative.ntfy.sevice.WsConnection.ConnectionState
import chat.rocket.reactnative.ntfy.util.topicUrl

import com.google.android.exoplayer2.util.Log

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A service that creates and manages [WsConnection]s for multiple subscribed topics on multiple ntfy servers.
 */
class SubscriberService : Service(), CoroutineScope {
    
    companion object {
        /**
         * Notification id passed to startForeground for the persistent service notification.
         */
        const val NOTIFY_ID_SERVICE = 1
        private const val TAG = "SubscriberService"
    }

    /**
     * Both are assigned in onCreate, which Android runs before any onStartCommand, so later
     * handlers can use them.
     */
    private lateinit var notificationDispatcher: NotificationDispatcher
    private lateinit var repository: Repository
    /**
     * Holds every started connection, also while it connects or is retried, until it reports
     * CLOSED.
     */
    private val connectionList = CopyOnWriteArrayList<Connection>()
    
    /**
     * Every launch in this class runs here, which keeps repository calls off the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
    
    override fun onCreate() {
        Log.d(TAG, "call onCreate()")
        super.onCreate()

        notificationDispatcher = NotificationDispatcher(this)
        repository = Repository(this, "ntfy")

        // Promotes the service to the foreground as soon as it is created, using the dispatcher's
        // service notification.
        startForeground(NOTIFY_ID_SERVICE, notificationDispatcher.getServiceNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky service recreated by the system receives a null intent, and this case reloads
        // every stored subscription just as BOOT does.
        if (intent == null) {
            Log.d(TAG, "intent null")
            restartConnection(intent)
            return START_STICKY
        }
        
        val eventType = intent.getStringExtra("event")
        Log.d(TAG, "call onStartCommand() event "+ eventType)
        when (eventType) {
            "BOOT" -> restartConnection(intent)
            "LOGIN" -> startConnection(intent)
            "LOGOUT" -> closeConnection(intent)
            "PAUSE" -> {
                // With no connections there is nothing to keep alive, so the service stops and
                // START_NOT_STICKY keeps the system from recreating it.
                if (connectionList.size == 0) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf()
                    return Service.START_NOT_STICKY
                }
                notificationDispatcher.setAppBg(true)
            }
            "RESUME" -> {
                if (connectionList.size == 0) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf()
                    return Service.START_NOT_STICKY
                }
                notificationDispatcher.setAppBg(false)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back to the null-intent branch above.
        return START_STICKY
    }
    
    private fun startConnection(intent: Intent) {
        // If any of the three extras is missing, the request is ignored without any log entry.
        val topic = intent.getStringExtra("topic") ?: return
        val baseUrl = intent.getStringExtra("baseUrl") ?: return
        val chatUrl = intent.getStringExtra("chatUrl") ?: return
        
        Log.d(TAG, "baseUrl:$baseUrl topic:$topic chatUrl:$chatUrl")

        // Is this topic already found in one of the connections?
        connectionList.forEach {
            if (baseUrl==it.getSubscriptionInfo().baseUrl
                    && topic == it.getSubscriptionInfo().topic) {
                Log.d(TAG, "already subscribed：${topicUrl(baseUrl, topic)}")
                return
            }
        }
        
        // Not found? Add a new connection then
        launch {
            Log.d(TAG, "launch")
            // The row is written first and then read back, so the connection gets the stored id
            // and lastNotificationId; if the read returns null, no connection starts.
            repository.addSubscription(baseUrl, topic, chatUrl)
            val subscription = repository.getSubscription(baseUrl, topic, chatUrl)
            if (subscription != null) {
                val connection = WsConnection(
                    Subscription(subscription.id, subscription.baseUrl, subscription.topic, subscription.lastNotificationId, subscription.chatUrl),
                    ::onReceiveMessage,
                    ::onStateChanged
                )
                // The connection is listed before start(), so state callbacks raised during
                // start() refer to a connection already in the list.
                connectionList.add(connection)
                connection.start()
                Log.d(TAG, "start connection：${topicUrl(chatUrl, topic)}")
            }
        }
    }
    
    private fun restartConnection(intent: Intent?) {
        Log.d(TAG, "restartConnection() is start.")
        // A restart assumes the app is not in the foreground until a RESUME event arrives.
        notificationDispatcher.setAppBg(true)
        launch {
            // Opens one connection for each stored subscription.
            val subscriptions = repository.getSubscriptions()
            subscriptions.forEach { subscription ->
                val connection = WsConnection(
                    subscription,
                    ::onReceiveMessage,
                    ::onStateChanged
                )
                connectionList.add(connection)
                connection.start()
                Log.d(TAG, "start connection：${topicUrl(subscription.baseUrl, subscription.topic)}")
            }
        }
    }
    
    private fun closeConnection(intent: Intent) {
        val topic = intent.getStringExtra("topic") ?: return
        val baseUrl = intent.getStringExtra("baseUrl") ?: return
        val chatUrl = intent.getStringExtra("chatUrl") ?: return
        
        Log.d(TAG, "baseUrl:$baseUrl topic:$topic chatUrl:$chatUrl")
        // Is this topic still found in one of the connections?
        // If yes, close this connection
        for (connection in connectionList) {
            if (baseUrl==connection.getSubscriptionInfo().baseUrl
                && topic == connection.getSubscriptionInfo().topic) {
                Log.d(TAG, "close connection：${topicUrl(baseUrl, topic)}")
                connection.close()
                break
            }
        }
        
        // Delete the corresponding subscription
        launch{
            // The stored subscription is removed whether or not an open connection matched.
            repository.removeSubscription(baseUrl, topic, chatUrl)
        }
    }
    
    internal fun onReceiveMessage(subscription: Subscription, notification: Notification) {
        Log.d(TAG, "onReceiveMessage：${topicUrl(subscription.baseUrl, subscription.topic)}" +
                " title:${notification.title} message:${notification.message}")

        // The last notification id is stored asynchronously; restartConnection later hands that
        // stored subscription to each new WsConnection. The notification is shown without waiting
        // for this write.
        launch{
            // Update last notification ID
            repository.updateLastNotificationId(subscription.id, notification.id)
            Log.d(TAG, "update last notification id")
        }.start()
        
        // Display notification
        notificationDispatcher.dispatch(subscription, notification)
    }

    internal fun onStateChanged(connection: Connection, subscription: Subscription, state: ConnectionState) {
        Log.d(TAG, "onStateChanged:${state}")

        when (state) {
            ConnectionState.CONNECTED -> {
                // addIfAbsent keeps a connection that reconnects from appearing twice in the list.
                connectionList.addIfAbsent(connection)
                notificationDispatcher.dispWaitingNtfyMsg()
            }
            // A failed connection stays in the list while it is retried.
            ConnectionState.FAILURE -> {
                notificationDispatcher.dispReconnectingNtfyMsg(subscription)
            }
            ConnectionState.CLOSED -> {
                // Removing the last connection stops the service, so a LOGOUT of the only topic
                // ends it once its connection reports CLOSED.
                connectionList.remove(connection)
                if (connectionList.size==0) {
                    Log.d(TAG, "no connection, stop service")
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf()
                }
            }
        }
    }
    
    override fun onDestroy() {
        Log.d(TAG, "call onDestroy()")
        super.onDestroy()
        // Closes every remaining connection before the list is cleared.
        connectionList.forEach{
            it.close()
        }
        connectionList.clear()
    }
    
    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "call onBind()")
        
        // Returning null makes the service unbindable, so it is driven only by started intents.
        return null
    }
}
