/*
 * Bridges JavaScript calls to the Android subscriber service. start and stop each send
 * SubscriberService an explicit intent with the same extras (topic, baseUrl, chatUrl); only the
 * event tag differs, LOGIN or LOGOUT, so the service decides what each event does.
 * consumePendingVideoConfAction reads a one-shot video-conference action from a private
 * preferences file and resolves a promise with it.
 */
package chat.rocket.reactnative.ntfy.sevice

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * reactContext is nullable. When it is null, start and stop return without effect, and
 * consumePendingVideoConfAction resolves null through its safe calls.
 */
class SubscriberServiceModule(private val reactContext: ReactApplicationContext?) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript looks this module up under the name returned here, NtfySubscriberService.
     */
    override fun getName(): String {
        Log.d(TAG, "call getName()")
        return MODULE_NAME
    }

    /**
     * 订阅通知
     */
    @ReactMethod
    fun start(baseUrl: String, topic: String, chatUrl: String) {
        Log.d(TAG, "call start()")
        if (reactContext == null) {
            return
        }

        val intent = Intent(reactContext, SubscriberService::class.java)
        intent.putExtra("event", "LOGIN")
        intent.putExtra("topic", topic)
        intent.putExtra("baseUrl", baseUrl)
        intent.putExtra("chatUrl", chatUrl)
        try {
            // Any exception from launching the service is logged and swallowed, so JavaScript
            // receives no error signal.
            reactContext.startForegroundService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "error:$e.message")
        }
    }

    /**
     * 取消订阅
     */
    @ReactMethod
    fun stop(baseUrl: String, topic: String, chatUrl: String) {
        Log.d(TAG, "call stop()")
        if (reactContext == null) {
            return
        }
        val intent = Intent(reactContext, SubscriberService::class.java)
        intent.putExtra("event", "LOGOUT")
        intent.putExtra("topic", topic)
        intent.putExtra("baseUrl", baseUrl)
        intent.putExtra("chatUrl", chatUrl)
        try {
            // Logout goes through startForegroundService as well, so the service receives it even
            // when it is not already running.
            reactContext.startForegroundService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "error:$e.message")
        }
    }

    /**
     * 读取并清除私有 SP 中待处理的视频会议动作。
     * 动作在 30 秒内有效则返回其 action 字符串，否则返回 null。
     */
    @ReactMethod
    fun consumePendingVideoConfAction(promise: Promise) {
        try {
            val prefs = reactContext?.getSharedPreferences("videoconf_pending_action", Context.MODE_PRIVATE)
            // clear() below removes every key in this preferences file, not only action and
            // timestamp.
            val action = prefs?.getString("action", null)
            // A missing timestamp reads as 0, so the elapsed time is the whole epoch time and the
            // action is dropped. Example: stored at 1_000 and read at 25_000 gives 24_000, which
            // is under 30_000, so the action is resolved.
            val timestamp = prefs?.getLong("timestamp", 0L) ?: 0L
            // 立即清除（一次性消费，防重复）
            prefs?.edit()?.clear()?.apply()
            // 超过 30 秒丢弃，防陈旧动作误触发
            if (action != null && (System.currentTimeMillis() - timestamp) < 30_000L) {
                promise.resolve(action)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "consumePendingVideoConfAction error: ${e.message}")
            // Every failure path resolves null, so the promise is never rejected.
            promise.resolve(null)
        }
    }

    companion object {
        private const val MODULE_NAME = "NtfySubscriberService"
        private const val TAG = "SubscriberServiceModule"
    }
}
