package jp.co.valvilio.appmarket.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

/**
 * Keeps the server's last answer, and until when the server said a licensed answer stays valid,
 * in SharedPreferences hidden by an AESObfuscator. Access is allowed only while a licensed answer
 * stays valid.
 */
public class ServerManagedPolicy implements Policy {

    private static final String PREFS_FILE = "jp.co.valvilio.appmarket.license.ServerManagedPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";
    private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
    /** How long a licensed answer without a validity time stays valid. */
    private static final long DEFAULT_VALIDITY_MSEC = 60 * 1000L;

    private final SharedPreferences mPreferences;
    private final AESObfuscator mObfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        long validity = 0;
        if (response == LICENSED) {
            validity = System.currentTimeMillis() + DEFAULT_VALIDITY_MSEC;
            final String vt = rawData == null ? null : rawData.getExtra("VT");
            if (vt != null) {
                try {
                    validity = Long.parseLong(vt);
                } catch (NumberFormatException e) {
                    // keeps the default validity
                }
            }
        }
        mPreferences.edit()
                .putString(PREF_LAST_RESPONSE, mObfuscator.obfuscate(String.valueOf(response), PREF_LAST_RESPONSE))
                .putString(PREF_VALIDITY_TIMESTAMP, mObfuscator.obfuscate(String.valueOf(validity), PREF_VALIDITY_TIMESTAMP))
                .commit();
    }

    @Override
    public boolean allowAccess() {
        return read(PREF_LAST_RESPONSE) == LICENSED && System.currentTimeMillis() <= read(PREF_VALIDITY_TIMESTAMP);
    }

    /** A kept value, or 0 when none is kept or it was not hidden for this app and device. */
    private long read(String key) {
        final String value = mPreferences.getString(key, null);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(mObfuscator.unobfuscate(value, key));
        } catch (GeneralSecurityException | NumberFormatException e) {
            return 0;
        }
    }
}
