/*
 * Base for section and detail screens, with onCreate running a fixed order. First comes the
 * subclass's setContentView, then its toolbar as the action bar, then Up according to
 * isParentReachable, then the swatch hook with no colours, and last a delayed call to
 * onDelayedAdLoad that onDestroy cancels. Up in onOptionsItemSelected finishes the screen, first
 * bringing back the launcher when the screen is a section. ParentReachability offers a way to
 * answer isParentReachable from getParentClassNamesArray.
 */
package com.mivorio.dev453956.app932755;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the section screens and their detail screens. onCreate sets the subclass's layout and
 * its toolbar as the action bar, with Up when the parent is reachable: a detail screen goes back
 * to its section, a section to the launcher (MainActivity).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Delay after onCreate before onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY = 2000;

    /**
     * The Handler is created while the activity is constructed on the main thread, so it posts to
     * the main looper and onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether Up is shown. A detail screen reaches its section when the array holds the
     * part of its class name before "_" (Podcast36081 for Podcast36081_Episode); a section
     * reaches the launcher when the array, which the launcher lists, holds its own name.
     */
    public static class ParentReachability {

        public boolean isReachable(Activity activity, String style) {
            // An activity that is not a MivorioActivity has no parent array, so it counts as
            // unreachable.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            MivorioActivity screen = (MivorioActivity) activity;
            String name = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String entry : screen.getParentClassNamesArray()) {
                // With entry "Podcast36081", a detail class "<package>.Podcast36081_Episode"
                // matches by prefix, and the "_" keeps "<package>.Podcast360810_Episode" from
                // matching. A section must equal "<package>.Podcast36081" exactly.
                if (screen.isDetailActivity() ? name.startsWith(prefix + entry + "_") : name.equals(prefix + entry)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The section class names (relative to the package) among which the parent is found.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the subclass's layout; called at the start of onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // The action bar is read after setSupportActionBar so the Up setting lands on the toolbar.
        // With neither a toolbar nor a theme bar this is null and Up is not set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // No swatch is taken from any image here, so the toolbar colours stay the theme's.
        onToolbarSwatchReady(-1, -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps onDelayedAdLoad from running on a destroyed screen.
        // A screen closed within AD_LOAD_DELAY never gets the call.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Subclasses call this after inflating their own items; show says whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns show only when the base class also accepts the menu.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen was opened from its section, which is under it.
            if (!isDetailActivity()) {
                // CLEAR_TOP with SINGLE_TOP returns to a launcher instance already in the task. It
                // closes the screens above that instance and reuses it rather than creating a new
                // one.
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Both kinds of screen finish here; only a section needs the launcher started first.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once, AD_LOAD_DELAY after onCreate; subclasses load their content ad again here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * color is the toolbar's swatch colour and defaultColor the colour for text and icons on it;
     * -1 for either means none (the theme's colours apply).
     */
    protected void onToolbarSwatchReady(int color, int defaultColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
