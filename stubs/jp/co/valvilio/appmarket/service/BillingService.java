/*
 * Stand-in for the market app's in-app billing service and buy screen (the market app is not
 * here). Billing is supported; it gives the details of the items in a catalogue that its caller
 * fills; it owns no purchase unless a test's own call grants one, and a granted one carries no
 * valid signature; a buy always answers unpaid (user cancelled).
 */
package jp.co.valvilio.appmarket.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {

    /** The binder that the market app hands to a client binding BIND_ACTION. */
    public static class Binder extends IInAppBillingService.Stub {
        private final Context mContext;
        private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
        private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

        public Binder(Context context) {
            mContext = context;
        }

        /** Puts an item into the catalogue. */
        public void addToCatalogue(String sku, String type, String title, String price, String description)
                throws JSONException {
            mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("price", price).put("description", description));
        }

        /** Grants a purchase of a catalogued item, for a test's own call only; it is not signed. */
        public void grant(String sku, String developerPayload) throws JSONException {
            mOwned.put(sku, new JSONObject().put("productId", sku).put("packageName", mContext.getPackageName())
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", "token-" + sku));
        }

        private static Bundle answer(int responseCode) {
            final Bundle bundle = new Bundle();
            bundle.putInt(RESPONSE_CODE, responseCode);
            return bundle;
        }

        private String typeOf(String sku) {
            final JSONObject item = mCatalogue.get(sku);
            return item == null ? null : item.optString("type");
        }

        @Override
        public int isBillingSupported(String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(String packageName, String type, Bundle skusBundle) {
            final ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
                if (type.equals(typeOf(sku))) {
                    details.add(mCatalogue.get(sku).toString());
                }
            }
            final Bundle bundle = answer(0);
            bundle.putStringArrayList(DETAILS_LIST, details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) {
            if (!type.equals(typeOf(sku))) {
                return answer(4);
            }
            final Intent buy = new Intent(mContext, BuyActivity.class).putExtra("sku", sku);
            final Bundle bundle = answer(0);
            bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(String packageName, String type) {
            final ArrayList<String> data = new ArrayList<String>();
            final ArrayList<String> signatures = new ArrayList<String>();
            for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
                if (type.equals(typeOf(owned.getKey()))) {
                    data.add(owned.getValue().toString());
                    signatures.add("");
                }
            }
            final Bundle bundle = answer(0);
            bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
            bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(String packageName, String purchaseToken) {
            for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
                if (purchaseToken.equals(owned.getValue().optString("purchaseToken"))) {
                    mOwned.remove(owned.getKey());
                    return 0;
                }
            }
            return 8;
        }
    }

    /** The market's buy screen: the user never pays, so it answers user cancelled. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra(IInAppBillingService.RESPONSE_CODE, 1));
            finish();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder(this);
    }
}
