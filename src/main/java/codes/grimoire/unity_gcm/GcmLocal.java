/*
 * Schedules and cancels local notifications for Unity code through AlarmManager. Each alarm sends
 * a broadcast to GcmBroadcastReceiver with action ACTION_RECEIVE, and GcmIntentService then shows
 * the notification from the extras. The gcm_id argument is the PendingIntent request code that
 * links a sendNotification call to a later cancelNotification call.
 */
package codes.grimoire.unity_gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class GcmLocal {

    private static final String ACTION_RECEIVE = "codes.grimoire.intent.RECEIVE";

    /**
     * interval is in seconds from now. Empty strings are not added as extras, so GcmIntentService
     * applies its own defaults for them.
     */
    public void sendNotification(int gcm_id, String large_icon, String title, String message, String ticker,
                                 String sound, String vibrate, String summary, int interval) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        intent.setAction(ACTION_RECEIVE);
        intent.putExtra("local_notification", true);
        // Ids of 0 or below get no gcm_id extra, so they skip deduplication, but they still serve
        // as the alarm's request code. The scheduling time makes each scheduling its own key, so a
        // later one with the same id is shown again.
        if (gcm_id > 0) {
            intent.putExtra("gcm_id", gcm_id + "_" + System.currentTimeMillis());
        }
        if (!TextUtils.isEmpty(large_icon)) {
            intent.putExtra("large_icon", large_icon);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        if (!TextUtils.isEmpty(message)) {
            intent.putExtra("message", message);
        }
        if (!TextUtils.isEmpty(ticker)) {
            intent.putExtra("ticker", ticker);
        }
        if (!TextUtils.isEmpty(sound)) {
            intent.putExtra("sound", sound);
        }
        if (!TextUtils.isEmpty(vibrate)) {
            intent.putExtra("vibrate", vibrate);
        }
        if (!TextUtils.isEmpty(summary)) {
            intent.putExtra("summary", summary);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // For example, an interval of 60 makes the alarm fire about one minute after this call.
        // RTC_WAKEUP uses wall-clock time and wakes the device.
        cal.add(Calendar.SECOND, interval);
        // FLAG_CANCEL_CURRENT discards any existing PendingIntent with this request code and
        // intent, so the alarm carries this call's extras rather than older ones.
        PendingIntent sender = PendingIntent.getBroadcast(context, gcm_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    /**
     * Intent matching ignores extras, so this bare intent with the same component, action and
     * request code identifies the alarm set by sendNotification for gcm_id.
     */
    public void cancelNotification(int gcm_id) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        intent.setAction(ACTION_RECEIVE);
        PendingIntent sender = PendingIntent.getBroadcast(context, gcm_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        sender.cancel();
    }
}
