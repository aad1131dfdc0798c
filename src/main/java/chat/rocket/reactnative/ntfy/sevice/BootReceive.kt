/*
 * On a broadcast, checks on an IO coroutine whether the "ntfy" repository holds any subscriptions
 * and, only if it does, starts SubscriberService in the foreground with an "event" extra of
 * "BOOT"; goAsync keeps the broadcast open until that check ends.
 */
package chat.rocket.reactnative.ntfy.sevice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import chat.rocket.reactnative.ntfy.db.Repository
import com.google.android.exoplayer2.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BootStartReceiver
 * reboot to start back ground service
 */
class BootReceive: BroadcastReceiver() { // 开机自启服务
    
    private lateinit var repository: Repository
    
    companion object {
        private const val TAG = "BootReceive"
    }

    override fun onReceive(context: Context, intent: Intent) {

        Log.d(TAG, "BootStartReceiver: onReceive called")
          // Built anew on each broadcast, so the field holds the repository for the latest context
          // only.
          repository = Repository(context, "ntfy")
        // Keeps the broadcast pending until the check below is done
        val pendingResult = goAsync()
        // 判断数据库是否为空
        CoroutineScope(Dispatchers.IO).launch {
            if (!repository.getSubscriptions().isEmpty()) {
                // 启动后台服务
                val i = Intent(context, SubscriberService::class.java)
                i.putExtra("event","BOOT")
                try {
                    // A failed start is caught and logged, so the coroutine still reaches finish
                    // below.
                    ContextCompat.startForegroundService(context, i)
                } catch (t: Exception) {
                    android.util.Log.e(TAG, "error:${t}.message")
                }
            } else {
                Log.d(TAG, "Subscription is Empty.")
            }
            // Reached after either branch, releasing the pending broadcast.
            pendingResult.finish()
        }
    }
}
