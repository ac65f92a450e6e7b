package jp.co.valvilio.appmarket.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.security.GeneralSecurityException;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;
import jp.co.valvilio.appmarket.service.LicensingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 11, the licence half: LicenseChecker as AppMarketActivity makes it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    /** Base64 text that is no key: no key pair is made for the check. */
    static final String KEY = "c2VjdXJpdHk=";
    /**
     * bindService with an equal intent, naming this action and package, receives the binder that
     * bind registers.
     */
    static final Intent CHECK_LICENSE = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE").setPackage("jp.co.valvilio.appmarket");

    private Application app;
    private final StringBuilder result = new StringBuilder();
    private final LicenseCheckerCallback callback = new LicenseCheckerCallback() {
        public void allow(int reason) { result.append("allow:").append(reason); }
        public void dontAllow(int reason) { result.append("dontAllow:").append(reason); }
        public void applicationError(int errorCode) { result.append("applicationError:").append(errorCode); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A later call for the same intent takes effect for later checks, as the licensed-answer test
     * relies on.
     */
    private void bind(IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(CHECK_LICENSE,
                new ComponentName("jp.co.valvilio.appmarket", LicensingService.class.getName()), service);
    }

    /**
     * A new checker for every call; idling the looper lets queued main-thread work deliver the
     * callback before result is read.
     */
    private String check(Policy policy) throws Exception {
        new LicenseChecker(app, policy, KEY).checkAccess(callback);
        ShadowLooper.idleMainLooper();
        return result.toString();
    }

    /**
     * Ignores the version code and package name and answers straight away with the given code,
     * signed data and signature.
     */
    private static IBinder answering(final int code, final String signedData, final String signature) {
        return new IRakutenLicensingService.Stub() {
            @Override
            public void checkLicense(long versionCode, String packageName, IRakutenLicenseResultListener listener)
                    throws RemoteException {
                listener.verifyLicense(code, signedData, signature);
            }
        };
    }

    @Test
    public void marketStandInRefusesUnderEitherPolicy() throws Exception {
        bind(new LicensingService.Binder());
        // Both policies end in dontAllow with the same reason, 561.
        assertEquals("dontAllow:561", check(new StrictPolicy()));

        AESObfuscator obfuscator = new AESObfuscator(new byte[20], app.getPackageName(), "android_id");
        result.setLength(0);
        assertEquals("dontAllow:561", check(new ServerManagedPolicy(app, obfuscator)));
        assertFalse(new ServerManagedPolicy(app, obfuscator).allowAccess());
    }

    @Test
    public void noServiceCountsAsRetry() throws Exception {
        // bindService fails for this action, and the checker reports dontAllow with reason 291.
        shadowOf(app).declareActionUnbindable(CHECK_LICENSE.getAction());
        assertEquals("dontAllow:291", check(new StrictPolicy()));
    }

    @Test
    public void licensedAnswerMustVerifyAndBeUnderstood() throws Exception {
        // A LICENSED answer with pipe-separated data and the current time still ends in
        // dontAllow:561, since its signature does not verify against KEY.
        String signed = "256|co.renmenix.bxb|0|user|" + System.currentTimeMillis();
        bind(answering(Policy.LICENSED, signed, "c2lnbmF0dXJl"));
        assertEquals("dontAllow:561", check(new StrictPolicy()));

        result.setLength(0);
        // A code that is not understood is passed straight through as applicationError:7.
        bind(answering(7, null, null));
        assertEquals("applicationError:7", check(new StrictPolicy()));

        // A key that is not Base64 throws Base64DecoderException out of building or running the
        // checker.
        assertThrows(Base64DecoderException.class, () -> new LicenseChecker(app, new StrictPolicy(), "not base64!").checkAccess(callback));
    }

    @Test
    public void obfuscatorGivesBackWhatItHidOnlyToItsOwnApp() throws Exception {
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        // The hidden value is bound to the key name, the package and the device id.
        String hidden = new AESObfuscator(salt, "co.renmenix.bxb", "device").obfuscate("256", "lastResponse");
        assertEquals("256", new AESObfuscator(salt, "co.renmenix.bxb", "device").unobfuscate(hidden, "lastResponse"));
        // A different package, or a different key name, fails with GeneralSecurityException
        // instead of returning a value.
        assertThrows(GeneralSecurityException.class,
                () -> new AESObfuscator(salt, "other.app", "device").unobfuscate(hidden, "lastResponse"));
        assertThrows(GeneralSecurityException.class,
                () -> new AESObfuscator(salt, "co.renmenix.bxb", "device").unobfuscate(hidden, "validityTimestamp"));
    }

    @Test
    public void proxyAndStubCarryTheCallThroughTransact() throws Exception {
        final IBinder local = new LicensingService.Binder();
        // A binder with no local interface, as one from another process: asInterface gives the Proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        bind(remote);
        assertEquals("dontAllow:561", check(new StrictPolicy()));
    }
}
