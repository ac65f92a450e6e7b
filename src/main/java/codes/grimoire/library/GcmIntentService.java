/*
 * Turns incoming push messages and locally scheduled alarms into one status-bar notification.
 * onHandleIntent accepts an intent that is either flagged local_notification or classified by
 * GoogleCloudMessaging as an ordinary message. setNotification then reads its string extras
 * (title, message, ticker, sound, vibrate, large_icon, summary, gcm_id) and posts the
 * notification. receivedMessage keeps a timestamp per id in private preferences so that a repeated
 * gcm_id is dropped. Every notification is posted under the same id, so a newer one replaces the
 * one already shown.
 */
package codes.grimoire.library;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * Fixed id passed to notify, so each new notification replaces the visible one instead of
     * adding a second.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally block passes the intent to GcmBroadcastReceiver.completeWakefulIntent on
        // every path, including an empty extras bundle or an exception while building the
        // notification.
        try {
            Bundle extras = intent.getExtras();
            if (!extras.isEmpty()) {
                boolean local = extras.getBoolean("local_notification", false);
                // Local alarms from GcmLocal carry this flag and skip the GCM type check; other
                // intents are shown only when GCM reports an ordinary message, so other message
                // types post nothing.
                if (local) {
                    setNotification(extras);
                } else {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                    String messageType = gcm.getMessageType(intent);
                    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        setNotification(extras);
                    }
                }
            }
        } finally {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Returns true when the id was already recorded; otherwise it records the id with the current
     * time, prunes entries older than seven days and returns false. Example: 7*24*60*60*1000 =
     * 604,800,000 ms, which fits in an int, so the product does not overflow before the
     * subtraction.
     */
    private boolean receivedMessage(String id) {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("gcm_received_time", Context.MODE_PRIVATE);
        String key = "gcm_" + id;
        if (sp.contains(key)) {
            return true;
        } else {
            long now = System.currentTimeMillis();
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong(key, now);
            long expired = now - 7 * 24 * 60 * 60 * 1000;
            // getAll reflects stored state, so the key just put into the uncommitted editor is not
            // among those checked; the 0 < t test skips entries that read as zero.
            for (String k : sp.getAll().keySet()) {
                if (k.startsWith("gcm_")) {
                    long t = sp.getLong(k, 0);
                    if (0 < t && t < expired) {
                        ed.remove(k);
                    }
                }
            }
            ed.commit();
            return false;
        }
    }

    private void setNotification(Bundle extras) {
        Context context = getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("codes.grimoire.library.config", Context.MODE_PRIVATE);
        // Notifications are on unless gcm_enabled is stored as 0 or less; an absent key reads as
        // 1.
        if (sp.getInt("gcm_enabled", 1) < 1) {
            return;
        }

        // An empty or missing gcm_id skips deduplication, so such messages are shown every time.
        String id = extras.getString("gcm_id", "");
        if (!TextUtils.isEmpty(id) && receivedMessage(id)) {
            // 既に受け取ったID
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose contents are updated rather than a new one being created.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this);
            // Icons and sounds are looked up by resource name at run time, so the sender can name
            // any drawable or raw resource packaged with the app; getIdentifier returns 0 for a
            // name that does not exist.
            builder.setSmallIcon(getResources().getIdentifier("notification_small_icon", "drawable", getPackageName()));
            String icon = extras.getString("large_icon", "notification_app_icon");
            int id_icon = getResources().getIdentifier(icon, "drawable", getPackageName());
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), id_icon));
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            // Lights always use the device default. Sound and vibration join the defaults mask
            // only when the message gives no usable custom value, so a custom value is not
            // overridden.
            int defaults = Notification.DEFAULT_LIGHTS;
            String title = extras.getString("title", "");
            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title);
            }
            String message = extras.getString("message", "");
            if (!TextUtils.isEmpty(message)) {
                builder.setContentText(message);
            }
            String ticker = extras.getString("ticker", "");
            if (!TextUtils.isEmpty(ticker)) {
                builder.setTicker(ticker);
            }
            String sound = extras.getString("sound", "");
            if (!TextUtils.isEmpty(sound)) {
                int id_sound = getResources().getIdentifier(sound, "raw", getPackageName());
                builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + id_sound));
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
            String vibrate = extras.getString("vibrate", "");
            if (!TextUtils.isEmpty(vibrate)) {
                // Comma-separated milliseconds, e.g. "0,200,100,200" waits 0, vibrates 200, pauses
                // 100, vibrates 200. A pattern that does not parse gets the default vibration.
                String[] vibrates = vibrate.split(",");
                long[] vibratePattern = new long[vibrates.length];
                try {
                    for (int i=0; i < vibrates.length; i++) {
                        vibratePattern[i] = Long.parseLong(vibrates[i].trim());
                    }
                    builder.setVibrate(vibratePattern);
                } catch (NumberFormatException e) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }
            } else {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);
            // The style wraps the builder, and style.build() yields the notification with expanded
            // text; title and message are set on both so the collapsed and expanded views match.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            if (!TextUtils.isEmpty(message)) style.bigText(message);
            if (!TextUtils.isEmpty(title)) style.setBigContentTitle(title);
            String summary = extras.getString("summary", "");
            if (!TextUtils.isEmpty(summary)) style.setSummaryText(summary);
            manager.notify(NOTIFICATION_ID, style.build());
        }
    }
}
