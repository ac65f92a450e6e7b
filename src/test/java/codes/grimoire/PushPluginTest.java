/*
 * Robolectric tests drive push payloads through MessageForwardingService and read back what the
 * shadowed NotificationManager recorded under id 1. A payload naming the right app posts one
 * notification on "channel1" with the bundle's title, body, summary and ticker. An "image" URL
 * turns the big-text style into a big-picture style. Another app name, or "gcm_enabled" set to 0
 * in the config preferences, posts nothing. MessagingUnityPlayerActivity.onNewIntent restarts the
 * service only for an intent that carries "google.message_id". setUp creates the activity and the
 * channel before each test, so posted notifications have a channel to land on.
 */
package codes.grimoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 and 2: a remote push becomes a notification; a push intent is forwarded. */
@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {

    private Application app;
    /**
     * The shadow of this service is where every test looks for posted notifications.
     */
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).create();
        // createChannel is static, so it can be called after any activity; the first test checks
        // that posted notifications carry this "channel1" id.
        MessagingUnityPlayerActivity.createChannel("channel1", "Channel", "notification_se_064", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Only app_name varies: "maken2" posts a notification, while "other" posts nothing, as the
     * third test shows. The fixed strings let assertions compare against literals.
     */
    private static Bundle push(String appName) {
        Bundle data = new Bundle();
        data.putString("app_name", appName);
        data.putString("gcm_id", "77");
        data.putString("title", "Title");
        data.putString("body", "Body");
        data.putString("summary", "Summary");
        data.putString("ticker", "Ticker");
        return data;
    }

    /**
     * Skips Firebase delivery and calls onMessageReceived directly on the test thread, with a
     * RemoteMessage wrapping the bundle.
     */
    private void receive(Bundle data) {
        Robolectric.buildService(MessageForwardingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushDeliveredByFirebasePostsOneNotification() throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtras(push("maken2"));
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // Full delivery path: the receiver gets a foreground RECEIVE intent and records a service
        // start rather than running the service itself.
        new FirebaseInstanceIdReceiver().onReceive(app, intent);
        // Runs work queued on the main looper so the started-service intent is recorded before it
        // is read back.
        ShadowLooper.idleMainLooper();
        // Rebuilds the service from the recorded intent and runs onStartCommand with startId 1.
        Robolectric.buildService(MessageForwardingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Polls up to 100 × 50 ms, about 5 s, because the notification may be posted off the test
        // thread; it stops as soon as one appears.
        for (int i = 0; i < 100 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(50);
        }

        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Summary", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals("Ticker", n.tickerText.toString());
        assertEquals("channel1", n.getChannelId());
        // With no "image" key, the notification uses the big-text template.
        assertEquals("android.app.Notification$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void imageUrlGivesThePictureStyle() throws Exception {
        // Serves the app's own PNG over loopback on port 0, so the OS picks a free port and the
        // URL is built from the port actually bound.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_app_icon.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            Bundle data = push("maken2");
            data.putString("image", "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png");
            receive(data);
        } finally {
            // Stopped in finally so the port is released even if receive throws. The notification
            // is read afterwards, so the image fetch must complete inside receive.
            server.stop(0);
        }
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The summary survives the switch to the picture style.
        assertEquals("Summary", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void otherAppNameOrPushesOffPostNothing() {
        receive(push("other"));
        assertEquals(0, shadowOf(manager).size());

        // commit writes synchronously, so the next receive already sees the value 0 and drops even
        // a matching app name.
        app.getSharedPreferences("codes.grimoire.library.config", 0).edit().putInt("gcm_enabled", 0).commit();
        receive(push("maken2"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void onNewIntentForwardsThePushToTheService() {
        MessagingUnityPlayerActivity activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).create().get();
        Intent original = activity.getIntent();
        // Clears starts made during onCreate so getNextStartedService only sees what onNewIntent
        // starts.
        shadowOf(app).clearStartedServices();

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        // A plain VIEW intent without "google.message_id" starts nothing and leaves the activity's
        // intent unchanged.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(original, activity.getIntent());

        Intent pushIntent = new Intent();
        pushIntent.putExtra("google.message_id", "m1");
        pushIntent.putExtra("title", "Title");
        pushIntent.setData(android.net.Uri.parse("renmenixbxb://open"));
        activity.onNewIntent(pushIntent);
        Intent started = shadowOf(app).getNextStartedService();
        // The forwarded intent is a RECEIVE aimed at MessageForwardingService, carrying the extras
        // and the data Uri over unchanged.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", started.getAction());
        assertEquals(MessageForwardingService.class.getName(), started.getComponent().getClassName());
        assertEquals("Title", started.getStringExtra("title"));
        assertEquals("m1", started.getStringExtra("google.message_id"));
        assertEquals(pushIntent.getData(), started.getData());
        // setIntent stores the very same object, not a copy.
        assertSame(pushIntent, activity.getIntent());
    }
}
