/*
 * Wraps Google Play's in-app billing service, API 3, for in-app products. startSetup binds the
 * service and checks support; after that, queryInventoryAsync, launchPurchaseFlow with
 * handleActivityResult, and consumeAsync use it. Setup sets mSetupDone only once billing is
 * confirmed, and the calls that reach the service check that flag first, answering
 * IABHELPER_NOT_SET_UP otherwise. Each purchase is checked against the Base64 RSA public key
 * before it enters an inventory or is reported as a success. Results go to listener interfaces;
 * the async calls use the service on a new thread and post back through a Handler made on the
 * caller's thread.
 */
package com.yx.gg;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.yx.extend.YxBase64;
import com.yx.extend.YxTool;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing over Google Play's billing service, API 3. Purchases are trusted only when their
 * signature checks with the app's public key.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";

	public static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Codes that come from the billing service; the negative IABHELPER_ codes below belong to this
	 * class and mark failures it detects itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_NOT_SET_UP = -1008;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String VENDING_PACKAGE = "com.android.vending";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Volatile because the service connection callback sets these on the main thread while the
	 * async calls' worker threads read them.
	 */
	private volatile boolean mSetupDone = false;
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Stays at -1, with a null listener, until launchPurchaseFlow sets both; handleActivityResult
	 * matches results against them.
	 */
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so bindService here and unbindService in dispose go
		// through the same context whatever the caller passed.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds to the billing service; the listener learns whether in-app billing is there. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(VENDING_PACKAGE);
		// Asks the package manager whether the Play store package offers the billing service
		// before binding, so a device without it fails at once with BILLING_UNAVAILABLE.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				// The listener is told only from here, once the connection arrives and
				// isBillingSupported answers; if the bind never connects, it is not called.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
							ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response,
								"Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				// Set only after isBillingSupported answers 0; any other answer leaves the helper
				// unusable until startSetup runs again.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		logDebug("Disposing.");
		// Clearing the flag first makes calls made after dispose fail with IABHELPER_NOT_SET_UP.
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// With the listener gone, a late handleActivityResult returns false.
		mPurchaseListener = null;
	}

	/** Reads the owned purchases on a thread of its own; the listener runs on the caller's thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// new Handler() ties to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The listener gets the inventory even on failure, holding whatever pages were
				// read before the error.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inventory);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads every page: each getPurchases call may return a continuation token, and the loop
	 * repeats until the token is empty or null.
	 */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		if (!mSetupDone) {
			return IABHELPER_NOT_SET_UP;
		}
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
					ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			// Pairs data and signature by index and stops at the end of the shorter list, so an
			// unpaired entry is ignored.
			for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// A purchase that fails verification is logged and left out; the query itself
				// still succeeds.
				if (verifyPurchase(purchaseData, signature)) {
					inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
				} else {
					YxTool.log(TAG, "Purchase signature verification failed, not added: " + purchaseData);
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts Google Play's buy screen for sku; its result comes back through
	 * handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the intent is sent, so handleActivityResult can match the result to
			// this flow; a later flow overwrites both.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/** False when the result is not the purchase flow's; else the purchase listener gets it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result from another request code, or one that arrives when no flow was started or
		// after dispose, is left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// getResponseCode treats a missing RESPONSE_CODE as OK, so then only resultCode and the
		// purchase data decide the outcome.
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// RESULT_OK with an OK code is a purchase to check; RESULT_OK with another code is a
		// service error; RESULT_CANCELED means the user backed out; any other result code is
		// unknown.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				// Parsed before verification so that the failure message can name the sku.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"Failed to parse purchase data."), null);
				return true;
			}
			// On a failed check the parsed purchase still reaches the listener, along with
			// IABHELPER_VERIFICATION_FAILED, so callers must test the result and not just whether
			// the purchase is non-null.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes the purchase on a thread of its own; the listener runs on the caller's thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Same Looper rule as queryInventoryAsync.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				if (!mSetupDone) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
				} else if (TextUtils.isEmpty(purchase.getToken())) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
							+ purchase.getSku());
				} else {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
								purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** Whether signature is the SHA1withRSA signature of signedData by the app's key. */
	boolean verifyPurchase(String signedData, String signature) {
		// An empty input, including an empty stored key, counts as unverified.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)
				|| TextUtils.isEmpty(mSignatureBase64)) {
			return false;
		}
		try {
			// The key is decoded from Base64 into an X.509 RSA public key on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(YxBase64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform's default charset, so the check runs against those bytes
			// of the JSON text.
			sig.update(signedData.getBytes());
			return sig.verify(YxBase64.decode(signature));
		} catch (Exception e) {
			YxTool.log(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	/** The bundle's response code; a missing one means OK. */
	private int getResponseCode(Bundle bundle) {
		// A null bundle or a missing key both give 0, so absence alone never fails. Integer and
		// Long values are accepted, with Long narrowed to int, and any other type gives
		// IABHELPER_BAD_RESPONSE.
		Object o = bundle == null ? null : bundle.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			// Goes through YxTool.log, which also writes to the log file while YxCons.isOnDebug is
			// set.
			YxTool.log(TAG, msg);
		}
	}
}
