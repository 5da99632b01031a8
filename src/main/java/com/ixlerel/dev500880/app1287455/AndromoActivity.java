/*
 * Sets up every screen in a fixed order. onCreate calls the subclass's setContentView, then shows
 * the Up arrow or hides the action bar, and posts onDelayedAdLoad to run a second later.
 * onPostCreate passes the theme's primary colour on, and onDestroy cancels the pending ad load. Up
 * navigation walks getParentClassNamesArray through NavigationHelper to the first class that
 * loads.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content view, toolbar and its title, Up navigation to the parent
 * screen, the shared options menu and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay after the screen starts before its ads load. */
    static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * One runnable instance is kept so that removeCallbacks in onDestroy finds the same object
     * that postDelayed queued.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens Up may lead to, nearest first. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** The toolbar's colour (-1 for none) and the text colour that reads on it. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view goes in before the action bar is queried; with no action bar both
        // toolbar steps are skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Runs on the main thread AD_LOAD_DELAY_MS (1000 ms) after creation, unless the screen is
        // destroyed first.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /** The views are in place: hands the toolbar's colour and the text colour on it to the screen. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(color, ThemeUtils.getForegroundColor(color));
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The options the screens share; flag adds nothing of its own here. True shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only navigates when the subclass reports a reachable parent; otherwise the
        // superclass handles the item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = NavigationHelper.getParentIntent(this);
            if (up != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and closes
                // the screens above it, instead of stacking a new copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // The screen finishes even when no parent class loaded, so Up then just closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the screen that Up leads to: the first parent class that exists.
     */
    public static class NavigationHelper {

        boolean isParentReachable(Activity activity, String themeName) {
            return getParentIntent(activity) != null;
        }

        static Intent getParentIntent(Activity activity) {
            // Only AndromoActivity screens list parents; any other activity gets null.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Returns on the first name Class.forName resolves, e.g. for {"a.Missing",
                    // "a.Home"} the intent targets a.Home; an empty array or no loadable name
                    // gives null.
                    return new Intent(activity, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    // the next parent is tried
                }
            }
            return null;
        }
    }
}
