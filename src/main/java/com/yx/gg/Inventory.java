package com.yx.gg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases, by product id.
 */
public class Inventory {

	private final Map<String, List<Purchase>> mPurchaseMap = new HashMap<String, List<Purchase>>();

	/** That product's purchases, or null when none is owned. */
	public List<Purchase> getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		List<Purchase> purchases = mPurchaseMap.get(purchase.getSku());
		if (purchases == null) {
			purchases = new ArrayList<Purchase>();
			mPurchaseMap.put(purchase.getSku(), purchases);
		}
		purchases.add(purchase);
	}
}
