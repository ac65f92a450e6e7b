/*
 * Stand-in for the market app's licensing service (the market app is not here). It always
 * refuses: every check is answered not licensed, unsigned.
 */
package jp.co.valvilio.appmarket.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.license.Policy;

public class LicensingService extends Service {

    /** The binder that the market app hands to a client binding CHECK_LICENSE. */
    public static class Binder extends IRakutenLicensingService.Stub {
        @Override
        public void checkLicense(long versionCode, String packageName, IRakutenLicenseResultListener listener)
                throws RemoteException {
            listener.verifyLicense(Policy.NOT_LICENSED, null, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
