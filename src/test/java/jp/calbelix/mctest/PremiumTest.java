/*
 * Tests the subscription flow, from the premium flag set at launch, through the purchase screen,
 * to the views that reload when the flag changes. buy runs PurchaseActivity for "monthly" up to
 * its store request and hands it a chosen store result. bought builds a result intent that carries
 * the BOUGHT JSON with a given developer payload. The tests rely on McBillingManager's premium
 * flag carrying over from one step to the next, so each step sets or checks it before the next one
 * uses it.
 */
package jp.calbelix.mctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.google.android.iabsample.util.Purchase;
import com.google.android.iabsample.util.StoreActivity;

import java.io.File;

import jp.calbelix.billing.McBillingManager;
import jp.calbelix.billing.PurchaseActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PremiumTest extends AppTestBase {

    /**
     * The purchase JSON template has purchaseState 0, which Purchase reads as purchased, and %s
     * fills developerPayload. For example, format(BOUGHT, "") gives an empty payload. The same
     * formatted string is compared byte for byte with the posted receipt.
     */
    private static final String BOUGHT = "{\"productId\":\"mctest.monthly\",\"purchaseState\":0,\"developerPayload\":\"%s\"}";

    /** PurchaseActivity for "monthly", given the store's answer: it ends with the purchase result code. */
    private static void buy(int resultCode, Intent data) {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra(PurchaseActivity.EXTRAKEY_SUBSCRIPTION, "monthly")).setup().get();
        // The store request is captured rather than run, so StoreActivity never answers CANCELED
        // on its own and the result passed in is the only one delivered.
        ShadowActivity.IntentForResult store = shadowOf(purchase).getNextStartedActivityForResult();
        assertEquals(StoreActivity.class.getName(), store.intent.getComponent().getClassName());
        // The captured request code is sent back, and IabHelper.handleActivityResult ignores any
        // code that differs from the pending mRequestCode.
        shadowOf(purchase).receiveResult(store.intent, resultCode, data);
        // Whatever the store answers, success or cancel, PurchaseActivity must finish with
        // PURCHASE_RESULT_CODE.
        assertTrue(purchase.isFinishing());
        assertEquals(PurchaseActivity.PURCHASE_RESULT_CODE, shadowOf(purchase).getResultCode());
    }

    private static Intent bought(String payload) {
        // IabHelper reads this extra key, and with RESULT_OK it builds a Purchase of type "subs"
        // from the JSON.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", String.format(BOUGHT, payload));
    }

    @Test
    public void launchQueriesUnpaidThenAPurchaseMakesPremiumAndPostsTheReceipt() throws Exception {
        // The flag is forced true so the next assertion shows that launch cleared it, because the
        // inventory query returns no purchase.
        setStatic(McBillingManager.class, "mIsPremium", true);
        launch();
        assertFalse(McBillingManager.getInstance().isPremium());

        // With no data, handleActivityResult reports "User canceled." and the flag must stay
        // false.
        buy(Activity.RESULT_CANCELED, null);
        assertFalse(McBillingManager.getInstance().isPremium());

        buy(Activity.RESULT_OK, bought("mc developer payload"));
        assertTrue(McBillingManager.getInstance().isPremium());
        File receipt = new File(content, "receipt");
        // The receipt is written asynchronously, so the test waits for a non-empty file before
        // comparing.
        idleUntil(() -> receipt.isFile() && receipt.length() > 0);
        assertEquals(String.format(BOUGHT, "mc developer payload"), FileUtils.readFileToString(receipt, "UTF-8"));
    }

    @Test
    public void aWrongPayloadIsRefusedAndVerifyReadsThePurchaseState() throws Exception {
        ApiManager.getInstance().setAppJson(FileUtils.readFileToString(new File(content, "app.json"), "UTF-8"));
        // The store answers OK, but this payload differs from the accepted one, so premium must
        // stay off.
        buy(Activity.RESULT_OK, bought("forged"));
        assertFalse(McBillingManager.getInstance().isPremium());

        // verify accepts the empty payload in the second case and rejects purchaseState 1, which
        // shows that it decides on the purchase state and not on the payload.
        assertFalse(McBillingManager.verify(null));
        assertTrue(McBillingManager.verify(new Purchase("subs", String.format(BOUGHT, ""), null)));
        assertFalse(McBillingManager.verify(new Purchase("subs", "{\"purchaseState\":1}", null)));
    }

    @Test
    public void aPremiumChangeOnResumeReloadsTheMainView() throws Exception {
        launch();
        ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class).setup();
        // The flag changes while the tab screen is running, and only the pause and resume that
        // follow make it notice the change.
        McBillingManager.getInstance().setPremium(true);
        tab.pause().resume();
        // The shown tab (book1: one index) is a WebViewFragment.
        WebView web = (WebView) tab.get().findViewById(R.id.webView1);
        // A cleared WebView cache is how the reload is observed.
        assertTrue(shadowOf(web).wasClearCacheCalled());

        // The page screen reloads the page it shows, not the first one.
        McBillingManager.getInstance().setPremium(false);
        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class,
                new Intent().putExtra("book_id", "book1").putExtra("entry_id", "entry2")).setup();
        McBillingManager.getInstance().setPremium(true);
        page.pause().resume();
        for (int i = 0; i < 2; i++) {
            // The tag is the one FragmentPagerAdapter gives each position. Position 0 is entry1
            // and must not be cleared, and position 1 is entry2, the shown page, and must be
            // cleared.
            Fragment f = page.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            assertEquals(i == 1, shadowOf((WebView) f.getView().findViewById(R.id.webView1)).wasClearCacheCalled());
        }
    }
}
