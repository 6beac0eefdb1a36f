package com.google.android.iabsample.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's Inventory (the real helper is not served here).
 * Written from this project's callers. The stand-in store owns nothing, so it stays empty.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** The purchase of the sku, null when none. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
