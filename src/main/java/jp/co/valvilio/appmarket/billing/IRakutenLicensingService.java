/*
 * Sends a license check to another process over Android binder and receives it there, using a
 * hand-written interface in the shape Android's interface generator produces. The client gets an
 * IRakutenLicensingService from Stub.asInterface, which returns the service object itself when it
 * is in the same process and a Proxy otherwise. Proxy writes the version code, package name and
 * listener binder into a Parcel as a one-way call. Stub.onTransact on the service side reads them
 * back in the same order and calls checkLicense, so results can only come back through the
 * listener.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Aidlファイル版コピー
 *
 */
public interface IRakutenLicensingService extends IInterface {
	void checkLicense(long versionCode, String packageName, IRakutenLicenseResultListener listener) throws RemoteException;

	abstract class Stub extends Binder implements IRakutenLicensingService {
		/**
		 * Both sides must use this exact token: Proxy writes it into every call, and onTransact
		 * checks it before reading arguments.
		 */
		private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicensingService";

		/**
		 * Transaction code shared by Proxy.transact and the onTransact switch; the two must agree.
		 */
		static final int TRANSACTION_checkLicense = 1;

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
			// it when caller and service share a process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when it is local, and otherwise a
		 * Proxy that marshals calls across processes.
		 */
		public static IRakutenLicensingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IRakutenLicensingService) {
				return (IRakutenLicensingService) iface;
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

			case TRANSACTION_checkLicense:
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read as long, string, binder, the same order Proxy.checkLicense
				// writes them; a null listener binder comes back as a null listener.
				checkLicense(data.readLong(), data.readString(), IRakutenLicenseResultListener.Stub.asInterface(data
						.readStrongBinder()));
				// No reply is written, because the caller sends with FLAG_ONEWAY and passes no
				// reply parcel.
				return true;
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IRakutenLicensingService {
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
			public void checkLicense(long appVersionCode, String packageName, IRakutenLicenseResultListener listener)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(getInterfaceDescriptor());
					data.writeLong(appVersionCode);
					data.writeString(packageName);
					data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
					// FLAG_ONEWAY makes transact return without waiting for the service, so no
					// result comes back here and the reply parcel is null.
					mRemote.transact(TRANSACTION_checkLicense, data, null, FLAG_ONEWAY);
				} finally {
					// Recycles the parcel in finally, so it goes back to the pool even if transact
					// throws.
					data.recycle();
				}
			}
		}
	}
}
