/*
 * Subclasses supply their layout and answers to the abstract questions. onCreate calls
 * setContentView() before touching the action bar, so a bar set by the layout is the one
 * configured; its title comes from ActivityHelper by the screen's index, and Up shows only when
 * isParentReachable says so. After creation the bar gets a no-swatch call and ads load later on
 * the main thread, skipped if the screen is finishing.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout through the no-arg {@link #setContentView()}
 * hook, sets the action bar up, and hands the common menu items to {@link ActivityHelper}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether Up can lead from an activity to a parent: the launcher that lists it. */
    public static class ParentChecker {
        /**
         * Up is possible only with a style given and the activity found in the launcher's list,
         * that is, an index of 0 or more.
         */
        public boolean isReachable(Activity activity, String style) {
            return style != null && ActivityHelper.getActivityIndex(activity) >= 0;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called once the screen is laid out, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /** A swatch colour for the bar and its text colour; -1 (0xFFFFFFFF) means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar can return null, e.g. with a theme that has no action bar and no
        // toolbar set, so nothing is configured then.
        if (bar != null) {
            if (isToolbarEnabled()) {
                // The title is looked up by this screen's position in the launcher's list rather
                // than taken from the manifest label.
                bar.setTitle(ActivityHelper.getActivityTitle(this, ActivityHelper.getActivityIndex(this)));
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both tells subclasses no swatch is known yet; this call happens once per
        // creation, before ads load.
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view defers the ad load to a later turn of the main thread, so it
        // never runs inside onCreate or onPostCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The screen may have been closed before the post ran; then no ads load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        // The title changes only when the bar exists and is in use, matching what onCreate set up.
        if (bar != null && isToolbarEnabled()) {
            bar.setTitle(resId);
        }
    }

    /** Adds the menu items every screen has; detail screens pass true. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        inflater.inflate(R.menu.activity_menu, menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Routes the framework call through the three-argument form with this screen's detail
        // flag.
        return onCreateOptionsMenu(getMenuInflater(), menu, isDetailActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActivityHelper gets the first chance; items it does not handle fall through to
        // AppCompat's handling.
        return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
}
