/*
 * Holds a query's results in two maps keyed by SKU. IabHelper fills them through the
 * package-private adders, and adding an existing SKU replaces its entry. The list getters return
 * new lists, while getSkuMap returns the live map.
 */
package jp.co.valvilio.appmarket.common.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items owned, and the details of the items asked about, keyed by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    void addSkuDetails(SkuDetails details) {
        // The SKU comes from the details themselves, so details for the same SKU overwrite each
        // other.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        // A copy, so changing it does not affect the inventory.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public Map<String, SkuDetails> getSkuMap() {
        // The map itself, so callers' changes affect this inventory.
        return mSkuMap;
    }

    /** {"purchases": [purchase, ...], "skuDetails": {sku: details, ...}} */
    public JSONObject toJSON() throws JSONException {
        // Purchases become an array in map order, and details become an object keyed by SKU.
        final JSONArray purchases = new JSONArray();
        for (Purchase p : mPurchaseMap.values()) {
            purchases.put(p.toJSON());
        }
        final JSONObject details = new JSONObject();
        for (SkuDetails d : mSkuMap.values()) {
            details.put(d.getSku(), d.toJSON());
        }
        final JSONObject json = new JSONObject();
        json.put("purchases", purchases);
        json.put("skuDetails", details);
        return json;
    }
}
