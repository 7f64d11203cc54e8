/*
 * A ViewPager whose swipe paging can be switched off. While paging is disabled, both touch
 * interception and touch handling return false, so swipes neither change pages nor are taken from
 * child views. Paging starts enabled, and setPagingEnabled can toggle it at any time.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean value) {
        this.pagingEnabled = value;
    }
}
