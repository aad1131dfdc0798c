/*
 * Keeps one OkHttp WebSocket per Subscription. It hands parsed notifications to
 * notificationListener and reports CONNECTED, CLOSED or FAILURE through stateListener. start opens
 * the socket from the last notification id. After a failure, one IO coroutine calls start again
 * after growing delays until onOpen cancels it or close() ends it. The webSocket field doubles as
 * a guard: while it is set, start does nothing. The closed flag is never reset, so after close() a
 * failure reports CLOSED and starts no retry.
 */
package chat.rocket.reactnative.ntfy.sevice

import android.util.Log
import chat.rocket.reactnative.ntfy.db.Subscription
import chat.rocket.reactnative.ntfy.msg.ApiService
import chat.rocket.reactnative.ntfy.msg.Notification
import chat.rocket.reactnative.ntfy.msg.NotificationParser
import chat.rocket.reactnative.ntfy.msg.NotificationWithTopic
import chat.rocket.reactnative.ntfy.util.topicUrl
import chat.rocket.reactnative.ntfy.util.topicUrlWs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WsConnection(
    private val subscription: Subscription,
    private val notificationListener: (subscription: Subscription, notification: Notification) -> Unit,
    private val stateListener: (
        connection: Connection,
        subscription: Subscription,
        state: ConnectionState
    ) -> Unit
) : WebSocketListener(), Connection {
    // 自动重连配置
    private var errorCount = 0 // 失败次数
    /**
     * Set in start before the connection finishes and again in onOpen; cleared in onClosed and
     * onFailure.
     */
    private var webSocket: WebSocket? = null
    private var closed = false


    private var reconnectJob: Job? = null
    private val parser = NotificationParser()

    override fun start() {
        Log.d(TAG, "call start()")

        if (webSocket != null) {
            return
        }
        // A new client is built on every call. Its connect timeout follows errorCount: errorCount
        // 2 gives 15_000 ms, and any count past the last index gives 120_000 ms.
        val client = OkHttpClient.Builder()
            // 0表示永不超时
            .readTimeout(0, TimeUnit.MILLISECONDS)
            // 定时发送Ping, 保持连接
            .pingInterval(1, TimeUnit.MINUTES)
            // 按失败次数动态配置
            .connectTimeout(RETRY_MILLIS.getOrNull(errorCount) ?: RETRY_MILLIS.last(), TimeUnit.MILLISECONDS)
            .build()


        // Without a stored id, the literal "none" is passed as the since value.
        val since = subscription.lastNotificationId ?: "none"
        val topicUrl = topicUrlWs(
            baseUrl = subscription.baseUrl,
            topic = subscription.topic, since
        )
        val request = ApiService.requestBuilder(url = topicUrl).build()
        // The socket is kept while it connects, so close() reaches it before onOpen
        webSocket = client.newWebSocket(request, this)
    }

    override fun close() {
        Log.d(TAG, "call close()")

        // Ends any reconnect loop. A socket, open or still connecting, reports CLOSED later through
        // onClosed or onFailure; without one, CLOSED is reported here.
        closed = true
        reconnectJob?.cancel()
        webSocket?.close(WS_CLOSE_NORMAL, null)
            ?: stateListener.invoke(this, subscription, ConnectionState.CLOSED)
    }

    override fun getSubscriptionInfo(): Subscription = subscription

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d(TAG, "onOpen：" + topicUrl(subscription.baseUrl, subscription.topic))
        this.webSocket = webSocket
        super.onOpen(webSocket, response)

        stateListener.invoke(
            this, subscription,
            ConnectionState.CONNECTED
        )
        // 连接成功，取消重试
        if (this.reconnectJob != null) {
            // errorCount is reset only here and at the start of a loop, so the next connect
            // timeout drops back to 5_000 ms.
            this.reconnectJob?.cancel()
            reconnectJob = null
            this.errorCount = 0
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.d(TAG, "onMessage：" + topicUrl(subscription.baseUrl, subscription.topic) + " text:" + text)

        super.onMessage(webSocket, text)
        // Text for which the parser returns null is dropped, with no state report.
        val pair: NotificationWithTopic? = parser.parseWithTopic(text, subscriptionId = 0)
        if (pair != null) {
            notificationListener.invoke(subscription, pair.notification)
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "onClosed：" + topicUrl(subscription.baseUrl, subscription.topic))

        super.onClosed(webSocket, code, reason)
        stateListener.invoke(
            this, subscription,
            ConnectionState.CLOSED
        )
        this.webSocket = null
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.d(TAG, "onFailure：" + topicUrl(subscription.baseUrl, subscription.topic) + " " + t.message)
        super.onFailure(webSocket, t, response)
        stateListener.invoke(
            this, subscription,
            if (closed) ConnectionState.CLOSED else ConnectionState.FAILURE
        )
        // Clearing the field lets the next start() in the reconnect loop open a fresh socket.
        this.webSocket = null
        // At most one reconnect loop runs, and none after close(); further failures while it is
        // active only report FAILURE.
        if (this.reconnectJob == null && !closed) {
            this.reconnectJob = this.scheduleReconnect()
            this.reconnectJob?.start()
        }
    }

    private fun scheduleReconnect(): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            // The count starts at 0 each loop, so retries wait 5, 10, 15, 20, 30, 45, 60 and then
            // 120 seconds repeatedly.
            this@WsConnection.errorCount = 0
            while (isActive) {
                // 倒计时
                Log.d(TAG, "scheduleReconnect() errorCount:$errorCount")
                val retry = RETRY_MILLIS.getOrNull(errorCount) ?: RETRY_MILLIS.last()
                // delay is cancellable, so a cancel from onOpen or close() ends the loop during
                // the wait.
                delay(retry)
                // Keeps retrying until onOpen or close() cancels this job; start() returns early
                // while a socket is open or connecting.
                this@WsConnection.start()
                // errorCount grows after every attempt, including attempts that returned early
                // because a socket was still connecting.
                this@WsConnection.errorCount += 1
            }
        }
    }

    companion object {
        private const val TAG = "WsConnection" //日志输出标志
        /**
         * The same list sets both the reconnect delay and the connect timeout, indexed by
         * errorCount.
         */
        private val RETRY_MILLIS = listOf<Long>(
            5_000, 10_000, 15_000, 20_000, 30_000, 45_000, 60_000,
            120_000,
        )
        private const val WS_CLOSE_NORMAL = 1000
    }

    /**
     * Connection state that [WsConnection] emits when the underlying connection state changes
     */
    enum class ConnectionState {
        CONNECTED,  // onOpen()
        CLOSED, // onClosed()
        FAILURE // onFailure()
    }
}
