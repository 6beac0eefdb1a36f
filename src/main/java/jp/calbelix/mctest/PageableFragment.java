/*
 * Shows several index pages side by side in a swipeable pager, one WebViewFragment for each URL in
 * the "urls" argument. Each page's fragment reports back through the WebViewFragmentListener
 * callbacks, which turn pager swiping off or on. The pager is built in onCreateView, so the
 * callbacks expect it to exist.
 */
package jp.calbelix.mctest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.view.SwipeableViewPager;

/**
 * 複数の index を横スワイプで切り替える Fragment.
 * 引数 "urls" の各URLを WebViewFragment で表示し、ページのスクリプトの要求でスワイプを無効/有効にする.
 */
public class PageableFragment extends Fragment implements WebViewFragment.WebViewFragmentListener {

    public static final String ARG_URLS = "urls";
    private SwipeableViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_page, container, false);
        // The argument array gives the page count and the URL of each page. A missing argument
        // leaves urls null.
        final String[] urls = getArguments().getStringArray(ARG_URLS);

        mViewPager = (SwipeableViewPager) rootView.findViewById(R.id.pager);
        // The child FragmentManager is used because these pages are nested inside this Fragment.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when it has no Fragment for the position
                // yet, so the listener is set at creation.
                WebViewFragment f = new WebViewFragment();
                f.setListener(PageableFragment.this);
                Bundle b = new Bundle();
                b.putString(WebViewFragment.ARG_URL, urls[position]);
                f.setArguments(b);
                return f;
            }

            @Override
            public int getCount() {
                // One page per URL. An empty array gives an empty pager.
                return urls.length;
            }
        });

        return rootView;
    }

    @Override
    public void onSwipeDisabled() {
        DebugUtil.log("Disable ViewPager swipe");
        // Called by a page's script request. Swiping stays off until onSwipeEnabled is called.
        mViewPager.disableSwipe();
    }

    @Override
    public void onSwipeEnabled() {
        DebugUtil.log("Enable ViewPager swipe");
        mViewPager.enableSwipe();
    }
}
