/*
 * Wraps NotificationService: constructing it creates the default channels. dispatch shows a
 * message only if the last setAppBg call passed true, and drops other messages rather than queuing
 * them. The service notices pass straight through.
 */
package chat.rocket.reactnative.ntfy.msg

import android.content.Context
import chat.rocket.reactnative.ntfy.db.Subscription

/**
 * Creates the notification channels and shows received messages only while the app is in the
 * background.
 */
class NotificationDispatcher(context: Context) {
    private val notificationService = NotificationService(context)

    /**
     * Starts false, so nothing shows before the first setAppBg(true).
     */
    @Volatile
    private var appBg = false

    init {
        notificationService.createDefaultNotificationChannels()
    }

    fun getServiceNotification() = notificationService.createServiceNotification()

    fun setAppBg(appBg: Boolean) {
        this.appBg = appBg
    }

    fun dispatch(subscription: Subscription, notification: Notification) {
        if (appBg) {
            notificationService.display(subscription, notification)
        }
    }

    fun dispWaitingNtfyMsg() = notificationService.dispWaitingNtfyMsg()

    fun dispReconnectingNtfyMsg(subscription: Subscription) =
        notificationService.dispReconnectingNtfyMsg(subscription)
}
