package chat.rocket.reactnative.ntfy.msg

/**
 * A message received from ntfy. click and tags are empty when absent; tags are comma-joined;
 * notificationId is the Android notification id that shows it.
 */
data class Notification(
    val id: String,
    val title: String,
    val message: String,
    val click: String,
    val tags: String,
    val priority: Int,
    val notificationId: Int
)
