/*
 * Runs one subscription purchase through the in-app billing helper and then closes. onCreate picks
 * the product ID from the "monthly" or "yearly" intent extra and creates the IabHelper; once setup
 * succeeds, the subscription flow launches. The helper routes the outcome through onActivityResult
 * to mPurchaseFinishedListener, which checks the payload and product ID, sets the shared premium
 * flag and sends the receipt. onDestroy disposes and nulls mHelper, and the purchase and inventory
 * listeners and onActivityResult return early once it is null.
 */
package jp.calbelix.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.iabsample.util.IabHelper;
import com.google.android.iabsample.util.IabResult;
import com.google.android.iabsample.util.Inventory;
import com.google.android.iabsample.util.Purchase;

import java.util.List;

import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.ApiManager;
import jp.calbelix.mctest.ReceiptSender;
import jp.calbelix.mctest.util.DebugUtil;

/**
 * 決済情報管理を行うActivityクラス
 */
public class PurchaseActivity extends Activity {
	/** 決済完了結果コード */
	public static final int PURCHASE_RESULT_CODE = 12345;

	/** 購入アイテム指定子
	 *    ex) subscription = { "monthly", "yearly" }
	 */
	public static final String EXTRAKEY_SUBSCRIPTION = "subscription";

	/** onActivityResultで使用するリクエストコード */
	private static final int REQUEST_CODE = 10001;

	/**
	 * Attached to every purchase request; a returned purchase passes verifyDeveloperPayload only
	 * if its payload equals this value.
	 */
	private static final String TEST_DEVELOPER_PAYLOAD = "mc developer payload";

	/** 購入管理に使用するクラス */
	private IabHelper mHelper;

	/** 購入中アイテムグループのサブスクリプションアイテムID */
	private String mSku;
	/** 購入アイテムのペイロード（アイテム購入の正規性チェックで使用) */
	private String mDeveloperPayload;

	/** 購入状態を保持する */
	boolean mIsPremium = false;

	/**
	 * 在庫情報復元Listener
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Sets the shared premium flag true if any purchasable ID has a purchase that verify()
		// accepts, and false otherwise, including when the list is empty.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			DebugUtil.log( "Query inventory finished.");

			// 初期化が完了して Activity を終了しているかを確認する。
			if (mHelper == null)
				return;

			// 在庫情報の復元に成功したか判定する。
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			DebugUtil.log("Query inventory was successful.");
			boolean isPremium = false;

			// プレミアムステータスの更新
			// 複数のサブスクリプション対応
			List<String> items = McBillingManager.getInstance().getPurchaseableItems();
			for (String item : items) {
				Purchase purchase = inventory.getPurchase(item);
				if (McBillingManager.verify(purchase)) {
					isPremium = true;
				}
			}
			McBillingManager.getInstance().setPremium(isPremium);
		}
    };

	/**
	 * 決済開始Listener
	 */
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Checks the result first, then the payload, then that the product ID is in the
		// purchasable list, and only then grants premium.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			DebugUtil.log("Purchase finished: " + result + ", purchase: " + purchase);

			// 初期化が完了してActivityを終了しているかを確認する。
			if (mHelper == null)
				return;

			// 購入処理の実行に成功したか判断する。
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}
			// 購入アイテムのペイロードが妥当かを確認する。
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			DebugUtil.log("Purchase successful. " + purchase.getSku());

			// 購入アイテムが定義に沿っているかを確認する。
			List<String> items = McBillingManager.getInstance().getPurchaseableItems();
			for (String item : items) {
				// Exact string match: with the list [monthlyId, yearlyId] and a purchase of
				// yearlyId, only the second pass matches, so the alert, the flag and the receipt
				// each happen once.
				if (purchase.getSku().equals(item)) {
					DebugUtil.log("Purchase is premium upgrade. Congratulating user.");
					alert("Thank you for upgrading to premium!");

					// プレミアムステータスの更新
					McBillingManager.getInstance().setPremium(verifyDeveloperPayload(purchase));

					ReceiptSender receiptSender = new ReceiptSender();
					receiptSender.sendReceipt(purchase.getOriginalJson());
				}
			}
		}
	};

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		DebugUtil.trace();

		super.onCreate(savedInstanceState);

		// 購入アイテムサブスクリプションID選択
		String purcheaseKey = (getIntent().getExtras() != null) ? getIntent().getExtras().getString(EXTRAKEY_SUBSCRIPTION) : null;
		// With no extras, no key, or a key other than "monthly" or "yearly", mSku stays null, and
		// setup then completes without launching a purchase.
		if (purcheaseKey != null) {
			switch (purcheaseKey) {
			case "monthly":
				// 購入するアイテムの定義
				mSku = ApiManager.getInstance().getAppJson().getFeatures().getPremium().getInAppPurchaseItemProductIds().getMonthly();
				break;
			case "yearly":
				// 購入するアイテムの定義
				mSku = ApiManager.getInstance().getAppJson().getFeatures().getPremium().getInAppPurchaseItemProductIds().getYearly();
				break;
			default: // do nothing
			}
		}

		// Setup is asynchronous and the purchase starts from its callback, so mSku must be chosen
		// before this call.
		initInAppBilling();
	}

	@Override
	protected void onDestroy() {
		finishInAppBilling();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the helper handles the result, whether or not it recognises the request code, the
		// activity returns PURCHASE_RESULT_CODE with its original intent and finishes.
		DebugUtil.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null)
			return;

		// 課金処理結果を返すためにこのクラスを閉じる
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			DebugUtil.log("onActivityResult handled by IABUtil.");
		}

		// 結果コードのセット
		setResult(PURCHASE_RESULT_CODE, getIntent());
		// このクラスの終了
		finish();
	}

	/**
	 * 決済環境の初期化
	 */
	private void initInAppBilling() {
		String base64EncodedPublicKey = MCConfigAccess.base64_encoded_public_key();

		// イベント開始
		DebugUtil.log("Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Helper debug logging is on only when the configured build mode is exactly "debug".
		mHelper.enableDebugLogging(MCConfigAccess.build_mode().equals("debug"));

		DebugUtil.log("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// The purchase launches only if setup succeeded, the helper still exists, and onCreate
			// set mSku.
			public void onIabSetupFinished(IabResult result) {
				DebugUtil.log("Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// 状態確認後支払いを開始する
				if ((mHelper != null) && (mSku!=null)) {
					// ここで決済の開始をする
					requestPurchase(mSku);
				}
			}
		});

	}

	/**
	 * Destroying helper.
	 */
	private void finishInAppBilling() {
		DebugUtil.log( "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * アイテムの課金開始
	 *
	 * @param sku アイテムのサブスクリプションID
	 */
	private void requestPurchase(String sku) {
		// The payload is stored in mDeveloperPayload before launch, because verifyDeveloperPayload
		// later compares the returned purchase against this field.
		DebugUtil.log("Upgrade button clicked; launching purchase flow for upgrade.");
		// 購入のオプション情報(payload)を設定する
		mDeveloperPayload = TEST_DEVELOPER_PAYLOAD;

		// 開始処理
		mHelper.launchSubscriptionPurchaseFlow(this, sku, REQUEST_CODE, mPurchaseFinishedListener, mDeveloperPayload);
	}

	/**
	 * 購入アイテム情報のペイロードが妥当かを確認する
	 *
	 * @param p 購入アイテム情報
	 * @return true:妥当、false:不正
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		// True only for a non-null purchase whose payload equals the one stored by
		// requestPurchase.
		boolean ret = false;

		if (p != null) {
			String payload = p.getDeveloperPayload();

			// 購入時に設定したペイロードと比較する
			if (payload.equals(mDeveloperPayload)) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 課金アクション時にエラーが発生した時に呼び出される
	 *
	 * @param message エラーメッセージ
	 */
	private void complain(String message) {
		alert("Error: " + message);
	}

	/**
	 * アラートを表示する
	 *
	 * @param message アラートに出力する文字列
	 */
	private void alert(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		DebugUtil.log( message);
	}
}
