package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of an item as the market gives them (productId, type, price, title, description).
 */
public class SkuDetails {

    private final String mJson;
    private final String mSku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(jsonSkuDetails).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject(mJson);
    }
}
