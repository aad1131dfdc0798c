/*
 * Keeps ntfy subscriptions in one SQLite table, with one row per distinct baseUrl, topic and
 * chatUrl, plus the id of the last message each received. Every read goes through query, which
 * maps cursor rows to Subscription in id order. Each write opens the writable database itself.
 * addSubscription leaves lastNotificationId null, and updateLastNotificationId fills it in later
 * by row id.
 */
package chat.rocket.reactnative.ntfy.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The stored subscriptions, kept in the app's SQLite database of the given name.
 */
class Repository(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    companion object {
        private const val TABLE = "Subscription"
        /**
         * Matches all three columns of the UNIQUE key, so getSubscription and removeSubscription
         * reach at most one row.
         */
        private const val WHERE_SUBSCRIPTION = "baseUrl = ? AND topic = ? AND chatUrl = ?"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, baseUrl TEXT NOT NULL, " +
                "topic TEXT NOT NULL, lastNotificationId TEXT, chatUrl TEXT NOT NULL, " +
                "UNIQUE (baseUrl, topic, chatUrl))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getSubscriptions(): List<Subscription> = query(null, null)

    fun getSubscription(baseUrl: String, topic: String, chatUrl: String): Subscription? =
        query(WHERE_SUBSCRIPTION, arrayOf(baseUrl, topic, chatUrl)).firstOrNull()

    /**
     * Stores the subscription unless it is stored already.
     */
    fun addSubscription(baseUrl: String, topic: String, chatUrl: String) {
        val values = ContentValues()
        values.put("baseUrl", baseUrl)
        values.put("topic", topic)
        values.put("chatUrl", chatUrl)
        // CONFLICT_IGNORE makes a repeated baseUrl, topic and chatUrl a no-op, so the stored row
        // keeps its id and its lastNotificationId.
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun removeSubscription(baseUrl: String, topic: String, chatUrl: String) {
        writableDatabase.delete(TABLE, WHERE_SUBSCRIPTION, arrayOf(baseUrl, topic, chatUrl))
    }

    fun updateLastNotificationId(id: Long, notificationId: String) {
        val values = ContentValues()
        values.put("lastNotificationId", notificationId)
        // Keyed by row id, not by the three columns; an id with no row changes nothing.
        writableDatabase.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    private fun query(selection: String?, args: Array<String>?): List<Subscription> {
        val subscriptions = mutableListOf<Subscription>()
        readableDatabase.query(
            TABLE, arrayOf("id", "baseUrl", "topic", "lastNotificationId", "chatUrl"),
            selection, args, null, null, "id"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The indexes follow the projection order; getString(3) is null before the first
                // message.
                subscriptions.add(
                    Subscription(
                        cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)
                    )
                )
            }
        }
        return subscriptions
    }
}
