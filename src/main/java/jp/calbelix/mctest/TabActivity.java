/*
 * Main screen that shows one tab per module item in the action bar and one page per tab in a pager
 * that cannot be swiped. Tab selection and page changes keep each other in sync. The pages come
 * from TabsPagerAdapter, which delegates to the inherited module helpers. The analytics screen
 * name is set on the first tab selection and again on reselection, and it is sent on resume and
 * reselection.
 */
package jp.calbelix.mctest;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import jp.calbelix.api.Style;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.view.NonSwipeableViewPager;

public class TabActivity extends McMainActivity implements
        ActionBar.TabListener {

    private TabsPagerAdapter mSectionsPagerAdapter;
    private NonSwipeableViewPager mViewPager;

    /**
     * Lets onTabSelected set the screen name only for the first selection, which happens when the
     * first tab is added in onCreate.
     */
    private boolean isFirstLaunch;
    private static final int DEFAULT_OFFSCREEN_PAGES = 0;
    private String mScreenName = "";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        DebugUtil.trace();

        isFirstLaunch = true;

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        Style style = ApiManager.getInstance().getAppJson().getStyle();
        if (style != null) {
            String navBarColor = style.getNavigationBarColor();
            if (navBarColor != null) {
                // Below Honeycomb the configured color is used as is; on later versions the
                // stacked tab bar gets a color darkened by StyleUtils.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ColorDrawable cd = new ColorDrawable(Color.parseColor(navBarColor));
                    actionBar.setStackedBackgroundDrawable(cd);
                } else {
                    // 色を暗くしてセットする
                    int color = Color.parseColor(navBarColor);
                    color = StyleUtils.getDarker(color);
                    ColorDrawable cd = new ColorDrawable(color);
                    actionBar.setStackedBackgroundDrawable(cd);
                }
            }
        }

        mSectionsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);

        // The pager keeps no extra pages alive around the current one by request.
        mViewPager.setOffscreenPageLimit(DEFAULT_OFFSCREEN_PAGES);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new NonSwipeableViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the
                // corresponding tab. We can also use ActionBar.Tab#select() to
                // do this if we have a reference to the Tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined
            // by the adapter. Also specify this Activity object, which
            // implements the TabListener interface, as the callback (listener)
            // for when this tab is selected.
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this)
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.sendScreen(mScreenName);
    }

    /**
     * A tab tap moves the pager, and the page change then calls setSelectedNavigationItem with the
     * same position.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());

        // 初回の表示の時にのみ、選択されたタブのスクリーン名を設定する
        if (isFirstLaunch) {
            isFirstLaunch = false;
            // The item at the tab position gives the screen name; an empty name falls back to the
            // item's HTML URL. Later selections leave mScreenName unchanged, so onResume reports
            // the name set here or by the last reselection.
            mScreenName = ApiManager.getInstance().getAppJson().getModule().getItems()[tab.getPosition()]
                    .getMeta().getAnalytics().getScreenName();
            if (mScreenName.equals("")) {
                mScreenName = ApiManager.getInstance().getAppJson().getModule().getItems()[tab.getPosition()]
                        .getHtml().getUrl();
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Recomputed on each reselection and sent at once. The fallback here uses getModuleUrlAt
        // instead of reading the item's HTML URL directly.
        mScreenName = ApiManager.getInstance().getAppJson().getModule().getItems()[tab.getPosition()]
                .getMeta().getAnalytics().getScreenName();
        if (mScreenName.equals("")) {
            mScreenName = getModuleUrlAt(tab.getPosition());
        }
        AnalyticsManager.sendScreen(mScreenName);
    }

    @Override
    protected void reloadMainView() {
        // FragmentPagerAdapter tags its pages as "android:switcher:<pagerId>:<itemId>", and the
        // default itemId is the position, so this finds the currently shown page. Pages that are
        // not WebViewFragment instances are not reloaded.
        Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mViewPager.getCurrentItem());
        if (f instanceof WebViewFragment) {
            ((WebViewFragment) f).clearCache();
            ((WebViewFragment) f).reload();
        }
    }

    @Override
    public void selectItem(int position) {
        // Moving the pager fires onPageSelected, which also selects the matching tab.
        mViewPager.setCurrentItem(position);
    }

    /**
     * Page count, titles and fragments come from the inherited module helpers, so the pages follow
     * the loaded app config.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragmentAt(position);
        }

        @Override
        public int getCount() {
            return getModuleSize();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getModuleTitleAt(position);
        }
    }
}
