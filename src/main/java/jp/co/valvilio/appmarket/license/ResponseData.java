package jp.co.valvilio.appmarket.license;

import android.net.Uri;

/**
 * The signed data of a licensing answer:
 * "responseCode|packageName|versionCode|userId|timestamp", then optionally ":" and extras in query
 * form, such as "VT=1700000000000" (the time until which a licensed answer stays valid).
 */
public class ResponseData {

    public int responseCode;
    public String packageName;
    public long versionCode;
    public String userId;
    public long timestamp;
    public String extra;

    /**
     * @throws IllegalArgumentException when the data is not of that form
     */
    public static ResponseData parse(String signedData) {
        if (signedData == null) {
            throw new IllegalArgumentException("no signed data");
        }
        final int colon = signedData.indexOf(':');
        final String main = colon < 0 ? signedData : signedData.substring(0, colon);
        final String[] fields = main.split("\\|", -1);
        if (fields.length != 5) {
            throw new IllegalArgumentException("wrong field count: " + signedData);
        }
        final ResponseData data = new ResponseData();
        data.responseCode = Integer.parseInt(fields[0]);
        data.packageName = fields[1];
        data.versionCode = Long.parseLong(fields[2]);
        data.userId = fields[3];
        data.timestamp = Long.parseLong(fields[4]);
        data.extra = colon < 0 ? "" : signedData.substring(colon + 1);
        return data;
    }

    /** The value of one extra, or null. */
    public String getExtra(String name) {
        return Uri.parse("?" + extra).getQueryParameter(name);
    }
}
