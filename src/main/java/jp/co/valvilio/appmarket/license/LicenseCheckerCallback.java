package jp.co.valvilio.appmarket.license;

/**
 * Receives the result of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {

    /** The app may be used; reason is the Policy response code. */
    void allow(int reason);

    /** The app may not be used; reason is the Policy response code. */
    void dontAllow(int reason);

    /** The answer could not be understood; errorCode is the response code received. */
    void applicationError(int errorCode);
}
