/*
 * Defines a one-way Binder callback through which the licensing service delivers a verification
 * result. The proxy sends verifyLicense with FLAG_ONEWAY and no reply parcel, so it returns
 * without waiting and never sees an exception from the receiving side. The Stub reads the int and
 * the two strings in the order the proxy writes them. Local binders are returned as themselves by
 * asInterface.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Aidlファイル版コピー
 * The licensing service answers through this interface: the response code, the signed data and
 * its signature.
 */
public interface IRakutenLicenseResultListener extends IInterface {
	/**
	 * Called with the service's response code, the signed data and its signature.
	 */
	void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

	abstract class Stub extends Binder implements IRakutenLicenseResultListener {
		private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener";

		/**
		 * Must be the same value on client and service side.
		 */
		static final int TRANSACTION_verifyLicense = 1;

		public Stub() {
			// Lets asInterface return this object directly when it is used in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IRakutenLicenseResultListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IRakutenLicenseResultListener) {
				return (IRakutenLicenseResultListener) iface;
			}
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flags);

			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_verifyLicense:
				data.enforceInterface(DESCRIPTOR);
				// No reply is written, matching the proxy's one-way call with a null reply.
				verifyLicense(data.readInt(), data.readString(), data.readString());
				return true;
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IRakutenLicenseResultListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					// The token must be this interface's descriptor, or the receiving Stub's
					// enforceInterface rejects the call.
					data.writeInterfaceToken(getInterfaceDescriptor());
					data.writeInt(responseCode);
					data.writeString(signedData);
					data.writeString(signature);
					// Because the call is FLAG_ONEWAY, transact returns at once and the receiver's
					// result is never seen here.
					mRemote.transact(TRANSACTION_verifyLicense, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
