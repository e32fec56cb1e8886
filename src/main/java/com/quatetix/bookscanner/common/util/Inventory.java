/*
 * Keeps two lookups keyed by SKU, one of Purchase records and one of SkuDetails, filled through
 * the package-private add methods and read back by SKU or, for purchases, filtered by type.
 */
package com.quatetix.bookscanner.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> purchases;
	Map<String, SkuDetails> skuDetails;

	Inventory() {
		purchases = new HashMap<>();
		skuDetails = new HashMap<>();
	}

	public void removeSkuDetails(String sku) {
		if(skuDetails.containsKey(sku)) skuDetails.remove(sku);
	}

	/**
	 * Scans every stored purchase; the list order follows HashMap iteration, not insertion.
	 */
	List<String> getSkusOfType(String type) {
		List<String> result = new ArrayList<>();
		for(Purchase d : purchases.values())
			if(d.getType().equals(type))
				result.add(d.getSku());
		return result;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	void addSkuDetails(SkuDetails d) {
		skuDetails.put(d.getSku(), d);
	}
}
