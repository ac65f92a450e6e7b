package jp.co.valvilio.appmarket.unitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.IabResult;
import jp.co.valvilio.appmarket.common.android.Inventory;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.Purchase;
import jp.co.valvilio.appmarket.common.android.SkuDetails;
import jp.co.valvilio.appmarket.common.android.TimeUtil;
import jp.co.valvilio.appmarket.license.AESObfuscator;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.license.LicenseCheckerCallback;
import jp.co.valvilio.appmarket.license.Policy;
import jp.co.valvilio.appmarket.license.ServerManagedPolicy;
import jp.co.valvilio.appmarket.license.StrictPolicy;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity bridge class.
 * MonoBehaviour can not treat each callback because it is not Activity.
 */
public class AppMarketActivity extends UnityPlayerNativeActivity {
	/**
	 * The activity singleton.
	 */
	private static AppMarketActivity sInstance;

	/**
	 * The callback spec to MonoBehaviour in Unity.
	 * MonoMessage is like below.
	 * "[method_name]:[split_num]"
	 *
	 * Sent message are split into [split_num] fragments for UnitySendMessage limitation.
	 *
	 */
	private static enum CallbackSpec {
		SET_UP("setUp"),
		INIT_LICENSE("initLicense"),
		INIT_BILLING("initBilling"),
		CHECK_LICENSE("checkLicense"),
		QUERY_INVENTORY("queryInventory"),
		QUERY_SKU_DETAILS("querySkuDetails"),
		LAUNCH_PURCHASE_FLOW("launchPurchaseFlow"),
		LAUNCH_SUBSCRIPTION_PURCHASE_FLOW("launchSubscriptionPurchaseFlow"),
		CONSUME("consume"),
		ERROR("error");

		public final String LABEL;

		private CallbackSpec(final String label) {
			LABEL = label;
		}
	}

	/**
	 * The request purchase code for the result.
	 */
	private static final int RC_REQ_PURCHASE = 10001;

	/**
	 * The salt for obfuscator for ServerManagedPolicy.
	 * Placeholder values; set app-specific random bytes.
	 */
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * The wait time of operations.
	 */
	private static final long BLOCK_MSEC = 15000L;

	/**
	 * The checker for license.
	 */
	private LicenseChecker mChecker = null;

	/**
	 * The gameObject for callback.
	 */
	private String mGameObjectName = null;

	/**
	 * The method name for callback.
	 */
	private String mMethodName = null;

	/**
	 * The start time of the block. (msec)
	 */
	private long mBlockStartAt = 0;

	/**
	 * The public key. (Base64 encoded)
	 */
	private String mLicenseKey = null;

	/**
	 * The purchases of sold item, keyed by SKU.
	 * This is for treatment of consumption of purchases beyond launch purchase flows.
	 */
	private Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/**
	 * The flag of query inventory purpose.
	 */
	private QueryInventorySpec mQueryInventorySpec = QueryInventorySpec.INVENTORY;

	/**
	 * The flag of purchase type.
	 */
	private PurchaseSpec mPurchaseSpec = PurchaseSpec.IN_APP;

	/**
	 * The switch of SDK log.
	 */
	private boolean mIsDebugBuild = false;

	/**
	 * The developer specified payload.
	 */
	private String mPayload = null;

	/**
	 * Returns the singleton.
	 */
	public static AppMarketActivity getInstance() {
		return sInstance;
	}

	/**
	 * Helper for billings.
	 */
	private IabHelper mHelper;

	/** The service for Activity <--> Service connection. */
	private IRakutenLicensingService mService;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			sInstance = this;

			// bind app market service.
			final Intent serviceIntent = new Intent(
					"jp.co.valvilio.appmarket.billing.CHECK_LICENSE");
			serviceIntent.setPackage(
					"jp.co.valvilio.appmarket");
			getApplicationContext().bindService(
					serviceIntent,
					mServiceConn,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			debugLogError(e);

			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		debugLogInfo("onDestroy");
		sInstance = null;

		debugLogInfo("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		debugLogInfo("onActivityResult " + requestCode + ", " + resultCode + ", " + data);

		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			debugLogInfo("onActivityResult handled by IABUtil.");
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Load keys.
	 *
	 * @param licenseKey the public key of this application. (Base64 encoded)
	 * @param gameObjectName the name of callback gameObject
	 * @param methodName the name of callback method
	 */
	public void setUp(final String licenseKey, final String gameObjectName, final String methodName) {
		debugLogInfo("setUp "
				+ LogUtil.extract(licenseKey) + ", "
				+ LogUtil.extract(gameObjectName) + ", "
				+ LogUtil.extract(methodName));
		try {
			if (gameObjectName == null) {
				debugLogWarn("null gameObjectName");
				return;
			}
			if (methodName == null) {
				debugLogWarn("null methodName");
			}

			// check block.
			if (!checkBlocking(CallbackSpec.SET_UP)) {
				return;
			}

			mLicenseKey = licenseKey;
			mGameObjectName = gameObjectName;
			mMethodName = methodName;

			// short wait before reporting to Unity.
			Thread.sleep(20L);

			final JSONArray res = new JSONArray();
			callbackUnity(CallbackSpec.SET_UP, res);
		} catch (Exception e) {
			debugLogError(e);

			throw new RuntimeException(e);
		}
	}

	/**
	 * Construct license checher.
	 */
	public void initLicense(final String policyName) {
		debugLogInfo("initLicense " + policyName);
		try {
			// check callback initialization.
			if (mGameObjectName == null || mMethodName == null) {
				debugLogWarn("setUp has not done.");
				return;
			}

			// check block.
			if (!checkBlocking(CallbackSpec.INIT_LICENSE)) {
				return;
			}

			final Policy policy = policyByName(policyName);
			if (policy == null) {
				throw new RuntimeException("invalid policyName " + policyName);
			}

			mChecker = new LicenseChecker(
					this,
					policy,
					mLicenseKey);

			// return success option;
			final Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// short wait before reporting to Unity.
						Thread.sleep(20L);

						final JSONArray res = new JSONArray();
						callbackUnity(CallbackSpec.INIT_LICENSE, res);
					} catch (Exception e) {
						debugLogError(e);
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			debugLogError(e);

			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.INIT_LICENSE.LABEL);
				res.put("unexpected error " + e.getMessage());

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception ee) {
				debugLogError(ee);
			}
		}
	}

	/**
	 * Licensing processing.
	 */
	public void checkLicense()
		throws JSONException, RemoteException, Base64DecoderException {
		debugLogInfo("checkLicense");
		if (mChecker == null) {
			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.CHECK_LICENSE.LABEL);
				res.put("initLicense has not called successfully.");

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		// check block.
		if (!checkBlocking(CallbackSpec.CHECK_LICENSE)) {
			debugLogInfo("checkLicense blocked");
			return;
		}

		debugLogInfo("start checkAccess");
		mChecker.checkAccess(new LicenseCheckerCallback() {

			@Override
			public void allow(int reason) {
				debugLogInfo("allow " + reason);
				final JSONArray res = new JSONArray();
				res.put(true);
				res.put(true);

				try {
					callbackUnity(CallbackSpec.CHECK_LICENSE, res);
				} catch (JSONException e) {
					debugLogError(e);
				}
			}

			@Override
			public void dontAllow(int reason) {
				debugLogInfo("dontAllow " + reason);
				final JSONArray res = new JSONArray();
				res.put(true);
				res.put(false);

				try {
					callbackUnity(CallbackSpec.CHECK_LICENSE, res);
				} catch (JSONException e) {
					debugLogError(e);
				}
			}

			@Override
			public void applicationError(int reason) {
				debugLogInfo("applicationError " + reason);
				final JSONArray res = new JSONArray();
				res.put(false);
				res.put(false);

				try {
					callbackUnity(CallbackSpec.CHECK_LICENSE, res);
				} catch (JSONException e) {
					debugLogError(e);
				}
			}
		});
	}

	/**
	 * Called when some initialization operations finished.
	 * Report result of initialization to MonoBehaviour.
	 */
	private IabHelper.OnIabSetupFinishedListener mSetUpFinishedListener =
		new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(final IabResult result) {
				debugLogInfo("onIabSetupFinished " + result);
				try {
					if (mHelper == null) {
						debugLogWarn("mHelper is null");
						return;
					}

					final JSONArray res = new JSONArray();
					res.put(result.toJSON());

					callbackUnity(CallbackSpec.INIT_BILLING, res);
				} catch (Exception e) {
					debugLogError(e);
				}
			}
		};

	/**
	 * Initialize Helper.
	 */
	public void initBilling() {
		debugLogInfo("initBilling");
		try {
			// check callback initialization.
			if (mGameObjectName == null || mMethodName == null) {
				debugLogWarn("setUp has not done.");
				return;
			}

			// check block.
			if (!checkBlocking(CallbackSpec.INIT_BILLING)) {
				return;
			}

			mHelper = new IabHelper(this, mLicenseKey);

			// enable debug logging only for debug builds.
			mHelper.enableDebugLogging(mIsDebugBuild);

			// run the helper setup on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mHelper.startSetup(mSetUpFinishedListener);
				}
			});

		} catch (Exception e) {
			debugLogError(e);

			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.INIT_BILLING.LABEL);
				res.put("unexpected error " + e.getMessage());

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception ee) {
				debugLogError(ee);
			}
		}
	}

	/**
	 * Raw listener for QueryInventory operation.
	 * Report result and inventory.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
		new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				debugLogInfo("onQueryInventoryFinished.");
				try {
					if (mHelper == null) {
						debugLogWarn("mHelper is null");
						return;
					}

					final JSONArray res = new JSONArray();

					// result
					res.put(result.toJSON());

					if (QueryInventorySpec.INVENTORY.equals(mQueryInventorySpec)) {
						// inventory
						if (inventory != null) {
							for (Purchase p : inventory.getAllPurchases()) {
								mPurchases.put(p.getSku(), p);
							}

							res.put(inventory.toJSON());
						}

						callbackUnity(CallbackSpec.QUERY_INVENTORY, res);
					} else if (QueryInventorySpec.SKU_DETAILS.equals(mQueryInventorySpec)) {
						// inventory
						if (inventory != null) {
							final Map<String, SkuDetails> details = inventory.getSkuMap();
							final JSONObject skusJson = new JSONObject();
							for (String key : details.keySet()) {
								skusJson.put(key, details.get(key).toJSON());
							}
							res.put(skusJson);
						}

						callbackUnity(CallbackSpec.QUERY_SKU_DETAILS, res);
					}

				} catch (Exception e) {
					debugLogError(e);
				}
			}
	};

	/**
	 * Query available items information.
	 */
	public void queryInventory() throws JSONException {
		debugLogInfo("queryInventory");
		if (mHelper == null) {
			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.QUERY_INVENTORY.LABEL);
				res.put("helper is null");

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		// check block.
		if (!checkBlocking(CallbackSpec.QUERY_INVENTORY)) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mQueryInventorySpec = QueryInventorySpec.INVENTORY;
				mHelper.queryInventoryAsync(true, mGotInventoryListener);
			}
		});
	}

	/**
	 * Collect the response from IabHelper.
	 * Event Handler!
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
		new IabHelper.OnIabPurchaseFinishedListener() {

			@Override
			public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
				debugLogInfo("onIabPurchaseFinished: " + result + ", purchase: " + purchase);
				try {
					if (mHelper == null) {
						return;
					}

					// payload check.
					if (result.isSuccess()
							&& purchase != null
							&& !purchase.getDeveloperPayload().equals(mPayload)) {

						// payload invalidation --> error report.
						debugLogWarn("payload not match " + mPayload + ", " + purchase.getDeveloperPayload());

						JSONArray res = new JSONArray();
						if (mPurchaseSpec == PurchaseSpec.SUBSCRIPTION) {
							res.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
						} else {
							res.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
						}
						res.put("invalid payload");

						callbackUnity(CallbackSpec.ERROR, res);
						return;
					}

					final JSONArray res = new JSONArray();
					res.put(result.toJSON());
					if (purchase != null) {
						mPurchases.put(purchase.getSku(), purchase);
						res.put(purchase.toJSON());
					}

					if (mPurchaseSpec == PurchaseSpec.SUBSCRIPTION) {
						callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, res);
					} else {
						callbackUnity(CallbackSpec.LAUNCH_PURCHASE_FLOW, res);
					}
				} catch (Exception e) {
					debugLogError(e);
				}
			}
		};

	/**
	 * Purchase IAB item.
	 * @param itemId the sku of the item
	 * @param payload the developer specified payload
	 */
	public void launchPurchaseFlow(final String itemId, final String payload) throws JSONException {
		debugLogInfo("launchPurchaseFlow " + itemId + ", " + payload);
		if (mHelper == null) {
			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
				res.put("initBilling has not called successfully.");

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		// check block.
		if (!checkBlocking(CallbackSpec.LAUNCH_PURCHASE_FLOW)) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mPurchaseSpec = PurchaseSpec.IN_APP;
				mPayload = payload;

				mHelper.launchPurchaseFlow(
					AppMarketActivity.this,
					itemId,
					RC_REQ_PURCHASE,
					mPurchaseFinishedListener,
					payload);
			}
		});
	}

	/**
	 * Purchase IAB subscription.
	 * @param itemId the sku of the item
	 * @param payload the developer specified payload
	 */
	public void launchSubscriptionPurchaseFlow(final String itemId, final String payload) throws JSONException {
		debugLogInfo("launchSubscriptionPurchaseFlow " + itemId + ", " + payload);
		if (mHelper == null) {
			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
				res.put("initBilling has not called successfully.");

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		// check block.
		if (!checkBlocking(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW)) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mPurchaseSpec = PurchaseSpec.SUBSCRIPTION;
				mPayload = payload;

				mHelper.launchSubscriptionPurchaseFlow(
					AppMarketActivity.this,
					itemId,
					RC_REQ_PURCHASE,
					mPurchaseFinishedListener,
					payload);
			}
		});
	}

	/**
	 * Query available items information.
	 */
	public void querySkuDetails(final String[] itemIds) throws JSONException {
		debugLogInfo("consume " + LogUtil.extract(itemIds));
		if (mHelper == null) {
			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
				res.put("initBilling has not called successfully.");

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		// check block.
		if (!checkBlocking(CallbackSpec.QUERY_SKU_DETAILS)) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final List<String> skuItemIds = new ArrayList<String>();
				for (String id : itemIds) {
					skuItemIds.add(id);
				}

				mQueryInventorySpec = QueryInventorySpec.SKU_DETAILS;
				mHelper.queryInventoryAsync(true, skuItemIds, mGotInventoryListener);
			}
		});
	}

	/**
	 * Called when consumption finished.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
		new IabHelper.OnConsumeFinishedListener() {

			@Override
			public void onConsumeFinished(final Purchase purchase, final IabResult result) {
				LogUtil.d(this, "Consumption finished. Purchase: " + purchase + ", result: " + result);

				try {
					if (mHelper == null) {
						return;
					}

					final JSONArray res = new JSONArray();
					res.put(result.toJSON());
					if (purchase != null) {
						res.put(purchase.toJSON());
					}

					callbackUnity(CallbackSpec.CONSUME, res);
				} catch (Exception e) {
					debugLogError(e);
				}
			}
		};

	/**
	 * Consume purchased item.
	 * @param sku the is of the item.
	 */
	public void consume(final String sku) throws JSONException {
		debugLogInfo("consume " + sku);
		if (mHelper == null) {
			try {
				final JSONArray res = new JSONArray();
				res.put(CallbackSpec.CONSUME.LABEL);
				res.put("initBilling has not called successfully.");

				callbackUnity(CallbackSpec.ERROR, res);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		// check block.
		if (!checkBlocking(CallbackSpec.CONSUME)) {
			return;
		}

		final Purchase purchase = mPurchases.get(sku);
		if (purchase == null) {
			try {
				// return error report (8: item not owned)
				final IabResult result = new IabResult(
						8,
						"null purchase for " + sku);

				final JSONArray res = new JSONArray();
				res.put(result.toJSON());

				callbackUnity(CallbackSpec.CONSUME, res);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		});
	}

	/**
	 * Call this method on Unity, if Unity SDK is running as debug build.
	 */
	public void setRunningAsDebug() {
		mIsDebugBuild = true;
	}

	// Other methods

	/**
	 * Invoke callback to MonoBehaviour that started this Activity.
	 */
	private void callbackUnity(final CallbackSpec callbackSpec, final JSONArray param)
		throws JSONException {
		debugLogInfo("callbackUnity " + callbackSpec + ", " + param);
		final String body = param.toString(0);

		// split body string by 1024 chars.
		final List<String> packets = new ArrayList<String>();
		for (int i = 0; i < body.length(); i += 1024) {
			final int pos = body.length() - i > 1024 ? 1024 : body.length() - i;
			packets.add(body.substring(i, pos + i));
		}

		// send first message and the number of packets.
		final String firstMessage = callbackSpec.LABEL + ":" + packets.size();
		debugLogInfo("firstMessage " + firstMessage);
		debugLogInfo("body: " + body);

		UnityPlayer.UnitySendMessage(
				mGameObjectName,
				mMethodName,
				firstMessage);

		// send each packet by UnitySendMessage.
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				for (String packet : packets) {
					try {
						debugLogInfo("packet: " + packet);
						UnityPlayer.UnitySendMessage(
								mGameObjectName,
								mMethodName,
								packet);
						Thread.sleep(50);
					} catch (InterruptedException e) {
						debugLogError(e);
					}
				}
			}
		});
		thread.start();

		// release operation lock.
		mBlockStartAt = 0;
	}

	/**
	 * Returns the result of the operation can be submit.
	 */
	private boolean checkBlocking(final CallbackSpec callbackSpec) throws JSONException {
		final long elapsed = TimeUtil.now() - mBlockStartAt;
		if (elapsed < BLOCK_MSEC) {
			debugLogInfo("blocked. elapsed " + elapsed + " / " + BLOCK_MSEC + " msec");
			// return "blocked"
			final JSONArray res = new JSONArray();
			res.put(callbackSpec.LABEL);
			res.put("blocked. duplicated request.");
			final long blockStartAt = mBlockStartAt;
			callbackUnity(CallbackSpec.ERROR, res);
			// keep the lock of the unanswered request.
			mBlockStartAt = blockStartAt;
			return false;
		}

		// start lock.
		mBlockStartAt = TimeUtil.now();
		return true;
	}

	private void debugLogInfo(final String msg) {
		if (mIsDebugBuild) {
			LogUtil.i(this, msg);
		}
	}

	@SuppressWarnings("unused")
	private void debugLogWarn(final Exception e) {
		if (mIsDebugBuild) {
			LogUtil.w(this, e);
		}
	}

	private void debugLogWarn(final String msg) {
		if (mIsDebugBuild) {
			LogUtil.w(this, msg);
		}
	}

	private void debugLogError(final Exception e) {
		if (mIsDebugBuild) {
			LogUtil.e(e);
		}
	}

	// Internal class and interface methods
	/**
	 * The flag for type of QueryInventory operation.
	 */
	private static enum QueryInventorySpec {
		INVENTORY,
		SKU_DETAILS
	}

	/**
	 * The flag for type of Purchase operation.
	 */
	private static enum PurchaseSpec {
		IN_APP,
		SUBSCRIPTION
	}

	/**
	 * A generator of <code>Policy</code> instance.
	 * @param policyName a simple class name of Policy
	 */
	private Policy policyByName(final String policyName) {
		if (StrictPolicy.class.getSimpleName().equals(policyName)) {
			return new StrictPolicy();
		} else if (ServerManagedPolicy.class.getSimpleName().equals(policyName)) {
			return new ServerManagedPolicy(this,
					new AESObfuscator(
							SALT,
							getApplication().getPackageName(),
							"android_id"));
		} else {
			return null;
		}
	}

	/**
	 * the connection with AppMarket Service.
	 */
	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			AppMarketActivity.this.debugLogInfo("onServiceDisconnected " + name);
			mService = null;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			AppMarketActivity.this.debugLogInfo("onServiceConnected " + name);
			mService = IRakutenLicensingService.Stub.asInterface(service);
		}
	};

}
