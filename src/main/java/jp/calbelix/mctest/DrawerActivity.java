/*
 * Navigation-drawer screen. It lists the app.json module items in a ListView drawer and shows the
 * chosen module's Fragment in the content frame. selectItem swaps the Fragment, marks the row as
 * checked, refreshes the row colours, sets the title, closes the drawer and sends an analytics
 * screen name. The drawer adapter and selectItem both read the module from ApiManager's current
 * App, and the per-position lookups come from McMainActivity.
 */
package jp.calbelix.mctest;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.calbelix.api.Module;
import jp.calbelix.mctest.util.DebugUtil;

/**
 * ナビゲーションドロワーのメイン画面. module.type が "tab" でないときに開く.
 * ドロワーにモジュールを一覧し、選んだモジュールの Fragment を表示する.
 */
public class DrawerActivity extends McMainActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * The adapter is kept so selectItem can force a redraw of the selection colours.
     */
    private DrawerAdapter mDrawerAdapter;
    /**
     * Links the drawer to the action-bar home button. It must be synced after restore and told
     * about configuration changes.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        DebugUtil.trace();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerAdapter = new DrawerAdapter();
        mDrawerList.setAdapter(mDrawerAdapter);
        // Section-header rows are disabled by the adapter, so clicks reach here only for module
        // rows.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The home button is enabled so the drawer toggle can show and react to its icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        // The toggle is also the drawer listener, so its icon follows the drawer opening and
        // closing.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // 再生成時は FragmentManager が表示中の Fragment を復元する
        if (savedInstanceState == null) {
            // 最初のセクションヘッダーでない項目を表示
            for (int i = 0; i < getModuleSize(); i++) {
                if (!isModuleSectionHeaderAt(i)) {
                    selectItem(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the layout has restored its open or closed state, so the toggle icon
        // matches the drawer.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button by opening or closing the drawer. Other items go to
        // the parent class.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectItem(int position) {
        // The Fragment comes from getFragmentAt in McMainActivity.
        Fragment fragment = getFragmentAt(position);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        // The checked position is what DrawerAdapter.getView uses to choose the selected colours.
        mDrawerList.setItemChecked(position, true);
        // 選択色を反映する
        mDrawerAdapter.notifyDataSetChanged();
        setTitle(getModuleTitleAt(position));
        // Closes the drawer after a choice. This is also called on the first automatic selection.
        mDrawerLayout.closeDrawer(mDrawerList);

        // The drawer position is used directly as an index into the module's items array.
        String screenName = ApiManager.getInstance().getAppJson().getModule().getItems()[position]
                .getMeta().getAnalytics().getScreenName();
        // For example, an empty screen name with a module URL "…/news" reports "…/news" instead.
        if (screenName.equals("")) {
            screenName = getModuleUrlAt(position);
        }
        AnalyticsManager.sendScreen(screenName);
    }

    @Override
    protected void reloadMainView() {
        // Only a WebViewFragment in the content frame is cleared and reloaded. Other module
        // Fragments are left alone.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof WebViewFragment) {
            ((WebViewFragment) f).clearCache();
            ((WebViewFragment) f).reload();
        }
    }

    /**
     * ドロワーのモジュール一覧. セクションヘッダーは選択できない.
     * Module の色が指定されていれば適用する.
     */
    private class DrawerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // There is one row per module entry, section headers included.
            return getModuleSize();
        }

        @Override
        public Object getItem(int position) {
            return getModuleTitleAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section headers are not clickable and not selectable.
            return !isModuleSectionHeaderAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are not reused: the list is short, and a reused row would keep another row's colours.
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
            tv.setText(getModuleTitleAt(position));

            // The colours are read from the current App on each call. A null colour leaves the
            // layout's default in place.
            Module module = ApiManager.getInstance().getAppJson().getModule();
            if (isModuleSectionHeaderAt(position)) {
                applyColors(tv, module.getSectionHeaderColor(), module.getSectionHeaderBackgroundColor());
            } else {
                // The icon is set only on module rows. Header rows have no icon.
                tv.setCompoundDrawablesWithIntrinsicBounds(getModuleIconAt(position), null, null, null);
                // Compares against the row checked in selectItem. notifyDataSetChanged there
                // redraws the rows with the new choice.
                if (position == mDrawerList.getCheckedItemPosition()) {
                    applyColors(tv, module.getItemSelectedColor(), module.getItemSelectedBackgroundColor());
                } else {
                    applyColors(tv, module.getItemColor(), module.getItemBackgroundColor());
                }
            }
            return tv;
        }

        private void applyColors(TextView tv, String textColor, String backgroundColor) {
            if (textColor != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot read.
                tv.setTextColor(Color.parseColor(textColor));
            }
            if (backgroundColor != null) {
                tv.setBackgroundColor(Color.parseColor(backgroundColor));
            }
        }
    }
}
