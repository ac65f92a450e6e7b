package jp.co.valvilio.appmarket.license;

/**
 * Limits the devices that one licensed user may use.
 */
public interface DeviceLimiter {

    /**
     * @return Policy.LICENSED when this device may be used, else Policy.NOT_LICENSED
     */
    int isDeviceAllowed(String userId);
}
