/*
 * A ViewPager that drops all touch input, so its pages cannot be dragged while selecting a tab
 * still changes pages.
 */
package ru.caldebex.launcher.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's pager: swiping does nothing, pages change only through the tabs.
 */
public class ViewPagerWithoutSwipe extends ViewPager {
    public ViewPagerWithoutSwipe(Context context) {
        super(context);
    }

    public ViewPagerWithoutSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepts, so touches reach the page's own children, such as lists and buttons.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reports every touch as unhandled, so the pager's drag handling never runs.
        return false;
    }
}
