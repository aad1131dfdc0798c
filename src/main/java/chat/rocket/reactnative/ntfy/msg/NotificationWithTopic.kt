package chat.rocket.reactnative.ntfy.msg

/**
 * { "topic": "（購読中の）トピック名", "notification" : { ntfyからの受信メッセージ } }
 */
data class NotificationWithTopic(val topic : String, val notification : Notification)
