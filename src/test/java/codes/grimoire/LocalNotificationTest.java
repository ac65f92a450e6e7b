/*
 * Tests the current version's notification code under Robolectric: channel creation, local
 * notifications that run as JobScheduler jobs handled by LocalNotifiJob, MessageReceiver's action
 * filter, and the deep links of both versions. Each deep link must be stored under url_scheme in
 * the same config preferences file before the receiving activity goes on to its next activity.
 * setUp creates a MessagingUnityPlayerActivity before every test.
 */
package codes.grimoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 3 to 5: channels, local notifications and the deep links of both versions. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Application app;
    private NotificationManager manager;
    private JobScheduler scheduler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        scheduler = app.getSystemService(JobScheduler.class);
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).create();
    }

    @Test
    public void createChannelTakesTheRawSoundOrNone() {
        // A sound name is taken as a raw resource; an empty name gives the channel no sound.
        MessagingUnityPlayerActivity.createChannel("loud", "Loud", "notification_se_098", NotificationManager.IMPORTANCE_HIGH);
        MessagingUnityPlayerActivity.createChannel("quiet", "Quiet", "", NotificationManager.IMPORTANCE_LOW);

        NotificationChannel loud = manager.getNotificationChannel("loud");
        // The expected URI joins the app package with the raw resource's id.
        assertEquals(Uri.parse("android.resource://co.renmenix.bxb/" + R.raw.notification_se_098), loud.getSound());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, loud.getImportance());
        assertNull(manager.getNotificationChannel("quiet").getSound());
    }

    @Test
    public void scheduledJobPostsOnceAndCanBeCancelled() {
        MessagingUnityPlayerActivity.createChannel("channel1", "Channel", "", NotificationManager.IMPORTANCE_DEFAULT);
        MessagingUnityPlayerActivity.sendLocalNotification(42, "", "Title", "Body", "Ticker", "", "", "Summary", "", 60);

        // The job is found by the same id, 42, that was given for the notification.
        JobInfo job = scheduler.getPendingJob(42);
        assertTrue(job.isPersisted());
        // The final 60 becomes a minimum latency of 60000 ms, so it counts seconds.
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals(LocalNotifiJob.class.getName(), job.getService().getClassName());
        assertEquals("Body", job.getExtras().getString("body"));

        LocalNotifiJob service = Robolectric.buildService(LocalNotifiJob.class).create().get();
        // Built by hand around the job's own extras so onStartJob reads what the scheduler holds;
        // the remaining arguments are empty.
        JobParameters params = new JobParameters(null, null, 42, job.getExtras(), null, null, 0, false, false, false, null, null, null);
        service.onStartJob(params);
        assertEquals(1, shadowOf(manager).size());
        // Posted under id 1, not under the job id 42.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Summary", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));

        manager.cancelAll();
        // Running the same job a second time must post nothing.
        service.onStartJob(params);
        assertEquals(0, shadowOf(manager).size());

        // The same id scheduled again after the job ran, as a daily reminder is, is shown again.
        MessagingUnityPlayerActivity.sendLocalNotification(42, "", "Title", "Body", "Ticker", "", "", "Summary", "", 60);
        // Reads the extras of the newly pending job.
        service.onStartJob(new JobParameters(null, null, 42, scheduler.getPendingJob(42).getExtras(), null, null, 0, false, false, false, null, null, null));
        assertEquals(1, shadowOf(manager).size());

        MessagingUnityPlayerActivity.cancelNotification(42);
        // Cancelling by the notification id must also remove the pending job.
        assertNull(scheduler.getPendingJob(42));
    }

    @Test
    public void messageReceiverPostsOnlyForItsAction() {
        MessagingUnityPlayerActivity.createChannel("channel1", "Channel", "", NotificationManager.IMPORTANCE_DEFAULT);
        Intent other = new Intent("other").putExtra("title", "Title");
        // An intent whose action isn't MessageReceiver.ACTION posts nothing despite its title.
        new MessageReceiver().onReceive(app, other);
        assertEquals(0, shadowOf(manager).size());

        // The receiver's own action with local_notification set and gcm_id 5 posts, again under id
        // 1.
        Intent alarm = new Intent(MessageReceiver.ACTION).putExtra("local_notification", "true").putExtra("gcm_id", "5").putExtra("title", "Title");
        new MessageReceiver().onReceive(app, alarm);
        assertEquals("Title", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void deepLinkIsStoredThenTheGameOpens() {
        Uri link = Uri.parse("renmenixbxb://event?id=3");
        IntentReceiveActivity activity = Robolectric.buildActivity(IntentReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).create().get();
        // The current version stores the link in the same preferences file as the older one.
        assertEquals(link.toString(), app.getSharedPreferences("codes.grimoire.library.config", 0).getString("url_scheme", null));

        // Idling the main looper for 20 ms lets posted work run, after which the game activity
        // must have been started and the receiver must be finishing.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagingUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void libraryDeepLinkOpensTheNativeActivity() {
        Uri link = Uri.parse("renmenixbxb://old");
        android.app.Activity receiver = Robolectric.buildActivity(codes.grimoire.library.IntentReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).create().get();
        assertEquals(link.toString(), app.getSharedPreferences("codes.grimoire.library.config", 0).getString("url_scheme", null));
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The older receiver opens the native player activity instead.
        assertEquals(com.unity3d.player.UnityPlayerNativeActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
    }
}
