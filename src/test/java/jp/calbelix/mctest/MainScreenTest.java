/*
 * Checks the main screen built from the app JSON. In the tab layout it checks the darkened action
 * bar colour, the fragment type and arguments of each tab, and the analytics hit. With a different
 * app JSON it checks the drawer layout, and it also covers options-menu actions, the debug menu,
 * the ETag recheck on resume that restarts from SplashActivity, and the offline alert after a long
 * pause. launch() returns the main activity, whose concrete class the tests cast to the expected
 * layout type. The helpers build menus and count log lines written through the Robolectric log
 * shadow.
 */
package jp.calbelix.mctest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import jp.calbelix.billing.McBillingManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTestBase {

    @Test
    public void tabsShowTheFragmentOfEachModuleType() throws Exception {
        TabActivity main = (TabActivity) launch();
        // Tab index 2 is the bookshelf module.
        assertEquals("Bookshelf", main.getSupportActionBar().getTabAt(2).getText());
        View bar = main.findViewById(R.id.action_bar_container);
        // mStackedBackground is a private field of the support action bar container and can only
        // be read by reflection; if that library renames it, this fails with NoSuchFieldException.
        Field stacked = bar.getClass().getDeclaredField("mStackedBackground");
        stacked.setAccessible(true);
        // #3366CC darkened
        assertEquals(0xFF2D5BB7, ((ColorDrawable) stacked.get(bar)).getColor());

        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        // Gives the expected fragment class for each tab position 0 to 4; the loop fails at the
        // first position that differs.
        Class<?>[] types = {WebViewFragment.class, PageableFragment.class, BookshelfFragment.class,
                WebViewFragment.class, ClippingFragment.class};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], tabs.getItem(i).getClass());
        }
        // A WebView tab gets its page as the "url" argument, and the bookshelf tab gets the
        // bookshelf.json URL.
        assertEquals(BASE + "pages/book1-index.html", tabs.getItem(0).getArguments().getString("url"));
        assertEquals(BASE + "bookshelf.json", tabs.getItem(2).getArguments().getString("url"));
        assertTrue(hit("cd=book1"));
    }

    @Test
    public void drawerListsModulesAndShowsThePickedOne() throws Exception {
        // Set before launch so that the drawer app JSON is the one loaded.
        System.setProperty("app_json_url", BASE + "app-drawer.json");
        DrawerActivity main = (DrawerActivity) launch();
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        // Six rows: row 0 is disabled and has no left compound drawable (index 0 of
        // getCompoundDrawables), while row 3 is enabled and has one.
        assertEquals(6, list.getCount());
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(3));
        assertNull(((TextView) list.getAdapter().getView(0, null, list)).getCompoundDrawables()[0]);
        assertNotNull(((TextView) list.getAdapter().getView(3, null, list)).getCompoundDrawables()[0]);
        assertEquals("Book 1", main.getSupportActionBar().getTitle().toString());

        // Clicks position 3 with id 3 and no view; the looper idle lets the fragment transaction
        // commit before the checks.
        list.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookshelfFragment);
        assertEquals("Bookshelf", main.getSupportActionBar().getTitle().toString());
        assertTrue(hit("cd=bookshelf"));
    }

    @Test
    public void actionsBecomeMenuItemsThatRunTheirInAppUrl() throws Exception {
        McMainActivity main = (McMainActivity) launch();
        MenuBuilder menu = menu(main);
        // Two actions: the first must always show as an action button, the second never asks for
        // one.
        assertEquals(2, menu.size());
        MenuItemImpl premium = (MenuItemImpl) menu.getItem(0);
        assertEquals("Premium", premium.getTitle());
        assertTrue(premium.requiresActionButton());
        assertFalse(((MenuItemImpl) menu.getItem(1)).requestsActionButton());

        // Selecting the action starts IndexActivity with the premium page as its "url" extra.
        main.onOptionsItemSelected(premium);
        Intent index = nextStarted();
        assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
        assertEquals(BASE + "pages/premium.html", index.getStringExtra("url"));
    }

    @Test
    public void debugMenuTogglesPremium() throws Exception {
        McMainActivity main = (McMainActivity) launch();
        // Set after launch but before the menu is built, so only onCreateOptionsMenu sees debug
        // mode; 12 items include the debug entries.
        System.setProperty("build_mode", "debug");
        MenuBuilder menu = menu(main);
        assertEquals(12, menu.size());
        MenuItem toggle = null;
        // Finds the toggle by its exact title; if no item matches, toggle stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals("[d]Toggle premium")) {
                toggle = menu.getItem(i);
            }
        }
        // Each selection flips premium, so two selections return it to off.
        main.onOptionsItemSelected(toggle);
        assertTrue(McBillingManager.getInstance().isPremium());
        main.onOptionsItemSelected(toggle);
        assertFalse(McBillingManager.getInstance().isPremium());
    }

    @Test
    public void changedAppJsonEtagRestartsFromSplashOnResume() throws Exception {
        launch();
        // A second TabActivity is built so its pause and resume can be driven directly.
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup();
        c.pause().resume();
        // Waits until one "Compare newEtag" line is logged, meaning the resume ran an ETag check;
        // the looper idle then runs anything that check posted.
        idleUntil(() -> comparisons() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // the same ETag starts nothing
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Appending one space changes app.json, which this test relies on to change the ETag it is
        // served with.
        FileUtils.write(new File(content, "app.json"), " ", "UTF-8", true);
        c.pause().resume();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After SplashActivity is started, the old main screen finishes.
        idleUntil(c.get()::isFinishing);
    }

    @Test
    public void offlineAlertWhenBackAfterMoreThanThreeSeconds() throws Exception {
        launch();
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is simulated here.
        shadowOf(cm).setActiveNetworkInfo(null);
        // An immediate pause and resume stays under the three-second gap, so no alert is shown.
        c.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        c.pause();
        // A real 3100 ms sleep, just over the three-second gap, makes this test that much slower.
        Thread.sleep(3100);
        c.resume();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offline_alert_title), shadowOf(alert).getTitle().toString());
    }

    /**
     * A fresh MenuBuilder each time, so the menu reflects the current system properties and
     * premium state.
     */
    private static MenuBuilder menu(Activity main) {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Scans every GAv4 line, so a matching hit from any earlier point in the test counts.
     */
    private static boolean hit(String screen) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.endsWith(screen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts ETag comparisons logged under the mctest tag.
     */
    private static int comparisons() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mctest")) {
            n += item.msg.startsWith("Compare newEtag") ? 1 : 0;
        }
        return n;
    }
}
