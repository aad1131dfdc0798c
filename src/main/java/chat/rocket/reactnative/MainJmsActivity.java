/*
 * Tells SubscriberService about foreground and background changes by starting it with an "event"
 * extra, and dismisses a notification when a video-call deep link carrying its id reaches the
 * running activity.
 */
package chat.rocket.reactnative;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import chat.rocket.reactnative.ntfy.sevice.SubscriberService;

public class MainJmsActivity extends MainActivity {
    /**
     * 進入背景時以 PAUSE 事件通知 SubscriberService
     */
    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent(this, SubscriberService.class);
        intent.putExtra("event", "PAUSE");
        try {
            // Any exception from starting the service is caught and dropped, so a refused start
            // does not interrupt the pause.
            startForegroundService(intent);
        } catch (Exception e) { }
    }

    /**
     * Handles intents delivered to the running activity.
     * Clears the incoming-call notification when the video-call deep link is opened.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent() calls return this link rather than the
        // launch intent.
        setIntent(intent);
        Uri uri = intent.getData();
        if (uri != null && "liveonchat".equals(uri.getScheme()) && "videoconf".equals(uri.getHost())) {
            String notifIdStr = uri.getQueryParameter("notifId");
            if (notifIdStr != null) {
                try {
                    int notifId = Integer.parseInt(notifIdStr);
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifId);
                } catch (NumberFormatException e) {
                    // A non-numeric value such as "abc" is only logged.
                    Log.w("MainJmsActivity", "Invalid notifId: " + notifIdStr);
                }
            }
        }
    }

    /**
     * 回到前景時以 RESUME 事件通知 SubscriberService
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, SubscriberService.class);
        intent.putExtra("event", "RESUME");
        try {
            // Start failures are ignored, as in onPause.
            startForegroundService(intent);
        } catch (Exception e) { }
    }
}
