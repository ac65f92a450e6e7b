/*
 * Runs the app's Android entry points in a single Robolectric test. A push goes through the
 * Firebase receiver and the forwarding service. A local notification runs as a scheduled job, and
 * an older local notification is delivered by alarm to the wakeful receiver and intent service.
 * Then the market activity makes its licensing and billing calls against binders registered in the
 * same process. After each step, show waits for that step's notifications and Unity log entries,
 * prints them and clears the notifications. unitySeen carries over between steps, so each Unity
 * message is printed once.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import codes.grimoire.LocalNotifiJob;
import codes.grimoire.MessageForwardingService;
import codes.grimoire.MessagingUnityPlayerActivity;
import codes.grimoire.library.GcmLocal;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import java.util.List;

import jp.co.valvilio.appmarket.billing.IInAppBillingService;
import jp.co.valvilio.appmarket.service.BillingService;
import jp.co.valvilio.appmarket.service.LicensingService;
import jp.co.valvilio.appmarket.unitysdk.AppMarketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The hosts' part and no more: Robolectric starts the activities and binds the market stand-ins,
 * a push arrives the way Firebase delivers it, and the calls are the ones Unity makes. It prints
 * each notification posted and each message that UnitySendMessage got.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private Application app;
    private NotificationManager notifications;
    /**
     * Number of log entries tagged "Unity" already printed. show advances it, so each step prints
     * only the messages it added.
     */
    private int unitySeen = 0;

    /**
     * Lets the main looper and background threads run until a step has posted its notifications
     * and sent its Unity messages, then prints them.
     */
    private void show(String step, int posted, int unityMessages) throws Exception {
        System.out.println("== " + step);
        // Polls up to 100 times, 30 ms apart (about 3 s), because jobs, services and IabHelper's
        // background threads finish asynchronously. On timeout it prints whatever arrived.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            // Unity entries are cumulative, so the target adds the expected count to unitySeen.
            // With unitySeen at 2 and 2 expected, it waits for at least 4 entries. Notifications
            // are compared directly because each step cancels them all.
            if (ShadowLog.getLogsForTag("Unity").size() >= unitySeen + unityMessages
                    && shadowOf(notifications).size() >= posted) {
                break;
            }
            Thread.sleep(30);
        }
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Clears the notifications so the next step's count starts at zero.
        notifications.cancelAll();
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        // Prints from unitySeen to the end of the list and leaves unitySeen at the list size.
        for (; unitySeen < unity.size(); unitySeen++) {
            System.out.println("UnitySendMessage " + unity.get(unitySeen).msg);
        }
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);

        // Takes the Unity player activity through its whole setup lifecycle before any of its
        // static notification calls are made.
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
        MessagingUnityPlayerActivity.createChannel("channel1", "Default", "notification_se_064", NotificationManager.IMPORTANCE_HIGH);

        // Builds the intent with the action and extras a push arrives with, and hands it to the
        // Firebase receiver directly.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        push.putExtra("app_name", "maken2").putExtra("title", "Event").putExtra("body", "A new event has begun");
        new FirebaseInstanceIdReceiver().onReceive(app, push);
        // Idling runs any work the receiver posted to the main looper before the started service
        // intent is taken and run through onStartCommand.
        ShadowLooper.idleMainLooper();
        Robolectric.buildService(MessageForwardingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        show("push delivered by Firebase", 1, 0);

        // The first argument is also the job id, which is why the pending job is looked up as 101.
        MessagingUnityPlayerActivity.sendLocalNotification(101, "", "Stamina", "Your stamina is full", "", "", "", "", "channel1", 5);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(101);
        // Runs the job by hand, passing the pending job's id and extras in the JobParameters the
        // job receives.
        Robolectric.buildService(LocalNotifiJob.class).create().get().onStartJob(
                new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        show("local notification, job run as the system runs it", 1, 0);

        new GcmLocal().sendNotification(201, "", "Gift", "A gift has arrived", "", "", "", "", 5);
        // Takes the intent saved in the PendingIntent of the alarm the library armed, and delivers
        // it as the alarm would.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        new codes.grimoire.library.GcmBroadcastReceiver().onReceive(app, alarm);
        Intent handed = shadowOf(app).getNextStartedService();
        // onHandleIntent is protected, so it is called by reflection with the intent the receiver
        // started the service with.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(codes.grimoire.library.GcmIntentService.class, handed).create().get(),
                "onHandleIntent", ClassParameter.from(Intent.class, handed));
        show("older version's local notification, alarm delivered", 1, 0);

        ComponentName market = new ComponentName("jp.co.valvilio.appmarket", "Market");
        BillingService.Binder billing = new BillingService.Binder(app);
        billing.addToCatalogue("gem_100", "inapp", "100 gems", "120", "A pack of 100 gems");
        // Registers binders so that a bindService call with this action and package connects to
        // them. The second registration uses the same action and package that IabHelper binds
        // with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE").setPackage("jp.co.valvilio.appmarket"),
                market, new LicensingService.Binder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IInAppBillingService.BIND_ACTION).setPackage("jp.co.valvilio.appmarket"), market, billing);
        AppMarketActivity activity = Robolectric.buildActivity(AppMarketActivity.class).setup().get();

        // Each market step is expected to produce two Unity messages.
        activity.setUp("c2VjdXJpdHk=", "AppMarket", "OnResult");
        show("setUp", 0, 2);
        activity.initLicense("StrictPolicy");
        show("initLicense", 0, 2);
        activity.checkLicense();
        show("checkLicense", 0, 2);
        activity.initBilling();
        show("initBilling", 0, 2);
        activity.querySkuDetails(new String[] {"gem_100"});
        show("querySkuDetails", 0, 2);
        activity.launchPurchaseFlow("gem_100", "payload");
        // The shadow records IabHelper's startIntentSenderForResult call. send() then fires its
        // PendingIntent, which starts the buy activity.
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        android.app.Activity buy = Robolectric.buildActivity(BillingService.BuyActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        // onActivityResult is protected, so it is called by reflection. It receives the recorded
        // request code and the result the buy activity set, which IabHelper matches against its
        // stored request code.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, shadowOf(buy).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(buy).getResultIntent()));
        show("launchPurchaseFlow, the buy screen answered", 0, 2);
    }
}
