/*
 * Runs the same three Robolectric tests against two versions of the push-notification code. Each
 * parameter row gives its receiver and service classes, lambdas that schedule and cancel a local
 * notification, its Play services check, its registration call and the name of its config
 * preferences file. deliver imitates the real path: a fresh receiver gets the intent, the test
 * checks that it started the expected IntentService, then runs that service's onHandleIntent
 * directly.
 */
package codes.grimoire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 6 to 8, for each older version. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GcmVersionsTest {

    interface Register {
        void register(Context context, String objectName, String senderId);
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> versions() {
        // Each row's columns must follow the constructor's parameter order; the first only names
        // the run, through the {0} pattern.
        return Arrays.asList(new Object[][] {
            {"library", codes.grimoire.library.GcmBroadcastReceiver.class, codes.grimoire.library.GcmIntentService.class,
                (IntConsumer) id -> new codes.grimoire.library.GcmLocal().sendNotification(id, "", "Title", "Message", "Ticker", "", "", "Summary", 60),
                (IntConsumer) id -> new codes.grimoire.library.GcmLocal().cancelNotification(id),
                (Predicate<Activity>) codes.grimoire.library.GcmRegistrar::checkPlayServices,
                (Register) codes.grimoire.library.GcmRegistrar::registerInBackground,
                "codes.grimoire.library.config"},
            {"unity_gcm", codes.grimoire.unity_gcm.GcmBroadcastReceiver.class, codes.grimoire.unity_gcm.GcmIntentService.class,
                (IntConsumer) id -> new codes.grimoire.unity_gcm.GcmLocal().sendNotification(id, "", "Title", "Message", "Ticker", "", "", "Summary", 60),
                (IntConsumer) id -> new codes.grimoire.unity_gcm.GcmLocal().cancelNotification(id),
                (Predicate<Activity>) codes.grimoire.unity_gcm.GcmRegistrar::checkPlayServices,
                (Register) codes.grimoire.unity_gcm.GcmRegistrar::registerInBackground,
                "co.renmenix.bxb"},
        });
    }

    private final Class<? extends BroadcastReceiver> receiver;
    private final Class<? extends IntentService> service;
    private final IntConsumer send;
    private final IntConsumer cancel;
    private final Predicate<Activity> checkPlayServices;
    private final Register register;
    /**
     * Name of the preferences file in which pushIsPostedByMessageTypeAndSetting writes
     * gcm_enabled.
     */
    private final String configPrefs;
    private Application app;
    private NotificationManager manager;
    private Activity activity;

    public GcmVersionsTest(String name, Class<? extends BroadcastReceiver> receiver, Class<? extends IntentService> service,
            IntConsumer send, IntConsumer cancel, Predicate<Activity> checkPlayServices, Register register, String configPrefs) {
        this.receiver = receiver;
        this.service = service;
        this.send = send;
        this.cancel = cancel;
        this.checkPlayServices = checkPlayServices;
        this.register = register;
        this.configPrefs = configPrefs;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    /** Delivers an intent as the receiver gets it, then runs the service on what it was handed. */
    private void deliver(Intent intent) throws Exception {
        // If the receiver started no service, getNextStartedService gives null and the assertion
        // below fails with an exception.
        receiver.getDeclaredConstructor().newInstance().onReceive(app, intent);
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), handed.getComponent().getClassName());
        IntentService s = Robolectric.buildService(service, handed).create().get();
        // onHandleIntent is protected, so it is called by reflection on the test thread, and
        // whatever it posts exists when deliver returns.
        ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ClassParameter.from(Intent.class, handed));
    }

    @Test
    public void localNotificationArmsAnAlarmThatPostsOnce() throws Exception {
        // Taken before scheduling, so the trigger time must be about 60000 ms later: the final 60
        // passed to sendNotification acts as seconds, with 2000 ms allowed for elapsed time.
        long before = System.currentTimeMillis();
        send.accept(7);
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60000) < 2000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(receiver.getName(), fired.getComponent().getClassName());

        // Copied each time, so a delivery can't change the saved intent reused below.
        deliver(new Intent(fired));
        // The notification is looked up under id 1, not under the 7 passed to send.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Summary", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals("Ticker", n.tickerText.toString());
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

        manager.cancelAll();
        // Delivering the same fired alarm a second time must post nothing.
        deliver(new Intent(fired));
        assertEquals(0, shadowOf(manager).size());

        // The same id scheduled again after the alarm fired, as a daily reminder is, is shown again.
        send.accept(7);
        // Uses the newly scheduled alarm's intent rather than the first one.
        deliver(new Intent(shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent()));
        assertEquals(1, shadowOf(manager).size());

        cancel.accept(7);
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void pushIsPostedByMessageTypeAndSetting() throws Exception {
        // A deleted_messages message type posts nothing even though it carries a title.
        Intent deleted = new Intent().putExtra("message_type", "deleted_messages").putExtra("title", "Gone");
        deliver(deleted);
        assertEquals(0, shadowOf(manager).size());

        Intent push = new Intent().putExtra("gcm_id", "9").putExtra("title", "Push").putExtra("vibrate", "0,200,100,200");
        deliver(push);
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Push", n.extras.getString(Notification.EXTRA_TITLE));
        // The vibrate extra, a comma-separated string, must become the same long pattern.
        assertArrayEquals(new long[] {0, 200, 100, 200}, n.vibrate);

        manager.cancelAll();
        // Writing 0 for gcm_enabled in this version's config file must stop later pushes from
        // posting.
        app.getSharedPreferences(configPrefs, 0).edit().putInt("gcm_enabled", 0).commit();
        deliver(new Intent().putExtra("title", "Off"));
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * Polls for up to 200 rounds, idling the main looper and sleeping 20 ms each, about four
     * seconds, since registration runs in the background; returns the text after the
     * Game.OnRegister prefix in a log entry tagged Unity, or null if none appears.
     */
    private String unityMessage() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.startsWith("Game.OnRegister: ")) {
                    return item.msg.substring("Game.OnRegister: ".length());
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void registrationReachesUnityAndPlayServicesAreChecked() throws Exception {
        assertFalse(checkPlayServices.test(activity));
        // In this test environment the check fails and must leave a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        register.register(app, "Game", "12345");
        String id = unityMessage();
        // A non-empty id is expected for sender 12345; a null from a timeout fails here with an
        // exception.
        assertFalse(id.isEmpty());

        // Cleared so the second poll can't find the first registration's message.
        ShadowLog.clear();
        register.register(app, "Game", "");
        // An empty sender id must report an empty string.
        assertEquals("", unityMessage());
    }
}
