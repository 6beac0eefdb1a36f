/*
 * Tests how the app's web view handles URLs. McWebViewClient keeps same-server pages in the view
 * and hands mc links, PDFs, video-site links and other web pages to intents, falling back to the
 * store or a toast. loadUrl on the screen's webView1 appends premium and login flags as a fragment
 * and sends token headers. storeOnly from McSchemeMatcherTest switches the routing test to its
 * fallback half.
 */
package jp.calbelix.mctest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import jp.calbelix.billing.McBillingManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class McWebViewTest extends AppTestBase {

    /**
     * Removes and returns the next started intent, or null if none was started.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksInPagesStayOrLeave() throws Exception {
        Activity main = launch();
        WebView view = (WebView) main.findViewById(R.id.webView1);
        McWebViewClient client = new McWebViewClient(main);
        // false means the WebView loads the URL itself; true, below, means the client handled it
        // and started something instead.
        assertFalse(client.shouldOverrideUrlLoading(view, BASE + "pages/about.html"));
        assertNull(started());
        assertTrue(client.shouldOverrideUrlLoading(view, "mc:///index/book2"));
        assertEquals("book2", started().getStringExtra("book_id"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.com/doc.pdf"));
        Intent i = started();
        assertEquals("com.adobe.reader", i.getPackage());
        assertEquals("http://example.com/doc.pdf", i.getDataString());
        // The mobile host m.youtube.com is rewritten to www before being handed to the app's
        // package.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://m.youtube.com/watch?v=abc"));
        i = started();
        assertEquals("com.google.android.youtube", i.getPackage());
        assertEquals("https://www.youtube.com/watch?v=abc", i.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.com/page"));
        i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://example.com/page", i.getDataString());

        McSchemeMatcherTest.storeOnly();
        // With only the store installed, the video link opens the app's store page, while a plain
        // web page has no handler, starts nothing and shows a toast.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.youtube.com/watch?v=abc"));
        assertEquals("market://details?id=com.google.android.youtube", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.com/page"));
        assertNull(started());
        assertEquals("The page format is not supported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadUrlSendsTokensAndFlags() throws Exception {
        Activity main = launch();
        WebView view = (WebView) main.findViewById(R.id.webView1);
        String url = BASE + "pages/about.html";
        // Bit 0 of i sets premium and bit 1 sets a non-empty auth_token; for example, i = 3
        // expects "#premium=1&login=1", so the flags array must stay in this order.
        String[] flags = {"", "#premium=1", "#login=1", "#premium=1&login=1"};
        for (int i = 0; i < 4; i++) {
            McBillingManager.getInstance().setPremium((i & 1) != 0);
            McPreferenceManager.put("auth_token", (i & 2) != 0 ? "tok" : "");
            view.loadUrl(url);
            assertEquals(url + flags[i], shadowOf(view).getLastLoadedUrl());
            Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
            // The app token header is always sent; the auth header is absent when the stored token
            // is empty.
            assertEquals("mctest-app-token", headers.get("X-Mc-Token"));
            assertEquals((i & 2) != 0 ? "tok" : null, headers.get("X-Mc-Auth-Token"));
        }
        // With auth_as_subscribed set, a logged-in user (token "tok" left from i = 3) gets the
        // premium flag even with premium off; it is cleared in finally so later tests do not see
        // it.
        System.setProperty("auth_as_subscribed", "true");
        try {
            McBillingManager.getInstance().setPremium(false);
            view.loadUrl(url);
            assertEquals(url + "#premium=1&login=1", shadowOf(view).getLastLoadedUrl());
        } finally {
            System.clearProperty("auth_as_subscribed");
        }
    }
}
