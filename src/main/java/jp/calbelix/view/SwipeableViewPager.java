/*
 * Adds a ViewPager flag toggled by disableSwipe() and enableSwipe(). While it is set, the pager
 * neither intercepts touches from its children nor handles touches itself, so page swiping stops
 * and children keep their events. When the flag is clear, both hooks defer to the ViewPager.
 */
package jp.calbelix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.calbelix.mctest.util.DebugUtil;

/**
 * スワイプ無効を制御可能とした ViewPager クラス.
 *
 */
public class SwipeableViewPager extends ViewPager {
    public SwipeableViewPager(Context context) {
        super(context);
    }

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean mSwipeDisabled;

    public void disableSwipe() {
        mSwipeDisabled = true;
    }

    public void enableSwipe() {
        mSwipeDisabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        DebugUtil.log("Intercept " + ev.getAction());
        // Returning false here leaves the whole gesture with the child view instead of letting the
        // pager take over a horizontal drag.
        if (mSwipeDisabled) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSwipeDisabled) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
