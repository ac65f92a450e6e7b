/*
 * Asks the market's licensing service, bound by intent, whether this app is licensed, and turns
 * the answer into a callback. checkAccess validates the key, binds, and calls checkLicense with
 * the app's version code and package name; the listener unbinds and hands the answer to
 * handleAnswer. handleAnswer passes NOT_LICENSED and RETRY straight on, reports unknown codes, bad
 * signed data or a package mismatch as application errors, and sends a verified licensed answer on
 * with the device limiter's verdict. handleResponse records each response in the Policy before
 * asking allowAccess, so the callback follows the policy's kept state.
 */
package jp.co.valvilio.appmarket.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

/**
 * Asks the market's licensing service whether this app is licensed, verifies the signed answer
 * with the app's public key and lets the policy decide.
 */
public class LicenseChecker {

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private final Context mContext;
    private final Policy mPolicy;
    private final String mEncodedPublicKey;
    private final DeviceLimiter mDeviceLimiter = new NullDeviceLimiter();

    /**
     * @param encodedPublicKey the app's public key (Base64 encoded X.509)
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context.getApplicationContext();
        mPolicy = policy;
        mEncodedPublicKey = encodedPublicKey;
    }

    /**
     * Binds the licensing service and asks it; the callback gets the result.
     *
     * @throws Base64DecoderException when the public key is not Base64
     */
    public void checkAccess(final LicenseCheckerCallback callback) throws Base64DecoderException {
        // Only checks that the key decodes, so a malformed key throws to the caller before
        // anything is bound; whether it is a usable RSA key shows later, in verifies.
        checkKey(mEncodedPublicKey);
        final Intent intent = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE");
        intent.setPackage("jp.co.valvilio.appmarket");

        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Inside the listener below, this would be the listener, so the connection is
                // captured here for unbindService.
                final ServiceConnection self = this;
                try {
                    IRakutenLicensingService.Stub.asInterface(service).checkLicense(versionCode(), mContext.getPackageName(),
                            new IRakutenLicenseResultListener.Stub() {
                                @Override
                                public void verifyLicense(int responseCode, String signedData, String signature) {
                                    // Unbinding comes first so the connection is released however
                                    // handleAnswer ends.
                                    mContext.unbindService(self);
                                    handleAnswer(responseCode, signedData, signature, callback);
                                }
                            });
                } catch (RemoteException e) {
                    LogUtil.w(LicenseChecker.this, e);
                    mContext.unbindService(self);
                    // A failed remote call counts as RETRY, with no signed data for the policy.
                    handleResponse(Policy.RETRY, null, callback);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        boolean bound;
        try {
            bound = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // A false return or a SecurityException means no connection callback will come, so RETRY
        // is reported at once; the callback then runs inside checkAccess itself.
        if (!bound) {
            LogUtil.w(this, "licensing service not bound");
            handleResponse(Policy.RETRY, null, callback);
        }
    }

    private static void checkKey(String encoded) throws Base64DecoderException {
        try {
            Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Base64DecoderException("public key is not Base64: " + e.getMessage());
        }
    }

    private long versionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Synchronized on the checker, so answers arriving on binder threads are handled one at a
     * time.
     */
    private synchronized void handleAnswer(int responseCode, String signedData, String signature,
            LicenseCheckerCallback callback) {
        if (responseCode == Policy.NOT_LICENSED || responseCode == Policy.RETRY) {
            handleResponse(responseCode, null, callback);
            return;
        }
        if (responseCode != Policy.LICENSED) {
            callback.applicationError(responseCode);
            return;
        }
        // The signature is checked before anything in the data is used; a failing one is treated
        // as NOT_LICENSED, not as an error.
        if (!verifies(mEncodedPublicKey, signedData, signature)) {
            LogUtil.w(this, "signature does not verify");
            handleResponse(Policy.NOT_LICENSED, null, callback);
            return;
        }
        final ResponseData data;
        try {
            // parse throws IllegalArgumentException for a wrong field count and
            // NumberFormatException, a subclass, for a non-numeric field; both land in the catch
            // below.
            data = ResponseData.parse(signedData);
        } catch (IllegalArgumentException e) {
            callback.applicationError(responseCode);
            return;
        }
        // The signed code must equal the unsigned one received, and the package must be this
        // app's: a validly signed LICENSED answer for another package, for example, ends as an
        // application error.
        if (data.responseCode != responseCode || !mContext.getPackageName().equals(data.packageName)) {
            callback.applicationError(responseCode);
            return;
        }
        // From here the limiter's result, not the server's code, goes to the policy, together with
        // the parsed data.
        handleResponse(mDeviceLimiter.isDeviceAllowed(data.userId), data, callback);
    }

    /**
     * Whether the signature (Base64) over the signed data verifies with the public key (Base64
     * encoded X.509); false for anything malformed.
     */
    public static boolean verifies(String base64PublicKey, String signedData, String signature) {
        try {
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as a key that isn't X.509 RSA, bad Base64 or null signed data,
            // yields false rather than an exception.
            return false;
        }
    }

    private void handleResponse(int response, ResponseData data, LicenseCheckerCallback callback) {
        mPolicy.processServerResponse(response, data);
        if (mPolicy.allowAccess()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }
}
