package jp.co.valvilio.appmarket.license;

/**
 * Sample DeviceLimiter implementation.
 */
public class NullDeviceLimiter implements DeviceLimiter {

    /**
     * The same constant is returned for every userId, including null, and the argument is never
     * read.
     */
    @Override
    public int isDeviceAllowed(String userId) {
        // Every device is reported as licensed
        return 256;
    }

}
