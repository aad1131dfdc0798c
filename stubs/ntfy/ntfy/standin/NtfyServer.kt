// Stand-in for the ntfy server, which can't run here: a small working replacement on 127.0.0.1.
// GET /<topic>/ws?since=none|all|<id> upgrades to a WebSocket that gets an "open" event, the
// topic's cached messages after since, then each new one; POST or PUT /<topic> publishes the body
// with the Title, Tags, Priority and Click headers. The cache outlives stop() and start().
package ntfy.standin

import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class NtfyServer(var port: Int = 0) {
    private val messages = mutableListOf<JSONObject>()
    private val sockets = CopyOnWriteArrayList<Pair<String, WebSocket>>()
    var server: MockWebServer? = null
        private set

    val baseUrl get() = "http://127.0.0.1:$port"

    fun start() {
        // An explicit port makes MockWebServer reuse the address, so a restart can bind it again.
        if (port == 0) port = ServerSocket(0).use { it.localPort }
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        this.server = server
    }

    fun stop() {
        sockets.clear()
        server?.shutdown()
        server = null
    }

    fun subscribers(topic: String) = sockets.count { it.first == topic }

    /** Publishes a message to the topic, as POST /<topic> does. */
    fun publish(topic: String, message: String, title: String? = null, tags: String? = null,
                priority: String? = null, click: String? = null): JSONObject {
        val json = JSONObject()
            .put("id", UUID.randomUUID().toString().replace("-", "").take(12))
            .put("time", System.currentTimeMillis() / 1000)
            .put("event", "message")
            .put("topic", topic)
            .put("message", message)
        title?.let { json.put("title", it) }
        tags?.let { json.put("tags", JSONArray(it.split(",").map(String::trim))) }
        // Only numeric priorities are read in this stub, and a name makes toInt throw, while ntfy
        // also accepts names such as high or urgent.
        priority?.let { json.put("priority", it.toInt()) }
        click?.let { json.put("click", it) }
        synchronized(messages) {
            messages.add(json)
            sockets.filter { it.first == topic }.forEach { it.second.send(json.toString()) }
        }
        return json
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val segments = url.pathSegments
        if (request.method == "GET" && segments.size == 2 && segments[1] == "ws") {
            return MockResponse().withWebSocketUpgrade(subscriber(segments[0], url.queryParameter("since") ?: "none"))
        }
        if ((request.method == "POST" || request.method == "PUT") && segments.size == 1) {
            val json = publish(segments[0], request.body.readUtf8(), request.getHeader("Title"),
                request.getHeader("Tags"), request.getHeader("Priority"), request.getHeader("Click"))
            return MockResponse().setBody(json.toString() + "\n")
        }
        // Other endpoints, such as the JSON stream at /<topic>/json, get 404 in this stub, while
        // ntfy serves them.
        return MockResponse().setResponseCode(404)
    }

    private fun subscriber(topic: String, since: String) = object : WebSocketListener() {
        // This stub sends no keepalive events afterwards, unlike ntfy, which sends them at a set
        // interval on open subscriptions.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("id", "open").put("time", System.currentTimeMillis() / 1000)
                .put("event", "open").put("topic", topic).toString())
            synchronized(messages) {
                val cached = messages.filter { it.getString("topic") == topic }
                val after = when (since) {
                    "none" -> emptyList()
                    "all" -> cached
                    else -> cached.drop(cached.indexOfFirst { it.getString("id") == since } + 1)
                }
                after.forEach { webSocket.send(it.toString()) }
                sockets.add(topic to webSocket)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(topic to webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(topic to webSocket)
        }
    }
}

/** Runs the stand-in on 127.0.0.1 at the port that the ntfy.port setting gives (8080 if unset). */
fun main() {
    val server = NtfyServer(System.getProperty("ntfy.port", "8080").toInt())
    server.start()
    println("ntfy stand-in listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
