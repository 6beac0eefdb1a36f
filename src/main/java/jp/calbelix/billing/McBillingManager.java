/*
 * Process-wide billing state. A lazily created singleton copies the monthly and yearly product IDs
 * from the app JSON into a static list the first time it is accessed, and it also keeps a static
 * premium flag. PurchaseActivity reads the list to check inventory and purchases and writes the
 * flag; verify() judges a single purchase.
 */
package jp.calbelix.billing;

import com.google.android.iabsample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import jp.calbelix.api.InAppPurchaseItemProductIds;
import jp.calbelix.mctest.ApiManager;
import jp.calbelix.mctest.util.DebugUtil;

/**
 * 決済情報保持クラス
 */
public class McBillingManager {
	private static McBillingManager mSelf = null;
	/** 購入済み状態を保持する */
	private static boolean mIsPremium = false;
	/** 購入可能アイテムを保持する */
	private static final List<String> mPurchaseableItems = new ArrayList<>();

	private McBillingManager() {
	}

	public static McBillingManager getInstance() {
		if (mSelf == null) {
			mSelf = new McBillingManager();

			// 購入可能アイテムをapp.jsonから保持する
			try {
				// Any null link in this chain throws NullPointerException; it is caught below, and
				// the list stays empty, so no item counts as purchasable.
				InAppPurchaseItemProductIds inAppPurchaseItemProductIds = ApiManager.getInstance().getAppJson().getFeatures().getPremium().getInAppPurchaseItemProductIds();
				// Monthly is added before yearly: with both IDs set the list has two entries, and
				// with only yearly set it has one.
				if ((inAppPurchaseItemProductIds != null) && (inAppPurchaseItemProductIds.getMonthly() != null)) {
					mPurchaseableItems.add(inAppPurchaseItemProductIds.getMonthly());
				}
				if ((inAppPurchaseItemProductIds != null) && (inAppPurchaseItemProductIds.getYearly() != null)) {
					mPurchaseableItems.add(inAppPurchaseItemProductIds.getYearly());
				}
			} catch (NullPointerException e) {
				DebugUtil.log("Premiun feature is not supported.");
			}
		}

		return mSelf;
	}

	/**
	 * 購入済みレシート情報かどうか判断する
	 *
	 * @param p 購入情報
	 * @return true:購入済み、false:未購入
	 */
	public static boolean verify(Purchase p) {
		boolean ret = false;

		if (p != null) {
			// レシートの状態で購入の有効判断をする
			if (p.getPurchaseState() == 0) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 購入済み状態か判断する
	 *
	 * @return true: 購入済み、false: 未購入
	 */
	public boolean isPremium() {
		return mIsPremium;
	}

	/**
	 * 購入済み状態を設定する
	 * @param isPremium true: 購入済み、false: 未購入
	 */
	public void setPremium(boolean isPremium) {
		// The flag is static, so every caller shares one value, which lasts until it is set again
		// or the process ends.
		mIsPremium = isPremium;
	}

	/**
	 * 購入可能なアイテムリストを取得する
	 * @return 購入可能アイテムリスト
	 */
	public List<String> getPurchaseableItems() {
		return mPurchaseableItems;
	}
}
