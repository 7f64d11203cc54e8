// Stand-in for ahbottomnavigation (com.aurelhubert:ahbottomnavigation, no AndroidX build served):
// one tab of an AHBottomNavigation, a title and a drawable resource.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {
    private String title;
    private int drawableRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    /** The colour resource only tints a "coloured" bar, which the app does not use. */
    public AHBottomNavigationItem(String title, int drawableRes, int colorRes) {
        this(title, drawableRes);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDrawable(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    String getTitle() {
        return title;
    }

    int getDrawableRes() {
        return drawableRes;
    }
}
