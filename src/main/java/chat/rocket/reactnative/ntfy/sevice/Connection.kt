/*
 * A contract for a connection that can be started, closed and asked for its Subscription.
 */
package chat.rocket.reactnative.ntfy.sevice

import chat.rocket.reactnative.ntfy.db.Subscription

interface Connection {
    fun start()
    fun close()
    fun getSubscriptionInfo(): Subscription
}
