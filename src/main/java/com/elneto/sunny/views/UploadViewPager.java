package com.elneto.sunny.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off with setScanScroll(false); pages can still be
 * changed from code with setCurrentItem.
 */
public class UploadViewPager extends ViewPager {

    private boolean isCanScroll = true;

    public UploadViewPager(Context context) {
        super(context);
    }

    public UploadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While swiping is off, super never sees the event, so no drag starts and the touch is not
        // consumed.
        return isCanScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves touches with the page's children while swiping is off.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }
}
