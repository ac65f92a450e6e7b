/*
 * Schedules and cancels local notifications for Unity through an AlarmManager alarm. When the
 * alarm fires, it broadcasts to GcmBroadcastReceiver with the same extras that GcmIntentService
 * reads for push messages. Empty arguments are left out of the intent, so the service falls back
 * to its own defaults. cancelNotification rebuilds the matching PendingIntent from the id alone.
 */
package codes.grimoire.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class GcmLocal {
    /**
     * ローカル通知を発行する
     */
    public void sendNotification(int id,
                                 String largeIcon,
                                 String title,
                                 String message,
                                 String ticker,
                                 String sound,
                                 String vibrate,
                                 String summary, int delay) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        intent.setAction("codes.grimoire.intent.RECEIVE");
        // This flag makes GcmIntentService show the alarm without asking GoogleCloudMessaging for
        // a message type.
        intent.putExtra("local_notification", true);
        // Only positive IDs are forwarded, so only those are deduplicated by the service; the
        // scheduling time makes each scheduling its own key, so a later one with the same id is
        // shown again. The id is also the PendingIntent request code.
        if (id > 0) {
            intent.putExtra("gcm_id", id + "_" + System.currentTimeMillis());
        }
        if (!TextUtils.isEmpty(largeIcon)) {
            intent.putExtra("large_icon", largeIcon);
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
        // delay is in seconds from now: a delay of 3600 fires one hour after the call, and zero or
        // a negative value gives a time already reached.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delay);
        // PendingIntent identity uses the request code and the intent's action and component but
        // not its extras. A second call with the same id therefore updates the extras, and the new
        // set replaces the earlier alarm.
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
    }

    /**
     * ローカル通知をキャンセルする
     */
    public void cancelNotification(int id) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        intent.setAction("codes.grimoire.intent.RECEIVE");
        // Extras play no part in PendingIntent matching, so this bare intent with the same action
        // and request code finds the one created by sendNotification; both the alarm and the
        // PendingIntent are then cancelled.
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(operation);
        operation.cancel();
    }
}
