/*
 * Shows notifications for incoming GCM messages and for local alarms scheduled by GcmLocal. Both
 * arrive as intents from GcmBroadcastReceiver. onHandleIntent sorts them and passes the extras
 * Bundle to setNotification, which builds the notification from string extras. Before showing
 * anything, setNotification checks an on/off preference and, for messages that carry a gcm_id, a
 * store of ids already seen. The wakeful intent is always completed in the finally block, even if
 * building the notification throws.
 */
package codes.grimoire.unity_gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * Every notification is posted under this single id, so a newer one replaces whatever this
     * service is still showing instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                // Alarms from GcmLocal set local_notification to true and are shown directly. Any
                // other intent is treated as a GCM delivery and shown only when its type is an
                // ordinary message, so other GCM message types produce no notification.
                if (extras.getBoolean("local_notification", false)) {
                    setNotification(extras);
                } else {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                    String messageType = gcm.getMessageType(intent);
                    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        setNotification(extras);
                    }
                }
            }
        }
        finally {
            // Release the power lock, so phone can get back to sleep.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Returns true when gcm_id was already recorded. Otherwise it stores the current time under
     * "gcm_" + id, drops "gcm_" entries older than one week, and returns false, so only the first
     * delivery of an id is shown.
     */
    private boolean receivedMessage(String gcm_id) {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("gcm_received_time", Context.MODE_PRIVATE);
        String key = "gcm_" + gcm_id;
        if (prefs.contains(key)) {
            return true;
        }
        else {
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, now);
            // The product is 604,800,000 ms, which fits in an int. For example, with now =
            // 1,000,000,000,000, entries older than 999,395,200,000 are removed.
            long expired = now - (7 * 24 * 60 * 60 * 1000);  // 1week
            // getAll() reflects only committed data, so the key put above is not visited by this
            // loop and cannot be pruned.
            for (String k : prefs.getAll().keySet()) {
                if (k.startsWith("gcm_")) {
                    long time = prefs.getLong(k, 0);
                    if (0 < time && time < expired) {
                        editor.remove(k);
                    }
                }
            }
            // commit() writes synchronously, which is acceptable on the IntentService worker
            // thread.
            editor.commit();
            return false;
        }
    }

    /**
     * Builds and posts the notification from optional extras: large_icon, title, message, ticker,
     * sound, vibrate and summary. Empty or missing values leave that part unset or fall back to a
     * default.
     */
    private void setNotification(Bundle extras) {
        Context context = getApplicationContext();
        String pkg = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(pkg, MODE_PRIVATE);
        // This preference file is named after the package. A missing key counts as enabled, and
        // any stored value below 1 suppresses all notifications.
        int gcm_enabled = prefs.getInt("gcm_enabled", 1);
        if (gcm_enabled < 1) {
            return;
        }
        String gcm_id = extras.getString("gcm_id", "");
        // Messages without a gcm_id skip deduplication and are always shown.
        if (!TextUtils.isEmpty(gcm_id) && receivedMessage(gcm_id)) {
            return;
        }
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens the app's launcher activity. FLAG_UPDATE_CURRENT reuses
        // the PendingIntent for request code 0 and refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            String smallIcon = "notification_small_icon";
            // Icons are looked up by resource name at runtime, so the drawables must exist in the
            // app under these names.
            int smallIconId = getResources().getIdentifier(smallIcon, "drawable", getPackageName());
            builder.setSmallIcon(smallIconId);
            String largeIcon = extras.getString("large_icon", "notification_app_icon");
            int largeIconId = getResources().getIdentifier(largeIcon, "drawable", getPackageName());
            Bitmap bitmap_picture = BitmapFactory.decodeResource(getResources(), largeIconId);
            builder.setLargeIcon(bitmap_picture);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            // Lights always use the system default. Sound and vibrate are added to these defaults
            // below only when the extras do not supply usable values.
            int defaults = Notification.DEFAULT_LIGHTS; // sound and vibrate are set manually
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
                int soundId = getResources().getIdentifier(sound, "raw", getPackageName());
                builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + soundId));
            }
            else {
                defaults |= Notification.DEFAULT_SOUND; // use the default sound when none is set
            }
            String vibrate = extras.getString("vibrate", "");
            if (!TextUtils.isEmpty(vibrate)) {
                // Comma-separated milliseconds, e.g. "0,200,100,200" becomes {0,200,100,200}; a
                // pattern that does not parse gets the default vibrate.
                String[] vibrates = vibrate.split(",");
                long[] vibratePattern = new long[vibrates.length];
                try {
                    for (int i=0; i < vibrates.length; i++) {
                        vibratePattern[i] = Long.parseLong(vibrates[i].trim());
                    }
                    builder.setVibrate(vibratePattern);
                }
                catch (NumberFormatException e) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }
            }
            else {
                defaults |= Notification.DEFAULT_VIBRATE; // use the default vibrate when none is set
            }
            builder.setDefaults(defaults);
            // The big-text style lets the expanded notification show the whole message. The
            // notification is built through the style so that the expanded view is applied.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            if (!TextUtils.isEmpty(message)) {
                bigTextStyle.bigText(message);
            }
            if (!TextUtils.isEmpty(title)) {
                bigTextStyle.setBigContentTitle(title);
            }
            String summary = extras.getString("summary", "");
            if (!TextUtils.isEmpty(summary)) {
                bigTextStyle.setSummaryText(summary);
            }
            mNotificationManager.notify(NOTIFICATION_ID, bigTextStyle.build());
        }
    }
}
