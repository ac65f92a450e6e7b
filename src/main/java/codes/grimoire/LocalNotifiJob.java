/*
 * Shows a local notification when a job scheduled by
 * MessagingUnityPlayerActivity.sendLocalNotification runs on API 26 and up. The job's extras carry
 * the notification fields, and each one missing from them falls back to a NotificationSender
 * default before NotificationSender.setNotification builds and posts it.
 */
package codes.grimoire;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

/**
 * ローカル通知送信用ジョブ
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LocalNotifiJob extends JobService
{
    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.d("GRIMOIRE_LIB", "onStartJob");

        PersistableBundle extras = params.getExtras();
        // Uses the overload without an image URL, so the expanded view is the big text style.
        NotificationSender.setNotification(getApplicationContext(),
                extras.getString("local_notification", ""),
                extras.getString("gcm_id", NotificationSender.DefaultGcmID),
                extras.getString("title", NotificationSender.DefaultTitle),
                extras.getString("body", ""),
                extras.getString("sound", NotificationSender.DefaultSound),
                extras.getString("ticker", ""),
                extras.getString("summary", ""),
                extras.getString("vibrate", NotificationSender.DefaultVibrate),
                extras.getString("large_icon", NotificationSender.DefaultLargeIcon),
                extras.getString("channel", NotificationSender.DefaultChannel)
        );

        // The work above runs synchronously, so the job is ended at once, and false asks the
        // scheduler not to run it again.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        jobFinished(params, false);
        return false;
    }

}
