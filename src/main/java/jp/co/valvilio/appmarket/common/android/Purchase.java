/*
 * Parses the market's purchase JSON once, in the constructor, and keeps the raw text and the
 * signature unchanged beside the three fields read from it. toJSON later re-parses that kept text
 * and adds the item type and signature, so the market's data passes through as it was received.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the market reports it: its JSON data and the signature over that data.
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        final JSONObject json = new JSONObject(jsonPurchaseInfo);
        // getString throws JSONException when productId is missing, so no Purchase exists without
        // a SKU; the two optString fields become empty strings instead.
        mSku = json.getString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    /** The market's data with the item type and signature. */
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject(mOriginalJson);
        json.put("itemType", mItemType);
        json.put("signature", mSignature);
        return json;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
