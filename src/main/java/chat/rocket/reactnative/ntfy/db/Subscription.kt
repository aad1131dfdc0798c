package chat.rocket.reactnative.ntfy.db

/**
 * One subscribed topic on one ntfy server; lastNotificationId is the id of the last message
 * received, or null before the first one.
 */
data class Subscription(
    val id: Long,
    val baseUrl: String,
    val topic: String,
    val lastNotificationId: String?,
    val chatUrl: String
)
