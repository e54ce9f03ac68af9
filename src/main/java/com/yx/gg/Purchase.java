/*
 * Holds one purchase parsed from Google Play's purchase JSON, together with its signature;
 * IabHelper builds it from owned items and from buy results.
 */
package com.yx.gg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON that Google Play signs.
 */
public class Purchase {

	private final String mItemType;
	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	/**
	 * The opt getters turn missing fields into empty strings or zero; only text that is not a JSON
	 * object throws.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		// The raw text is kept because the signature covers these exact characters.
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		// The token and signature are left out of this text.
		return "Purchase(type:" + mItemType + ", order:" + mOrderId + ", package:" + mPackageName
				+ ", sku:" + mSku + ", time:" + mPurchaseTime + ", state:" + mPurchaseState
				+ ", payload:" + mDeveloperPayload + ")";
	}
}
