/*
 * A ViewPager whose interception of touch gestures can be switched off, so child views keep their
 * touches; dispatch and touch handling are left to ViewPager.
 */
package cn.com.milania.thermoscope.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScopeViewPager extends ViewPager {

    private boolean interceptSwitch;

    public ScopeViewPager(Context context) {
        super(context);
        interceptSwitch = true;
    }

    public ScopeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        interceptSwitch = true;
    }

    public void enableIntercept() {
        interceptSwitch = true;
    }

    public void disableIntercept() {
        interceptSwitch = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the switch off the pager never intercepts, so it cannot take over a drag a child is
        // handling; both constructors start with it on.
        if(!interceptSwitch)
            return false;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
