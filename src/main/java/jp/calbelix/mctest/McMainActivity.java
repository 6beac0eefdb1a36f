package jp.calbelix.mctest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import bolts.Continuation;
import bolts.Task;

import com.google.android.iabsample.util.IabHelper;
import com.google.android.iabsample.util.IabResult;
import com.google.android.iabsample.util.Inventory;
import com.google.android.iabsample.util.Purchase;

import java.util.Arrays;
import java.util.List;

import jp.calbelix.api.Action;
import jp.calbelix.api.App;
import jp.calbelix.api.Book;
import jp.calbelix.api.Index;
import jp.calbelix.api.Item;
import jp.calbelix.api.Premium;
import jp.calbelix.billing.McBillingManager;
import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.DeviceUtil;
import jp.calbelix.mctest.util.NetUtil;

/**
 * Main screen base. Builds module navigation and action-bar actions from the app JSON. It also
 * replays pending push actions, runs in-app billing when premium is configured, and restarts from
 * the splash screen when the app JSON's ETag changes.
 */
public abstract class McMainActivity 
extends McBaseActivity
{
	/**
	 * Action item ids are the action index plus this offset, which keeps them clear of the base
	 * class debug ids 10–20. For example, id 102 maps to mActions[2].
	 */
	private static final int MENU_ID_MODULE_OFFSET = 100;

	// For IAB
	private IabHelper mIabHelper;
	private boolean resumeInApp;
	private boolean mFirstLaunch;
	private Item[] mModules;
	private Action[] mActions;
	private Premium mPremium;


	// (arbitrary) request code for the purchase flow
	static final int REQUEST_CODE = 10001;

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {

		DebugUtil.trace();	

		// Enable progress bar in titlebar
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		mModules = ApiManager.getInstance().getAppJson().getModule().getItems();
		mActions = ApiManager.getInstance().getAppJson().getActions();

		mPremium = ApiManager.getInstance().getAppJson().getFeatures().getPremium();
		// The billing helper exists only when premium is configured. onDestroy tears it down under
		// the same condition.
		if (mPremium != null) initInAppBilling();

		// Makes the first onResume after creation skip the ETag check.
		mFirstLaunch = true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass has set up its views, which a page action selects from.
		handlePushAction();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The order matters. The first resume after creation skips the check. A resume right after
		// a result not handled by billing skips it once. Otherwise the ETag is checked, but only
		// when the network is available.
		if (mFirstLaunch) {
			mFirstLaunch = false;
		}
		else if (resumeInApp) {
			resumeInApp = false;
			return;
		}
		else if ( NetUtil.isNetworkAvailable(this) ) {
			checkEtagThenRebootIfNecessary();
		}
	}

	@Override
	protected void onDestroy() {

		if (mPremium != null) finishInAppBilling();

		super.onDestroy();
	}	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugUtil.trace();

		// Stored so that later getIntent calls return this intent. handlePushAction itself reads
		// preferences, not the intent.
		setIntent(intent);

		//handle push action
		if ( getIntent() == null ) {
			DebugUtil.log("intent = null");
		}
		else {
			handlePushAction();			
		}
	}

	/**
	 * Fetches the server ETag of the app JSON for this device type. If it differs from the one
	 * ApiManager holds, the app restarts from SplashActivity and this activity is finished.
	 */
	private void checkEtagThenRebootIfNecessary() {
		// Send a Request to check etag
		String urlString = MCConfigAccess.app_json_url() +
				"?device=" + DeviceUtil.getDeviceTypeForRequest(this);

		HttpTask task = new HttpTask();
		task.getEtagTask(urlString).continueWith(
				new Continuation<String, Task<Void>>() {
					@Override
					public Task<Void> then(Task<String> task) throws Exception {
						final String newEtag = task.getResult();
						final String currentEtag = ApiManager.getInstance().getEtag();
						DebugUtil.log("Compare newEtag, currentEtag = " + newEtag + ", " +currentEtag);
						// currentEtag must not be null. A null newEtag counts as changed and
						// triggers the restart.
						if (!currentEtag.equals(newEtag)) {

							//Restart from initial Activity.
							Intent intent = new Intent(McMainActivity.this, SplashActivity.class);
							startActivity(intent);
							finish();

						}
						return null;
					}
				});
	}


	// push action を取り出してAppの動作に反映させる
	private void handlePushAction() {
		// push_action を取り出す
		String action = PreferenceManager.getDefaultSharedPreferences(this).getString("push_action", "");
		String uid = PreferenceManager.getDefaultSharedPreferences(this).getString("push_uid", "");
		String prevUid = PreferenceManager.getDefaultSharedPreferences(this).getString("previous_push_uid", "");

		DebugUtil.log("action, uid, prevUid = " + action + ", " +uid + ", " + prevUid);

		// A push action runs only when it is non-empty and its uid differs from the last handled
		// uid. A repeat from onPostCreate or onNewIntent does not run the same push twice.
		if (!(action.equals("")) && !uid.equals(prevUid)) {
			// Select proper view
			McSchemeMatcher matcher = new McSchemeMatcher();
			matcher.handle(this, action);

			// remember the handled uid so the action is not run again
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();			
			// Stored only after the action has been handled. apply() writes asynchronously.
			editor.putString("previous_push_uid", uid);	    
			editor.apply();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		if (mActions != null) {
			for ( int i = 0; i < mActions.length ; i++ ) {
				MenuItem item = menu.add(Menu.NONE, i + MENU_ID_MODULE_OFFSET, Menu.NONE, mActions[i].getTitle());
				item.setIcon( R.drawable.premium);

				// show as actionbar icon if priority high.
				if (mActions[i].getPriority().equals("high")) {
					MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				}
				else {
					MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
				}
			}

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {


		boolean  ret = true;
		// Ids at or above the offset are action items, mapped back to their index in mActions.
		if (item.getItemId() >= MENU_ID_MODULE_OFFSET) {
			// Action items are handled by their in-app url.
			McSchemeMatcher matcher = new McSchemeMatcher();
			matcher.handle(this, mActions[item.getItemId() - MENU_ID_MODULE_OFFSET].getInAppUrl());
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	public abstract void selectItem(int position);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugUtil.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
			// Makes the next onResume skip the ETag check once.
			resumeInApp = true;
		}
		else {
			DebugUtil.log("onActivityResult handled by IABUtil.");
			// A result handled by the billing helper finishes this activity.
			finish();
		}
	}

	int getModuleSize() {
		return mModules.length;
	}

	String getModuleTitleAt(int position) {
		return mModules[position].getTitle();
	}

	Drawable getModuleIconAt(int position) {
		String url = mModules[position].getIcon().getUrl();
		// Takes the file name between the last '/' and the last '.' of the icon URL. For example,
		// ".../icons/home.png" gives "home". The URL must contain a '.' after the last '/', or
		// substring throws.
		String resouceName = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
		int imageResource = getResources().getIdentifier(resouceName, "drawable", getPackageName()); 
		Drawable d;
		try {
			// getIdentifier returns 0 when no drawable has that name, and getDrawable(0) throws
			// NotFoundException, so the default icon is used.
			d= getResources().getDrawable(imageResource);
		}
		catch (Resources.NotFoundException e) {
			d = getResources().getDrawable(R.drawable.ic_drawer_default);
		}

		return d;
	}

	boolean isModuleSectionHeaderAt(int position) {
		return (mModules[position].getSectionHeader() != null);
	}

	Fragment getFragmentAt(int position) {
               
        // This fallback "no page" fragment is returned whenever the in-app URL matches none of the
        // types below or the book is missing or has no index.
        Fragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", getResources().getString(R.string.file_nopage_html));
        fragment.setArguments(args);
        
        String module_inAppUrl = mModules[position].getInAppUrl();
        McSchemeMatcher schemeMatcher = new McSchemeMatcher();
                
        // Element [0] is the target type and [1] is its id.
        String[] inapp_url_by_app = schemeMatcher.match(module_inAppUrl);
        if (inapp_url_by_app[0].equals("index")) {
            Book book = ApiManager.getInstance().getBookJson(inapp_url_by_app[1]);
			if (book != null) {

				Index[] indexes = book.getIndexes();
				// 単一index なら WebViewFragment
				if (indexes.length == 1) {
					String url = indexes[0].getHtml().getUrl();
                    fragment = new WebViewFragment();
                    args = new Bundle();
                    args.putString("url", url);
                    fragment.setArguments(args);
				}
				else if (indexes.length > 1) {
					// 複数indexなら、PageableFragment
					String[] urls = new String[indexes.length];
					for (int i = 0; i< urls.length ; i++) {
						urls[i] = indexes[i].getHtml().getUrl();
					}
                    fragment = new PageableFragment();
                    args = new Bundle();
                    args.putStringArray("urls", urls);
                    fragment.setArguments(args);
				}
			}
		}
		else if (inapp_url_by_app[0].equals("bookshelf")) { 
          String url = mModules[position].getJson().getUrl();
          fragment = new BookshelfFragment();
          args = new Bundle();
          args.putString("url", url);
          fragment.setArguments(args);				
		}
		else if (inapp_url_by_app[0].equals("page")) {
			String url = mModules[position].getHtml().getUrl();
			fragment = new WebViewFragment();
			args = new Bundle();
			args.putString("url", url);
			fragment.setArguments(args);
		}
		else if (inapp_url_by_app[0].equals("clipping")) {
			fragment = new ClippingFragment();
		}

		return fragment;
	}

	protected String getModuleUrlAt(int position) {

		String url;
		try {
			// Any exception here, such as a module without html, falls back to the first index of
			// the referenced book, and then to the bundled "no page" file.
			url = mModules[position].getHtml().getUrl();
		}
		catch (Exception e) {
			McSchemeMatcher schemeMatcher = new McSchemeMatcher();
			String[] inapp_url_by_app = schemeMatcher.match(mModules[position].getInAppUrl());
			Book book = ApiManager.getInstance().getBookJson(inapp_url_by_app[1]);
			if (book != null && book.getIndexes().length > 0) {
				url = book.getIndexes()[0].getHtml().getUrl();
			}
			else {
				// Fall back
				url = getResources().getString(R.string.file_nopage_html);
			}
		}

		return url;
	}

	boolean supportsPremium() {
		App appJson = ApiManager.getInstance().getAppJson();
		boolean ret = false;

		if (appJson.getFeatures().getPremium() != null) {
			McSchemeMatcher schemeMatcher = new McSchemeMatcher();
			String[] inapp_url_by_app = schemeMatcher.match(appJson.getInAppUrl());
			// Premium counts as supported only when premium is configured and the app's in-app id
			// differs from this fixed value.
			if (!inapp_url_by_app[1].equals("3ee5d44f497376cb173a656422a832b3")) {
				ret = true;
			}
		}
		return ret;
	}

	  private void initInAppBilling() {
        String base64EncodedPublicKey = MCConfigAccess.base64_encoded_public_key();

        // Create the helper, passing it our context and the public key to verify signatures with
        DebugUtil.log("Creating IAB helper.");
        mIabHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mIabHelper.enableDebugLogging(MCConfigAccess.build_mode().equals("debug"));

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        DebugUtil.log("Starting setup.");
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                DebugUtil.log("Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mIabHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                DebugUtil.log("Setup successful. Querying inventory.");
                // true also queries product details. null means no extra SKUs.
                mIabHelper.queryInventoryAsync(true, null, mGotInventoryListener);
            }
        });
    }
   private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			
	        DebugUtil.log("Query inventory finished.");

	        // Have we been disposed of in the meantime? If so, quit.
	        if (mIabHelper == null) return;

	        // Is it a failure?
	        if (result.isFailure()) {
	            complain("Failed to query inventory: " + result);
	            return;
	        }
	        
	        DebugUtil.log("Query inventory was successful.");
	        // Premium is true if any purchasable item has a verified purchase. A receipt is sent
	        // for each verified purchase. The result overwrites any earlier premium state,
	        // including the debug toggle.
	        boolean isPremium = false;
	        
	        List<String> mPurchaseItems = McBillingManager.getInstance().getPurchaseableItems();
	        DebugUtil.log("purchaseable items = " + Arrays.toString(mPurchaseItems.toArray()));

			for (String item	 : mPurchaseItems) {
	        	Purchase purchasedItem = inventory.getPurchase(item);
	        	if (McBillingManager.verify(purchasedItem)) {
    	            DebugUtil.log("Enable premium");
    	            isPremium = true;
    	   			
        			ReceiptSender receipt = new ReceiptSender();
        			receipt.sendReceipt(purchasedItem.getOriginalJson());
        			DebugUtil.log(purchasedItem.getOriginalJson());
        		}
	        }
			
			McBillingManager.getInstance().setPremium(isPremium);
		}

    };
    /**
     * Disposes the helper and then nulls it, so the pending setup and inventory callbacks see null
     * and return.
     */
    private void finishInAppBilling() {
        DebugUtil.log("Destroying helper.");
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    private void complain(String message) {
        alert("Error: " + message);
    }

    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
}
