/*
 * Builds and positions the quiz screen's floating action menu and four mini action buttons, and
 * shares them through one instance. setupMenu finds the menu in the QuizActivity layout and
 * anchors it to the bottom-end corner above the bottom navigation bar. It then creates the
 * clear-reason, clear-option, calculator and mark-review buttons without adding them to the menu.
 * Callers fetch a button through its getter and attach it with addButton, or clear the menu with
 * removeAllButtons.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.lorretix.cse.arkenstone.safe_v2.R;

/**
 * Singleton holding the quiz floating action menu; setupMenu must run before addButton, openMenu,
 * removeAllButtons or hideMenu, which do not check for null.
 */
public final class QuizFloatingMenu {
    /**
     * Created eagerly. The private constructor below prevents any other instance.
     */
    final public static QuizFloatingMenu INSTANCE = new QuizFloatingMenu();
    /**
     * These stay null until setupMenu runs. Each setupMenu call replaces the menu and all four
     * buttons with new objects bound to that activity.
     */
    FloatingActionMenu floatingMenu = null;
    FloatingActionButton clearReasonButton = null;
    FloatingActionButton clearOptionButton = null;
    FloatingActionButton calculatorButton = null;
    FloatingActionButton markReviewButton = null;


    private QuizFloatingMenu() {
    }

    /**
     * setupMenu never adds its buttons itself, so a button appears in the menu only after it is
     * passed here.
     */
    public void addButton(FloatingActionButton button) {
        floatingMenu.addMenuButton(button);
    }

    public void openMenu() {
        floatingMenu.open(true);
    }

    public FloatingActionButton getClearOptionButton() {
        return clearOptionButton;
    }

    public FloatingActionButton getClearReasonButton() {
        return clearReasonButton;
    }

    public FloatingActionButton getCalculatorButton() { return calculatorButton; }

    public FloatingActionButton getMarkReviewButton() { return markReviewButton; }

    /**
     * closeMenu is the only operation that checks for a missing menu.
     * QuizLoadingScreen.showLoadingScreen calls it, possibly before any setupMenu.
     */
    public void closeMenu() {
        if (floatingMenu != null)
            floatingMenu.close(true);
    }

    public void removeAllButtons() {
        floatingMenu.removeAllMenuButtons();
    }

    public void setupMenu(QuizActivity activity) {
        floatingMenu = (FloatingActionMenu) activity.findViewById(R.id.fam);
        // The bottom navigation view comes from QuizNavigationListener so the menu can sit above
        // it. If that view has not been measured yet, getMeasuredHeight returns 0 and only the 8dp
        // margin remains.
        FrameLayout bottomNavigation = QuizNavigationListener.instance.bottomNavigation;

        CoordinatorLayout.LayoutParams params = new
                CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // 8dp is converted to pixels using the display density. At density 2.0 with a 112px
        // navigation bar, the right margin is 16px and the bottom margin is 16 + 112 = 128px.
        params.setMargins(
                0,
                0,
                Math.round(8 * activity.getResources().getDisplayMetrics().density),
                Math.round(8 * activity.getResources().getDisplayMetrics().density) + bottomNavigation.getMeasuredHeight()
        );
        // These are CoordinatorLayout params, so they take effect only if the menu's parent is a
        // CoordinatorLayout.
        params.gravity = Gravity.END | Gravity.BOTTOM;
        floatingMenu.setLayoutParams(params);

        // The four buttons share the mini size and the primary normal and pressed colors, and
        // differ only in icon and label text.
        clearReasonButton = new FloatingActionButton(activity);
        clearReasonButton.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        clearReasonButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        clearReasonButton.setImageResource(R.drawable.ic_eraser_variant);
        clearReasonButton.setColorNormalResId(R.color.colorPrimary);
        clearReasonButton.setColorPressedResId(R.color.colorPrimaryDark);
        clearReasonButton.setLabelText("Clear Reason Text");

        clearOptionButton = new FloatingActionButton(activity);
        clearOptionButton.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        clearOptionButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        clearOptionButton.setImageResource(R.mipmap.ic_eraser);
        clearOptionButton.setColorNormalResId(R.color.colorPrimary);
        clearOptionButton.setColorPressedResId(R.color.colorPrimaryDark);
        clearOptionButton.setLabelText("Clear Selected Option");

        calculatorButton = new FloatingActionButton(activity);
        calculatorButton.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        calculatorButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        calculatorButton.setImageResource(R.mipmap.ic_calculator);
        calculatorButton.setColorNormalResId(R.color.colorPrimary);
        calculatorButton.setColorPressedResId(R.color.colorPrimaryDark);
        calculatorButton.setLabelText("Calculator");

        markReviewButton = new FloatingActionButton(activity);
        markReviewButton.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        markReviewButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        markReviewButton.setImageResource(R.mipmap.ic_pin);
        markReviewButton.setColorNormalResId(R.color.colorPrimary);
        markReviewButton.setColorPressedResId(R.color.colorPrimaryDark);
        markReviewButton.setLabelText("Mark for Review");

        // close(false) collapses the menu without animation, so it starts closed. Touching outside
        // the menu while it is open then closes it.
        floatingMenu.close(false);
        floatingMenu.setClosedOnTouchOutside(true);
    }

    /**
     * Unlike closeMenu, this hides the whole menu with animation instead of collapsing its items,
     * and it needs setupMenu to have run.
     */
    public void hideMenu() {
        this.floatingMenu.hideMenu(true);
    }
}
