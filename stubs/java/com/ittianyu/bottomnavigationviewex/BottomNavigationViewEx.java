/*
 * Stand-in for the BottomNavigationViewEx UI library (not served by any registry here): only the members that the app
 * calls, acting on design 28's own BottomNavigationView and its item views.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BottomNavigationViewEx extends BottomNavigationView {
    // design 28's LabelVisibilityMode values (a source-only annotation)
    private static final int LABEL_VISIBILITY_SELECTED = 0;
    private static final int LABEL_VISIBILITY_LABELED = 1;
    private static final int LABEL_VISIBILITY_UNLABELED = 2;

    private int itemHeight;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = getResources().getDimensionPixelSize(android.support.design.R.dimen.design_bottom_navigation_height);
    }

    private BottomNavigationMenuView getMenuView() {
        return (BottomNavigationMenuView) getChildAt(0);
    }

    private BottomNavigationItemView getItemView(int index) {
        return (BottomNavigationItemView) getMenuView().getChildAt(index);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Without animation the selected label keeps the size of the others. */
    public void enableAnimation(boolean enable) {
        for (int i = 0; i < getMenuView().getChildCount(); i++) {
            BottomNavigationItemView item = getItemView(i);
            TextView small = item.findViewById(android.support.design.R.id.smallLabel);
            TextView large = item.findViewById(android.support.design.R.id.largeLabel);
            if (!enable)
                large.setTextSize(TypedValue.COMPLEX_UNIT_PX, small.getTextSize());
        }
    }

    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LABEL_VISIBILITY_SELECTED : LABEL_VISIBILITY_LABELED);
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setTextVisibility(boolean visible) {
        setLabelVisibilityMode(visible ? LABEL_VISIBILITY_LABELED : LABEL_VISIBILITY_UNLABELED);
    }

    /** Width and height in dp. */
    public void setIconSize(int width, int height) {
        for (int i = 0; i < getMenuView().getChildCount(); i++) {
            View icon = getItemView(i).findViewById(android.support.design.R.id.icon);
            icon.getLayoutParams().width = dp(width);
            icon.getLayoutParams().height = dp(height);
            icon.requestLayout();
        }
    }

    /** Height in pixels, as getItemHeight gives it. */
    public void setItemHeight(int height) {
        itemHeight = height;
        ViewGroup.LayoutParams params = getMenuView().getLayoutParams();
        params.height = height;
        getMenuView().setLayoutParams(params);
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /** Margin in dp. */
    public void setIconsMarginTop(int marginTop) {
        for (int i = 0; i < getMenuView().getChildCount(); i++) {
            View icon = getItemView(i).findViewById(android.support.design.R.id.icon);
            ((FrameLayout.LayoutParams) icon.getLayoutParams()).topMargin = dp(marginTop);
            icon.requestLayout();
        }
    }

    /** Selects the item at index as a tap on it would, so that the listeners hear of it. */
    public void setCurrentItem(int index) {
        getItemView(index).performClick();
    }

    public int getMenuItemPosition(MenuItem item) {
        for (int i = 0; i < getMenu().size(); i++) {
            if (getMenu().getItem(i).getItemId() == item.getItemId())
                return i;
        }
        return -1;
    }
}
