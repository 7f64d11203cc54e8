// Stand-in for ahbottomnavigation (com.aurelhubert:ahbottomnavigation, no AndroidX build served): a
// bottom bar of tabs (icon over title) on a background colour, the current tab in the accent colour
// and the others in the inactive colour. A tap on an enabled tab asks the listener, which may refuse
// the selection by returning false. refresh() rebuilds the tab views from the items.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AHBottomNavigation extends FrameLayout {

    public enum TitleState { ALWAYS_SHOW }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
    /** The tab views, in item order (the app reads this list by reflection under the name "u"). */
    private final ArrayList<View> u = new ArrayList<>();
    private final Set<Integer> disabled = new HashSet<>();
    private final LinearLayout tabs;
    private OnTabSelectedListener listener;
    private int currentItem = -1;
    private int accentColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setMinimumHeight(Math.round(56 * getResources().getDisplayMetrics().density));
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        refresh();
    }

    public AHBottomNavigationItem getItem(int position) {
        return items.get(position);
    }

    public void disableItemAtPosition(int position) {
        disabled.add(position);
        refresh();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refresh();
    }

    public void setCurrentItem(int position) {
        currentItem = position;
        refresh();
    }

    /** Titles are always shown, the only state the app asks for. */
    public void setTitleState(TitleState titleState) {
        refresh();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void onTabClick(int position) {
        if (disabled.contains(position)) {
            return;
        }
        if (listener != null && !listener.onTabSelected(position, position == currentItem)) {
            return;
        }
        setCurrentItem(position);
    }

    public void refresh() {
        tabs.removeAllViews();
        u.clear();
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(6 * density);
        int iconSize = Math.round(24 * density);
        for (int i = 0; i < items.size(); i++) {
            AHBottomNavigationItem item = items.get(i);
            int color = i == currentItem ? accentColor : inactiveColor;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.getDrawableRes());
            icon.setColorFilter(color);
            tab.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setTextColor(color);
            title.setGravity(Gravity.CENTER);
            tab.addView(title);
            boolean enabled = !disabled.contains(i);
            tab.setEnabled(enabled);
            tab.setAlpha(enabled ? 1f : 0.38f);
            final int position = i;
            tab.setOnClickListener(v -> onTabClick(position));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            u.add(tab);
        }
    }
}
