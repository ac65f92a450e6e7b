/*
 * Defines the Binder interface to the market's billing service. Stub is the service side and Proxy
 * wraps a remote binder for callers. Both sides must marshal each call identically: the interface
 * token, then the strings in parameter order, then the bundle for getSkuDetails. Each reply
 * carries an exception header followed by an int or a bundle. asInterface returns the
 * implementation itself when the binder is local, so such calls are never parceled.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Aidlファイル版コピー
 * The market app's in-app billing service. Answers carry RESPONSE_CODE: 0 ok, 1 user cancelled,
 * 3 billing unavailable, 4 item unavailable, 7 item already owned, 8 item not owned.
 */
public interface IInAppBillingService extends IInterface {
	/**
	 * The action to bind with. IabHelper also restricts the intent to the market package.
	 */
	String BIND_ACTION = "jp.co.valvilio.appmarket.billing.InAppBillingService.BIND";
	/**
	 * This key and the ones after it are Bundle and Intent extra keys shared with the market side,
	 * so their values must not change.
	 */
	String RESPONSE_CODE = "RESPONSE_CODE";
	String ITEM_ID_LIST = "ITEM_ID_LIST";
	String DETAILS_LIST = "DETAILS_LIST";
	String BUY_INTENT = "BUY_INTENT";
	String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * Returns a response code directly rather than in a bundle.
	 */
	int isBillingSupported(String packageName, String type) throws RemoteException;

	/** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, a JSON text for each known SKU. */
	Bundle getSkuDetails(String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** The answer holds BUY_INTENT, a PendingIntent whose result holds the purchase data and signature. */
	Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** The answer holds INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
	Bundle getPurchases(String packageName, String type) throws RemoteException;

	/**
	 * Returns a response code; 0 means the item was consumed.
	 */
	int consumePurchase(String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		/**
		 * The Proxy writes this as the interface token and the Stub checks it with
		 * enforceInterface, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IInAppBillingService";

		/**
		 * Transaction codes are the wire identity of each method. Client and service must agree on
		 * them, so renumbering breaks existing peers.
		 */
		static final int TRANSACTION_isBillingSupported = 1;
		static final int TRANSACTION_getSkuDetails = 2;
		static final int TRANSACTION_getBuyIntent = 3;
		static final int TRANSACTION_getPurchases = 4;
		static final int TRANSACTION_consumePurchase = 5;

		public Stub() {
			// Attaching the descriptor is what makes queryLocalInterface return this object in the
			// same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Non-null only for a binder in this process that attached the same descriptor; a
			// remote binder falls through to a Proxy.
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IInAppBillingService) {
				return (IInAppBillingService) iface;
			}
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default:
				// Unknown codes go to Binder's default handling, which answers standard
				// transactions and returns false otherwise.
				return super.onTransact(code, data, reply, flags);

			case INTERFACE_TRANSACTION:
				// Answers the framework's descriptor query.
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_isBillingSupported:
				// Throws SecurityException when the caller's token is a different descriptor.
				data.enforceInterface(DESCRIPTOR);
				int supported = isBillingSupported(data.readString(), data.readString());
				// The header must come before the result, because the Proxy calls readException
				// before reading the value.
				reply.writeNoException();
				reply.writeInt(supported);
				return true;

			case TRANSACTION_getSkuDetails:
				data.enforceInterface(DESCRIPTOR);
				// Reads the two strings before the bundle, the same order in which Proxy.call
				// writes them.
				Bundle details = getSkuDetails(data.readString(), data.readString(), data.readBundle(getClass().getClassLoader()));
				reply.writeNoException();
				reply.writeBundle(details);
				return true;

			case TRANSACTION_getBuyIntent:
				data.enforceInterface(DESCRIPTOR);
				Bundle buy = getBuyIntent(data.readString(), data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeBundle(buy);
				return true;

			case TRANSACTION_getPurchases:
				data.enforceInterface(DESCRIPTOR);
				Bundle purchases = getPurchases(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeBundle(purchases);
				return true;

			case TRANSACTION_consumePurchase:
				data.enforceInterface(DESCRIPTOR);
				int consumed = consumePurchase(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(consumed);
				return true;
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IInAppBillingService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Sends the strings after the interface token, then the bundle if one is given, and
			 * returns the reply; the caller recycles it.
			 */
			private Parcel call(int code, Bundle bundle, String... args) throws RemoteException {
				// The data parcel is always recycled in finally. The reply is recycled here only
				// on failure; otherwise the callForInt and callForBundle helpers recycle it after
				// reading.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					for (String arg : args) {
						data.writeString(arg);
					}
					if (bundle != null) {
						data.writeBundle(bundle);
					}
					// Flags 0 make the call synchronous, so the reply is filled when transact
					// returns.
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception that the service side wrote into the reply header.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private int callForInt(int code, String... args) throws RemoteException {
				Parcel reply = call(code, null, args);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			private Bundle callForBundle(int code, Bundle bundle, String... args) throws RemoteException {
				Parcel reply = call(code, bundle, args);
				try {
					// Reads with this class's loader so any parcelables in the bundle, such as the
					// buy PendingIntent, can be unmarshalled.
					return reply.readBundle(getClass().getClassLoader());
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int isBillingSupported(String packageName, String type) throws RemoteException {
				return callForInt(TRANSACTION_isBillingSupported, packageName, type);
			}

			@Override
			public Bundle getSkuDetails(String packageName, String type, Bundle skusBundle) throws RemoteException {
				// skusBundle goes after the two strings; a null bundle writes nothing after them.
				return callForBundle(TRANSACTION_getSkuDetails, skusBundle, packageName, type);
			}

			@Override
			public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return callForBundle(TRANSACTION_getBuyIntent, null, packageName, sku, type, developerPayload);
			}

			@Override
			public Bundle getPurchases(String packageName, String type) throws RemoteException {
				return callForBundle(TRANSACTION_getPurchases, null, packageName, type);
			}

			@Override
			public int consumePurchase(String packageName, String purchaseToken) throws RemoteException {
				return callForInt(TRANSACTION_consumePurchase, packageName, purchaseToken);
			}
		}
	}
}
