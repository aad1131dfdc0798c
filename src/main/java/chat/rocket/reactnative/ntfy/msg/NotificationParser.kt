/*
 * Turns one ntfy WebSocket frame into a Notification paired with its topic, filling absent
 * optional fields with defaults and drawing a fresh random Android notification id for each
 * message.
 */
package chat.rocket.reactnative.ntfy.msg

import kotlin.random.Random
import org.json.JSONException
import org.json.JSONObject

class NotificationParser {
    /**
     * An ntfy "message" event becomes a NotificationWithTopic; other events (open, keepalive)
     * and text that does not parse give null.
     */
    fun parseWithTopic(text: String, subscriptionId: Long): NotificationWithTopic? {
        try {
            val json = JSONObject(text)
            // A frame without an event field also returns null here.
            if (json.optString("event") != "message") {
                return null
            }
            val tags = json.optJSONArray("tags")
            // A missing tags array gives length 0 and so an empty string, while ["x","y"] becomes
            // x,y. A missing id or topic throws JSONException, which is caught below.
            val notification = Notification(
                id = json.getString("id"),
                title = json.optString("title"),
                message = json.optString("message"),
                click = json.optString("click"),
                tags = (0 until (tags?.length() ?: 0)).joinToString(",") { tags!!.getString(it) },
                priority = json.optInt("priority", DEFAULT_PRIORITY),
                // Ids 0 and 1 stay free for the service notices; times 10 plus 2 still fits in an Int.
                notificationId = Random.nextInt(2, Int.MAX_VALUE / 10)
            )
            return NotificationWithTopic(json.getString("topic"), notification)
        } catch (e: JSONException) {
            return null
        }
    }

    companion object {
        private const val DEFAULT_PRIORITY = 3
    }
}
