/*
 * Checks which ntfy frames NotificationParser keeps and how it fills fields and defaults. Also
 * checks that topicUrlWs keeps TLS by mapping http to ws and https to wss.
 */
package chat.rocket.reactnative.ntfy.msg

import chat.rocket.reactnative.ntfy.util.topicUrlWs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationParserTest {
    private val parser = NotificationParser()

    @Test
    fun onlyMessageEventsThatParseBecomeNotifications() {
        assertNull(parser.parseWithTopic("""{"id":"a","event":"open","topic":"t"}""", 0))
        assertNull(parser.parseWithTopic("""{"id":"a","event":"keepalive","topic":"t"}""", 0))
        assertNull(parser.parseWithTopic("not json", 0))
        // A message event without an id fails getString and is dropped as null, like unparsable
        // text.
        assertNull(parser.parseWithTopic("""{"event":"message","topic":"t","message":"no id"}""", 0))
    }

    @Test
    fun messageFieldsAreReadWithTagsJoined() {
        val full = parser.parseWithTopic(
            """{"id":"a1","event":"message","topic":"t","title":"T","message":"m","click":"https://c",""" +
                """"tags":["x","message.t=videoconf"],"priority":5}""", 0
        )!!
        assertEquals("t", full.topic)
        // The tags array is joined with a comma and no space.
        assertEquals(listOf("a1", "T", "m", "https://c", "x,message.t=videoconf", 5),
            full.notification.let { listOf(it.id, it.title, it.message, it.click, it.tags, it.priority) })

        val bare = parser.parseWithTopic("""{"id":"a2","event":"message","topic":"t","message":"m"}""", 0)!!.notification
        // With no priority field, the parser's default of 3 applies.
        assertEquals(listOf("", "", "", 3), listOf(bare.title, bare.click, bare.tags, bare.priority))
    }

    @Test
    fun webSocketUrlKeepsTheSchemeSecurity() {
        // Port, path and the since value pass through unchanged; only the scheme changes.
        assertEquals("ws://h:1/t/ws?since=none", topicUrlWs("http://h:1", "t", "none"))
        assertEquals("wss://h/t/ws?since=abc", topicUrlWs("https://h", "t", "abc"))
    }
}
