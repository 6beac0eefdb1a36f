/*
 * A pager that disables swiping in both constructors right after the parent's setup, so pages
 * change only when code selects them.
 */
package jp.calbelix.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 最初からスワイプ無効の ViewPager クラス. ページはタブからのみ切り替える.
 *
 */
public class NonSwipeableViewPager extends SwipeableViewPager {
    public NonSwipeableViewPager(Context context) {
        super(context);
        disableSwipe();
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSwipe();
    }
}
