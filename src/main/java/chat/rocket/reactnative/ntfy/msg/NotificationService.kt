package chat.rocket.reactnative.ntfy.msg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri

import chat.rocket.reactnative.R
import chat.rocket.reactnative.ntfy.db.Subscription
import chat.rocket.reactnative.ntfy.sevice.SubscriberService
import chat.rocket.reactnative.ntfy.util.formatTitle

import java.util.Random

/**
 * Holds only the context; every method builds its objects afresh, so instances carry no other
 * state.
 */
class NotificationService(private val context: Context) {
    companion object {
        private const val TAG = "SubscriberService"
        private const val CH_ID_MESSAGE = "message"
        private const val CH_ID_SERVICE = "service"
        private const val CH_ID_WEBCONF = "webconf"
        /**
         * Prefix of the ntfy tag that marks the message type; joined with MESSAGE_TYPE_VIDEOCONF
         * it gives the tag "message.t=videoconf" that display looks for.
         */
        private const val TAG_MESSAGE_TYPE = "message.t="
        private const val MESSAGE_TYPE_VIDEOCONF = "videoconf"
    }

    /**
     * Each channel is created only when absent; because Android keeps a channel's sound and
     * importance once created, edits below reach only installs that lack the channel.
     */
    fun createDefaultNotificationChannels() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // ntfy受信用チャネル
        if (nm.getNotificationChannel(CH_ID_SERVICE) == null)
            nm.createNotificationChannel(
                NotificationChannel(CH_ID_SERVICE, context.getString(R.string.notification_channel_service), NotificationManager.IMPORTANCE_LOW))

        // 通常メッセージ受信用チャネル
        if (nm.getNotificationChannel(CH_ID_MESSAGE) == null)
            nm.createNotificationChannel(
                NotificationChannel(CH_ID_MESSAGE, context.getString(R.string.notification_channel_message), NotificationManager.IMPORTANCE_HIGH))

        // WebConftaアプリからの着信用
        if (nm.getNotificationChannel(CH_ID_WEBCONF) == null) {
            var channel_meetapp = NotificationChannel(CH_ID_WEBCONF, context.getString(R.string.notification_channel_meetapp), NotificationManager.IMPORTANCE_HIGH)
            // The sound URI points at the raw ringtone resource through the app's package name.
            channel_meetapp.setSound(
                // 通知音を変更したければここで変更する
                Uri.parse("android.resource://${context.packageName}/${R.raw.ringtone}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
            channel_meetapp.enableVibration(true)
            // The pattern is a 0 ms delay followed by 10000 ms of vibration.
            channel_meetapp.vibrationPattern = longArrayOf(0L, 10000L)
            nm.createNotificationChannel(channel_meetapp)
        }
    }

    /**
     * Subscriberサービス実行中ステータス表示用のOSに返す通知オブジェクトを生成
     */
    fun createServiceNotification() : android.app.Notification {

        // Opens the system notification settings page for this app; NEW_TASK is set since it is
        // launched from outside an activity.
        val notifiDisableIntent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // サービス通知の設定
        val bigText = context.getString(R.string.notification_message)
        var builderMsg = NotificationCompat.Builder(context, CH_ID_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_title))
            .setContentText(bigText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))

        try {
            // A random request code keeps this PendingIntent from matching an earlier one; if
            // building the action throws, the error is logged and the notification is returned
            // without the settings button.
            val pendingSettingsIntent = PendingIntent.getActivity(context, Random().nextInt(), notifiDisableIntent, PendingIntent.FLAG_IMMUTABLE)
            val actionSettings = NotificationCompat.Action.Builder(
                com.google.android.exoplayer2.R.drawable.exo_ic_settings, // アイコン
                context.getString(R.string.notification_action_label), // アクションのタイトル
                pendingSettingsIntent
            ).build()

            builderMsg.addAction(actionSettings)
        }
        catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }
        return builderMsg.build()
    }

    /**
     * メッセージ通知
     * 引数で受け取った値を元に受信メッセージ通知を行う
     */
    fun display(subscription : Subscription, ntfyMessage : Notification) {
        Log.d(TAG, "display: click=${ntfyMessage.click} tags=${ntfyMessage.tags}")

        // Tags are comma separated and each is trimmed, so "urgent, message.t=videoconf" picks the
        // webconf channel, while an empty tag string yields one empty entry and falls to the
        // message channel.
        val tags = ntfyMessage.tags.split(",")
        val channelId = if (tags.any { it.trim() == "${TAG_MESSAGE_TYPE}${MESSAGE_TYPE_VIDEOCONF}" }) {
            CH_ID_WEBCONF // videoconf
        }  else {
            CH_ID_MESSAGE // それ以外
        }

        // カスタムレイアウトのRemoteViewsを作成
        val customView = RemoteViews(context.packageName, R.layout.notification_incoming_call)
        // The collapsed and expanded layouts show the same title and message text; they are
        // attached only for the webconf channel.
        customView.setTextViewText(R.id.caller_name, formatTitle(subscription, ntfyMessage))
        customView.setTextViewText(R.id.call_status, ntfyMessage.message)

        // 展開時のカスタムレイアウトのRemoteViewsを作成
        val expandedView = RemoteViews(context.packageName, R.layout.notification_incoming_call_expanded)
        expandedView.setTextViewText(R.id.caller_name, formatTitle(subscription, ntfyMessage))
        expandedView.setTextViewText(R.id.call_status, ntfyMessage.message)

        // ボタンクリック時のintentを設定. BraodcastReceiverへ
        val declineIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = "jp.ne.liveon.chat.ACTION_DECLINE"
            // The id travels to NotificationReceiver, which cancels this notification with it; it
            // is also the broadcast request code, and FLAG_UPDATE_CURRENT lets a repeated id
            // refresh the extras of the earlier PendingIntent.
            putExtra("notifId", ntfyMessage.notificationId)
        }

        // どの通知からのボタンか識別させてaction実行するため、pendingIntent生成の引数にuniqueな変数を入れる
        val declinePendingIntent = PendingIntent.getBroadcast(
            context,
            ntfyMessage.notificationId, // 通知IDをRequestCodeにする
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ボタンがクリックされたら上記のdeclinePendingIntentを設定する
        expandedView.setOnClickPendingIntent(R.id.btn_reject, declinePendingIntent)

        // リクエストパラメータを取得してスピーカ・受話器処理を考慮可能とする
        val clickUri = if (ntfyMessage.click.isNotEmpty()) {
            Uri.parse(ntfyMessage.click)
        } else {
            null
        }
        val rid = clickUri?.getQueryParameter("rid") ?: ""

        // スピーカ用のカスタムスキーマのIntent
        val speakerIntent = Intent(Intent.ACTION_VIEW, "liveonchat://videoconf?action=speaker&rid=${rid}&notifId=${ntfyMessage.notificationId}".toUri()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        // Request codes id*10+1 and id*10+2 keep the speaker and receiver intents of one
        // notification distinct, so notification 7 gets 71 and 72.
        val speakerPendingIntent = PendingIntent.getActivity(
            context,
            ntfyMessage.notificationId * 10 + 1, // uniqueなRequestCode_スピーカ
            speakerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        expandedView.setOnClickPendingIntent(R.id.btn_speaker, speakerPendingIntent)

        // 受話器用のカスタムスキーマのIntent
        val receiverIntent = Intent(Intent.ACTION_VIEW, "liveonchat://videoconf?action=receiver&rid=${rid}&notifId=${ntfyMessage.notificationId}".toUri()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        val receiverPendingIntent = PendingIntent.getActivity(
            context,
            ntfyMessage.notificationId * 10 + 2, // uniqueなRequestCode_受話器
            receiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        expandedView.setOnClickPendingIntent(R.id.btn_receiver, receiverPendingIntent)

        // Priority comes straight from the ntfy message; on Android 8 and later the channel's
        // importance governs instead.
        var builderMsg = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(formatTitle(subscription, ntfyMessage))
            .setContentText(ntfyMessage.message)
            .setPriority(ntfyMessage.priority)

        // 通常のメッセージの場合
        if (channelId == CH_ID_MESSAGE) {
            // タップで閉じるようにする
            builderMsg.setAutoCancel(true)
        }

        // 会議通知の場合
        if (channelId == CH_ID_WEBCONF) {
            // タップで閉じない&ずっと通知が残るようにする
            builderMsg.setAutoCancel(false)

            // カスタムレイアウトを使用する場合
            builderMsg.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            // Custom views are set only here, so message-channel notifications show the plain
            // title and text built above.
            builderMsg.setCustomContentView(customView)
            builderMsg.setCustomBigContentView(expandedView) // 展開時
        }

        // 指定されたアクティビティを開くようにする
        setClickAction(builderMsg, subscription, ntfyMessage)

        // 実際に通知を行う
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under notificationId means a later message with the same id replaces this one,
        // and NotificationReceiver cancels by that same id.
        notificationManager.notify(ntfyMessage.notificationId, builderMsg.build())
    }

    /**
     * ntfy上での通知先のアクティビティ情報からタップしたとき開くようにする
     * @param builder NotificationCompat
     * @param subscription Subscription
     * @param msg : ntfyからの受信メッセージ
     */
    private fun setClickAction(builder : NotificationCompat.Builder, subscription : Subscription, msg : Notification) {
        // クリック先が空の場合はアプリのスキーマを開く
        val uri = if (msg.click == "") ("liveonchat://").toUri() else msg.click.toUri()

        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            // A random request code gives each notification its own content intent; a failure is
            // logged and the notification then has no tap action.
            builder.setContentIntent(PendingIntent.getActivity(context, Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE))
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }
    }

    /**
     * Ntfyサービス再接続の旨通知
     */
    fun dispReconnectingNtfyMsg(subscription: Subscription) {
        Log.d(TAG, "dispReconnectingNtfyMsg() is start.")
        // The reconnect notice shows the subscription's base URL as its text.
        val bigText = subscription.baseUrl
        var builderMsg = NotificationCompat.Builder(context, CH_ID_SERVICE)
            .setContentTitle(context.getString(R.string.notification_title_reconnect))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(bigText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setAutoCancel(true)
        val notification = builderMsg.build()
        // Sharing NOTIFY_ID_SERVICE with dispWaitingNtfyMsg makes each call replace the status
        // notification the other posted.
        NotificationManagerCompat.from(context).notify(SubscriberService.NOTIFY_ID_SERVICE, notification)
    }

    /**
     * ntfyサービス接続待ち通知
     */
    fun dispWaitingNtfyMsg() {
        Log.d(TAG, "dispWaitingNtfyMsg() is start.")
        // Reposts the standard service notification under the shared id, replacing any reconnect
        // notice.
        NotificationManagerCompat.from(context).notify(SubscriberService.NOTIFY_ID_SERVICE, createServiceNotification())
    }
}
