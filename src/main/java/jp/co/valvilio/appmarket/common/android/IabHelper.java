/*
 * Connects to the market's billing service and wraps its calls. startSetup binds the service, and
 * the connection sets mService. The other calls need mService, so they belong after a successful
 * setup and before dispose. Inventory queries and consumes each run on a new thread and post their
 * listener calls to the main looper through mHandler. A purchase stores its request code, item
 * type and listener in launch, and handleActivityResult reads and clears them, so only one
 * purchase can be pending at a time. Purchases whose signature does not verify are never returned.
 */
package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.appmarket.billing.IInAppBillingService;
import jp.co.valvilio.appmarket.license.LicenseChecker;

/**
 * Talks to the market app's in-app billing service. Every purchase that the market reports is
 * verified with the app's public key; one that does not verify is not reported as bought.
 * Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * These match the market's codes listed in IInAppBillingService.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** IabHelper's own codes. */
    public static final int IABHELPER_ERROR = -1001;
    /**
     * Reported when purchase data is missing or its signature does not verify.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The bind intent is restricted to this package, so only the market app's service can answer
     * it.
     */
    private static final String MARKET_PACKAGE = "jp.co.valvilio.appmarket";

    /**
     * Holds the application context, so the helper does not keep the caller's activity alive.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Delivers results from background threads to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null before the connection completes and after a disconnect or dispose. Calls made then
     * throw NullPointerException, which every caller here catches and reports as IABHELPER_ERROR.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Pending-purchase state, written by launch and read by handleActivityResult. A second launch
     * overwrites it.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param base64PublicKey the app's public key (Base64 encoded X.509), which verifies purchases
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            LogUtil.d(this, msg);
        }
    }

    /**
     * Wraps an exception as IABHELPER_ERROR, with the exception's text after the given message.
     */
    private static IabResult failure(String what, Exception e) {
        return new IabResult(IABHELPER_ERROR, what + ": " + e);
    }

    /** Binds the market's billing service and checks that it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // This synchronous binder call runs on the main thread, where the connection
                    // callback is delivered. A code other than 0 (for example 3) is passed through
                    // with "Billing is not supported."
                    final int response = mService.isBillingSupported(mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not supported."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(failure("Setting up billing failed", e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        final Intent intent = new Intent(IInAppBillingService.BIND_ACTION).setPackage(MARKET_PACKAGE);
        // When binding fails, the listener is told synchronously with code 3. mServiceConn is
        // cleared so that dispose does not try to unbind it.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        // Clearing the listener makes a later handleActivityResult return false.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Asks for the owned items of both types and, with querySkuDetails, for the details of those
     * and of moreSkus, in the background.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = BILLING_RESPONSE_RESULT_OK;
                    // Queries purchases for inapp and then subs, stopping at the first failure and
                    // keeping its code. For example, if inapp returns 0 and subs returns 3, the
                    // result is 3 and the listener gets a null inventory.
                    for (String type : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            response = queryPurchases(inventory, type);
                        }
                    }
                    // Asks for details only when every purchase query succeeded; the same SKU list
                    // is sent for each type.
                    for (String type : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inventory, type, moreSkus);
                        }
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (Exception e) {
                    result = failure("Error refreshing inventory", e);
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed only on success; any failure delivers null.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory, String itemType) throws Exception {
        final Bundle owned = mService.getPurchases(mContext.getPackageName(), itemType);
        final int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
        // A failure returns before anything is added, leaving the inventory unchanged.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        final ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
        final ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        // The data and signature lists are paired by index. A missing list throws here, and the
        // caller reports that as IABHELPER_ERROR.
        for (int i = 0; i < data.size(); i++) {
            if (verifies(data.get(i), signatures.get(i))) {
                inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
            } else {
                LogUtil.w(this, "Purchase signature verification failed, not added: " + data.get(i));
            }
        }
        return response;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws Exception {
        // Combines the SKUs owned of both types with moreSkus, without removing duplicates.
        final ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        // When nothing is owned and there are no extra SKUs, no call is made and the step counts
        // as success.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        final Bundle query = new Bundle();
        query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, skus);
        final Bundle details = mService.getSkuDetails(mContext.getPackageName(), itemType, query);
        final int response = details.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // Details are keyed by SKU, so an entry returned for both types keeps the later one.
            for (String json : details.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return response;
    }

    private boolean verifies(String signedData, String signature) {
        // Uses the same check as licensing, with the public key given to the constructor.
        return LicenseChecker.verifies(mSignatureBase64, signedData, signature);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /** Starts the market's buy screen; its result comes back through handleActivityResult. */
    private void launch(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            final Bundle buy = mService.getBuyIntent(mContext.getPackageName(), sku, itemType, extraData);
            final int response = buy.getInt(IInAppBillingService.RESPONSE_CODE);
            // A refusal, such as 7 for an item already owned, goes to the listener at once with no
            // purchase, and no state is stored.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            final PendingIntent pendingIntent = buy.getParcelable(IInAppBillingService.BUY_INTENT);
            // The state is stored before the screen starts, so handleActivityResult can match the
            // result.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            logDebug("Launching buy intent for " + sku);
            // Passes an empty fill-in intent and no flag changes, so the PendingIntent is sent as
            // the market built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(failure("Failed to launch purchase flow", e), null);
        }
    }

    /**
     * Takes the buy screen's result from the activity's onActivityResult.
     *
     * @return false when the result is not one of a purchase flow started here
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity handle results that do not belong to a purchase
        // started here.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so a second delivery of the same result
        // returns false.
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0, and missing data counts as IABHELPER_ERROR.
        // For example, RESULT_OK carrying RESPONSE_CODE 7 is reported as a failure with code 7.
        final int response = data == null ? IABHELPER_ERROR
                : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
            return true;
        }
        final String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
        final String signature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
        // Unverified data is reported as a failure with no purchase, so the caller never grants
        // it.
        if (purchaseData == null || !verifies(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(mPurchasingItemType, purchaseData, signature));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(failure("Failed to parse purchase data", e), null);
        }
        return true;
    }

    /** Consumes an owned item in the background. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The purchase token identifies what the market consumes; the response code
                    // comes back unchanged in the result.
                    final int response = mService.consumePurchase(mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (Exception e) {
                    result = failure("Error consuming sku " + purchase.getSku(), e);
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }
}
