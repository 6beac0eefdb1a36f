package com.google.android.iabsample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.util.List;

/**
 * Stand-in for the in-app billing helper (the real helper and the store are not served here).
 * Written from this project's callers. It answers unpaid: setup succeeds, the inventory holds no
 * purchase, and the purchase flow opens StoreActivity, which ends with nothing bought. Only a
 * result carrying a purchase JSON (a test's own call) gives a purchase.
 */
public class IabHelper {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ERROR = 6;
    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private boolean mDebugLog = false;
    /** The request code of the purchase flow waiting for its result, -1 when none */
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup successful.");
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        logDebug("Inventory: no purchase.");
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching purchase flow for " + sku);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(act, StoreActivity.class), requestCode);
    }

    /**
     * @return false when the result is not for the pending purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mRequestCode = -1;

        String purchaseData = (data != null) ? data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) : null;
        if (resultCode == Activity.RESULT_OK && purchaseData != null) {
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_SUBS, purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                logDebug("Purchase successful.");
                listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Failed to parse purchase data."), null);
            }
        } else {
            logDebug("Purchase canceled.");
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void dispose() {
        logDebug("Disposing.");
        mPurchaseListener = null;
        mRequestCode = -1;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
