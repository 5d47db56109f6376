/*
 * Gives the app's screens a shared start-up. onCreate has the subclass set its layout, makes the
 * layout's toolbar the action bar with an up arrow for detail screens or screens whose parent is
 * reachable, and reads the toolbar and title colours from the theme into two fields. onPostCreate
 * runs after the subclass's own onCreate; it colours the status bar from those fields and passes
 * both colours to onToolbarSwatchReady. onCreateOptionsMenu later tints the menu icons with the
 * title colour, and ParentChecker decides from outside whether a screen has a declared parent to
 * go up to.
 */
package com.brameto.lagujikustikoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. The subclass gives its layout through the setContentView() hook;
 * the layout's Toolbar (R.id.toolbar) becomes the action bar, and once the subclass has built its
 * views the toolbar and title colours are handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen in this app to go up to.
     */
    public static class ParentChecker {
        /**
         * Only the "material" navigation style goes up with the toolbar's arrow; it needs a parent
         * class, from the screen's getParentClassNamesArray, that the app declares.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // A screen that is not an AndromoActivity has no parent list to read, so it counts as
            // unreachable, just like any style other than "material".
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null list from an override counts as empty. The first parent that the package
            // manager knows wins; e.g. parents {"A", "B"} with only B declared: A throws
            // NameNotFoundException and is skipped, then B returns true.
            for (String parent : parents != null ? parents : new String[0]) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared in this app
                }
            }
            return false;
        }
    }

    /**
     * -1 means not read from the theme. It stays -1 when the toolbar is disabled or absent, and
     * onPostCreate then leaves the status bar as it is.
     */
    private int toolbarColor = -1;
    /**
     * Stays -1 unless the theme sets toolbar_theme; with -1 the icon tinting in
     * onCreateOptionsMenu is skipped.
     */
    private int titleTextColor = -1;

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * True if this base colours the status bar after the toolbar.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens this one goes up to.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the screen is laid out, for ads that load after the content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findViewById, because the toolbar comes from the layout the subclass
        // sets here.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is not null here, since setSupportActionBar was just given a
            // toolbar. The arrow shows for a detail screen even when no parent is reachable.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());

            toolbarColor = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
            int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            // 0 is the resource id of an unset attribute, so no title colour is read.
            if (themeId != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
            }
        }

        // Posting defers onDelayedAdLoad to a later turn of the main thread, after this onCreate
        // and the rest of the current launch step have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // After the subclass's onCreate, so that its views exist when it applies the colours.
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            // Only the status bar follows the toolbar colour; the navigation bar is left alone.
            getWindow().setStatusBarColor(toolbarColor);
        }
        // Called even when the colours are unknown, so an override must handle -1 for either
        // argument.
        onToolbarSwatchReady(toolbarColor, titleTextColor);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu the subclass inflated. With tintIcons, action icons take the
     * toolbar's title colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // The loop condition folds in both checks: with tintIcons false or no title colour, no
        // item is visited.
        for (int i = 0; tintIcons && titleTextColor != -1 && i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() gives this icon its own drawable state, so the filter does not spread
                // to other users of the same drawable resource.
                icon.mutate().setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
            }
        }
        // The subclass has already filled the menu; the platform's result decides whether it is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }
}
