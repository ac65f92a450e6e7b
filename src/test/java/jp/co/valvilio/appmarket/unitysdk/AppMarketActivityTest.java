/*
 * Robolectric tests call AppMarketActivity the way Unity does and read its answers from the
 * "Unity" log. setUp registers LicensingService.Binder for CHECK_LICENSE and a
 * BillingService.Binder, with a "gem" inapp and a "pass" subs item, for the billing action. Each
 * answer is a "label:count" message followed by count packets whose joined text is a JSON array.
 * The prefix "Game.cb: " matches setUp's "Game" and "cb" arguments. seen counts the messages
 * already consumed, so each next reads the answer after the previous one.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.appmarket.billing.IInAppBillingService;
import jp.co.valvilio.appmarket.service.BillingService;
import jp.co.valvilio.appmarket.service.LicensingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 10 to 12: AppMarketActivity as Robolectric makes it, called as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityTest {

    /** Base64 text that is no key: no key pair is made for the checks. */
    private static final String KEY = "c2VjdXJpdHk=";

    private Application app;
    private BillingService.Binder billing;
    private AppMarketActivity activity;
    private int seen = 0;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        billing = new BillingService.Binder(app);
        billing.addToCatalogue("gem", "inapp", "Gem", "100", "A gem");
        // A description of 1100 'x' characters makes the querySkuDetails answer span two packets.
        billing.addToCatalogue("pass", "subs", "Pass", "500", new String(new char[1100]).replace('\0', 'x'));
        ComponentName market = new ComponentName("jp.co.valvilio.appmarket", "Market");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE").setPackage("jp.co.valvilio.appmarket"),
                market, new LicensingService.Binder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IInAppBillingService.BIND_ACTION).setPackage("jp.co.valvilio.appmarket"), market, billing);
        // setup runs the activity through create, start and resume before any call.
        activity = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
    }

    /**
     * Returns every callback message in order, with the "Game.cb: " prefix removed.
     */
    private static List<String> messages() {
        List<String> got = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("Game.cb: ")) {
                got.add(item.msg.substring("Game.cb: ".length()));
            }
        }
        return got;
    }

    /** Waits for the next "label:count" message and its packets, and returns them joined. */
    private JSONArray next(String label) throws Exception {
        // Up to 250 rounds of idling the main looper and sleeping 20 ms, about 5 s, before failing
        // with the messages seen so far.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            List<String> got = messages();
            if (got.size() > seen) {
                String first = got.get(seen);
                // Fails at once if the next unread message is an answer with a different label.
                assertTrue(first, first.startsWith(label + ":"));
                int count = Integer.parseInt(first.substring(label.length() + 1));
                // Waits until all packets have arrived. For "querySkuDetails:2" at index seen,
                // packets seen + 1 and seen + 2 are joined and seen advances by 3.
                if (got.size() > seen + count) {
                    String body = String.join("", got.subList(seen + 1, seen + 1 + count));
                    seen += 1 + count;
                    return new JSONArray(body);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer " + label + " in " + messages());
    }

    private int response(JSONArray result) throws Exception {
        // The first element of each answer array holds the numeric response code.
        return result.getJSONObject(0).getInt("response");
    }

    @Test
    public void setUpAnswersAndASecondRequestIsBlocked() throws Exception {
        activity.initLicense("StrictPolicy");
        activity.initBilling();
        ShadowLooper.idleMainLooper();
        // Before setUp names a receiver, initLicense and initBilling send nothing to Unity.
        assertTrue(messages().isEmpty());

        activity.setUp(KEY, "Game", "cb");
        assertEquals(0, next("setUp").length());

        activity.initBilling();
        // Each queryInventory issued while initBilling is pending is refused with an "error:1"
        // header and one packet. The wait loop only sleeps and never idles the main looper.
        for (int repeat = 0; repeat < 2; repeat++) {
            activity.queryInventory();
            for (int i = 0; i < 250 && messages().size() < seen + 2; i++) {
                Thread.sleep(20);
            }
            assertEquals("error:1", messages().get(seen));
            assertEquals("[\"queryInventory\",\"blocked. duplicated request.\"]",
                    new JSONArray(messages().get(seen + 1)).toString());
            seen += 2;
        }
        // The pending initBilling still answers 0 after both refusals.
        assertEquals(0, response(next("initBilling")));
    }

    @Test
    public void licenceIsCheckedThroughTheMarketStandIn() throws Exception {
        activity.setUp(KEY, "Game", "cb");
        next("setUp");
        activity.checkLicense();
        // checkLicense before initLicense, and an unknown policy name, each answer with an error
        // whose first element names the call.
        assertEquals("checkLicense", next("error").getString(0));
        activity.initLicense("NoSuchPolicy");
        assertEquals("initLicense", next("error").getString(0));

        activity.initLicense("StrictPolicy");
        next("initLicense");
        activity.checkLicense();
        assertEquals("[true,false]", next("checkLicense").toString());
    }

    @Test
    public void billingCallsAnswerUnityAndNothingIsBought() throws Exception {
        activity.setUp(KEY, "Game", "cb");
        next("setUp");
        activity.queryInventory();
        // Before initBilling, every billing call answers with an error naming itself.
        assertEquals("queryInventory", next("error").getString(0));
        activity.querySkuDetails(new String[] {"gem"});
        assertEquals("querySkuDetails", next("error").getString(0));
        activity.launchPurchaseFlow("gem", "p");
        assertEquals("launchPurchaseFlow", next("error").getString(0));
        activity.launchSubscriptionPurchaseFlow("pass", "p");
        assertEquals("launchSubscriptionPurchaseFlow", next("error").getString(0));
        activity.consume("gem");
        assertEquals("consume", next("error").getString(0));

        activity.initBilling();
        assertEquals(0, response(next("initBilling")));
        activity.queryInventory();
        JSONArray inventory = next("queryInventory");
        assertEquals(0, response(inventory));
        assertEquals(0, inventory.getJSONObject(1).getJSONArray("purchases").length());

        activity.querySkuDetails(new String[] {"gem", "unknown", "pass"});
        JSONObject skus = next("querySkuDetails").getJSONObject(1);
        // Two requested items are known and "unknown" is dropped, so two objects come back. The
        // 1100-character description is reassembled whole from its two packets.
        assertTrue(messages().contains("querySkuDetails:2"));
        assertEquals(2, skus.length());
        assertEquals("Gem", skus.getJSONObject("gem").getString("title"));
        assertEquals(1100, skus.getJSONObject("pass").getString("description").length());

        billing.grant("gem", "p");
        activity.queryInventory();
        // Even after grant, the inventory stays empty and consuming "gem" answers 8.
        assertEquals(0, next("queryInventory").getJSONObject(1).getJSONArray("purchases").length());
        activity.consume("gem");
        assertEquals(8, response(next("consume")));
    }

    /** Runs the market's buy screen that the flow started and hands its result back. */
    private void answerBuyScreen() {
        // Sends the IntentSender the flow registered, builds the started BuyActivity from that
        // intent, and checks that it finishes in onCreate. Its result code and intent then go back
        // through onActivityResult with the original request code.
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity buy = Robolectric.buildActivity(BillingService.BuyActivity.class, started).create().get();
        assertTrue(buy.isFinishing());
        activity.onActivityResult(request.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
    }

    @Test
    public void purchaseFlowsEndUnpaid() throws Exception {
        activity.setUp(KEY, "Game", "cb");
        next("setUp");
        activity.initBilling();
        next("initBilling");

        activity.launchPurchaseFlow("gem", "payload");
        answerBuyScreen();
        JSONArray bought = next("launchPurchaseFlow");
        // Response 1 and an array of length 1 mean that no purchase object follows.
        assertEquals(1, response(bought));
        assertEquals(1, bought.length());

        activity.launchSubscriptionPurchaseFlow("pass", "payload");
        answerBuyScreen();
        assertEquals(1, response(next("launchSubscriptionPurchaseFlow")));
        // No answer sent to Unity mentions a productId.
        assertFalse(messages().toString().contains("\"productId\""));
    }
}
