/*
 * Builds an ntfy topic's HTTP and WebSocket URLs from a base URL and a topic, and picks a
 * message's display title.
 */
package chat.rocket.reactnative.ntfy.util

import chat.rocket.reactnative.ntfy.db.Subscription
import chat.rocket.reactnative.ntfy.msg.Notification

fun topicUrl(baseUrl: String, topic: String) = "$baseUrl/$topic"

/**
 * The WebSocket form (ws or wss) of the topic's subscribe URL, asking for messages after since.
 */
fun topicUrlWs(baseUrl: String, topic: String, since: String) =
    "${topicUrl(baseUrl, topic)}/ws?since=$since".replaceFirst(Regex("^http"), "ws")

/**
 * The message's title, or the topic's URL when the message has none.
 */
fun formatTitle(subscription: Subscription, notification: Notification) =
    notification.title.ifEmpty { topicUrl(subscription.baseUrl, subscription.topic) }
