/*
 * Handles taps on call-notification buttons that arrive as broadcasts. The intent action becomes
 * "decline", "receiver" or "speaker". That value is sent to JavaScript as an
 * onNotificationButtonPress event when CustomPushNotification holds a React context; otherwise it
 * is written to shared preferences for later pickup. Finally, the notification whose id arrives in
 * the notifId extra is cancelled.
 */
package chat.rocket.reactnative.ntfy.msg

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import chat.rocket.reactnative.notification.CustomPushNotification

import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * ボタンを押下されたとき、このBroadcastReceiverがイベントを受け取る
 */
class NotificationReceiver : BroadcastReceiver() {
    private val TAG = "NotificationReceiver"

        override fun onReceive(context: Context, intent: Intent) {
            // ここで各アクションに応じた処理を実装
            Log.d(TAG, "on Receive start")

            // 押されたボタンの種類（decline, receiver, speaker）を保存/送信する変数
            var pressedAct = ""
            // An unrecognised action returns here, before the cancel step, so its notification
            // stays on screen.
            when (intent.action) {
                "jp.ne.liveon.chat.ACTION_DECLINE" -> {
                    pressedAct = "decline"
                }
                "jp.ne.liveon.chat.ACTION_RECEIVER" -> {
                    pressedAct = "receiver"
                }
                "jp.ne.liveon.chat.ACTION_SPEAKER" -> {
                    pressedAct = "speaker"
                }
                // 未知のアクションは何もしない
                else -> return
            }

            // ボタンが押せれたことをRN側とBackground側で分岐して送信する
            val reactContext = CustomPushNotification.reactApplicationContext
            if (reactContext != null) {
                // RNが起動中の場合、直接イベントを送信する
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("onNotificationButtonPress", pressedAct)
            } else {
                // RNが起動していない場合、SharedPreferencesに保存する
                Log.w(TAG, "ReactContext is null, saving action to SharedPreferences: ${pressedAct}")

                // Only one pending action is kept: a second press before it is read overwrites
                // both action and timestamp.
                val prefs = context.getSharedPreferences("videoconf_pending_action", Context.MODE_PRIVATE)
                prefs.edit()
                    .putString("action", pressedAct)
                    .putLong("timestamp", System.currentTimeMillis())
                    .commit() // commit()で同期保存を確実にする
            }

        // 通知を消す
        val notifId = intent.getIntExtra("notifId", -1)
        // -1 is the default for a missing extra; the decline intent built in NotificationService
        // supplies the notification id here.
        if (notifId != -1) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notifId)
        }
    }
}
