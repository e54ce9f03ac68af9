/*
 * Abstract activity that runs Google Play in-app billing through IabHelper, with the public key,
 * item ids, project name and verification URL supplied by subclasses. onCreate starts helper setup
 * asynchronously; once it succeeds, the inventory is queried and owned purchases of the listed
 * items are verified. Purchases also arrive from GGPay's purchase flow or from game data passed to
 * PaySuccess. All of them go through verifyDeveloperPayload, which posts the signature and signed
 * data to the server. A ret_val of "0" causes consumption, and the outcome is sent to the game
 * with YxTool.sendMsgToGame. onDestroy disposes the helper and nulls mHelper, and every callback
 * returns early once it is null.
 */
package com.yx.gg;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.unity3d.plugin.downloader.UnityDownloaderService;
import com.yx.extend.Utils.SdkHttpListener;
import com.yx.extend.YxBase64;
import com.yx.extend.YxBase64Exception;
import com.yx.extend.YxBaseAct;
import com.yx.extend.YxCons;
import com.yx.extend.YxTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GGBaseAct extends YxBaseAct {

	private static final String TAG = "GGBaseAct";
	/**
	 * Request code that GGPay passes to launchPurchaseFlow.
	 */
	static final int RC_REQUEST = 10001;

	public abstract String GetPublicKey();

	public abstract String[] GetPayItemId();
	
	public abstract String GetProjName();

	public abstract String GetPayUrl();

	/**
	 * Null before onCreate and after onDestroy; the async callbacks test it to stop work after
	 * disposal.
	 */
	IabHelper mHelper;
	
	public boolean isBill;
	
	@Override
	public boolean isGoogleMarket(){
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		YxTool.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		YxCons.STR_PROJ_NAME = GetProjName();
		initPay();
		// The same key from GetPublicKey is also given to the downloader service.
		UnityDownloaderService.BASE64_PUBLIC_KEY = GetPublicKey();
	}

	private void initPay() {
		String base64EncodedPublicKey = GetPublicKey();
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
		}
		if (getPackageName().startsWith("com.example")) {
		}

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		YxTool.log(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		YxTool.log(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				YxTool.log(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					YxTool.log(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				YxTool.log(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			YxTool.log(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				YxTool.log(TAG, "Failed to query inventory: " + result);
				return;
			}

			YxTool.log(TAG, "Query inventory was successful.");

			// Only purchases for ids returned by GetPayItemId are examined; a null array skips all
			// of them.
			String[] itemIds = GetPayItemId();
			if (itemIds == null) {
				return;
			}

			for (String itemId : itemIds) {

				List<Purchase> purchaseList = inventory.getPurchase(itemId);
				if (purchaseList != null) {
					YxTool.log(TAG, "Query inventory purchaseList: " + purchaseList.size());
					for (final Purchase purchaseFinal : purchaseList) {
						YxTool.log(TAG, "Query inventory purchase: " + purchaseFinal.toString());
						GGBaseAct.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// verifyDeveloperPayload returns true for any non-null purchase
								// once its request is posted, so this test does not wait for the
								// server's answer.
								if (purchaseFinal != null && verifyDeveloperPayload(purchaseFinal)) {
									YxTool.log(TAG, "Query inventory purchase: has verifyDeveloperPayload");
									mHelper.consumeAsync(purchaseFinal, mConsumeFinishedListener);
								}
							}
						});
					}
				}
			}

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			YxTool.log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}

			if (result.isFailure()) {
				YxTool.log(TAG, "Error purchasing: " + result);
				return;
			}

			// Copied into a final local so the anonymous Runnable can capture it.
			final Purchase purchaseFinal = purchase;

			GGBaseAct.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The return value is ignored; consumption and the game message happen in the
					// server response callback.
					verifyDeveloperPayload(purchaseFinal);
				}
			});
		}
	};

	/**
	 * Posts the purchase to the URL from GetPayUrl and returns false only for a null purchase.
	 * Success or failure is reported later, asynchronously, from the response handler.
	 */
	boolean verifyDeveloperPayload(Purchase p) {

		if (p == null) {
			return false;
		}

		YxTool.log(TAG, "verifyDeveloperPayload: " + p.toString());

		// Overwrites the shared static base URL on every call.
		YxCons.baseUrl = GetPayUrl();
		YxTool.log("pay baseUrl", YxCons.baseUrl);

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("msg", "pay");
			jsonObject.put("cmd", "4");
			jsonObject.put("signature", p.getSignature());
			// The original purchase JSON is base64-encoded; the signature is sent unchanged.
			jsonObject.put("signed_data", YxBase64.encode(p.getOriginalJson().getBytes()));
			jsonObject.put("gz_encode", "1");
			YxTool.log("params", jsonObject.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The server validates the purchase; on success it is consumed
		YxTool.doPost(this.getApplicationContext(), new SdkHttpListener() {

			@Override
			public void onResponse(String response) {
				YxTool.log("purchaseStateChanged", response);
				boolean result = false;
				// A null or empty response stays a failure.
				if (response != null && !"".equals(response)) {
					try {
						JSONObject jsonObject2 = new JSONObject(response);
						// Only a ret_val of exactly "0" counts as success; a missing key throws
						// and is treated as failure.
						if ("0".equals(jsonObject2.getString("ret_val"))) {
							result = true;
						} else {
							result = false;
						}
					} catch (JSONException e) {
						result = false;
					}
				}
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("method", "pay");
					// On failure the game receives the signature and base64 signed data, the same
					// encoding that PaySuccess decodes from its "sd" and "st" keys.
					if (!result) {
						jsonObject.put("pay_success", "false");
						jsonObject.put("signature", p.getSignature());
						jsonObject.put("signed_data", YxBase64.encode(p.getOriginalJson().getBytes()));

					} else {
						// The purchase is consumed only after the server confirms it.
						mHelper.consumeAsync(p, mConsumeFinishedListener);
						jsonObject.put("pay_success", "true");
					}
					YxTool.sendMsgToGame(jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled() {

			}

		}, jsonObject, YxCons.baseUrl, "");
		return true;
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			YxTool.log(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}

			// A failed consume is only logged; the game is not told.
			if (!result.isSuccess()) {
				YxTool.log(TAG, "Error while consuming: " + result);
			}
			YxTool.log(TAG, "End consumption flow.");
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		YxTool.log(TAG, "Destroying helper.");
		// Nulling the helper makes pending callbacks return early.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		YxTool.log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// After onDestroy the result is not passed on to the superclass either.
		if (mHelper == null){
			return;
		}
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			YxTool.log(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * param[0] must be a JSON object with "sd" (base64 purchase JSON) and "st" (signature); other
	 * elements are ignored. Empty fields, bad base64 or malformed JSON end the call without any
	 * message to the game. The rebuilt purchase has type "inapp" and goes through the same server
	 * verification.
	 */
	public void PaySuccess(String[] param) {
		if (param == null || param.length == 0) {
			return;
		}
		YxTool.log(TAG, "length:" + param.length + ", param[0]: " + param[0]);
		try {
			JSONObject jsonObject = new JSONObject(param[0]);

			String purchaseData = jsonObject.getString("sd");
			String signature = jsonObject.getString("st");
			if (!TextUtils.isEmpty(purchaseData) && !TextUtils.isEmpty(signature)) {
				try {
					purchaseData = new String(YxBase64.decode(purchaseData));
				} catch (YxBase64Exception e) {
					return;
				}
				Purchase p = new Purchase("inapp", purchaseData, signature);
				YxTool.log(TAG, "Purchase:" + p);
				final Purchase purchaseFinal = p;
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						verifyDeveloperPayload(purchaseFinal);
					}
				});
			}
		} catch (JSONException e) {
		}

	}

	/**
	 * mHelper must be non-null, so this cannot be called after onDestroy. userId is passed as the
	 * flow's extra data string, and the result reaches mPurchaseFinishedListener through
	 * onActivityResult.
	 */
	public void GGPay(String prodId, String userId) {
		mHelper.launchPurchaseFlow(this, prodId, RC_REQUEST, mPurchaseFinishedListener, userId);
	}

}
