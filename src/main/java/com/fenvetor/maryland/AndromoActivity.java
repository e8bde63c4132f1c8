/*
 * Gives the app's screens a shared lifecycle. onCreate calls the subclass's setContentView, turns
 * on the action bar's Up only when both isToolbarEnabled and isParentReachable agree, and then
 * schedules onDelayedAdLoad. Most hooks return neutral defaults (false, empty strings, an empty
 * parent list) for subclasses to override. ActivityHelper.isReachable checks the first entry of
 * getParentClassNamesArray against the package manager.
 */
package com.fenvetor.maryland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. The subclass sets its content in setContentView(); the theme's action bar
 * is the toolbar. When the parent activity that getParentClassNamesArray() names is reachable, the
 * action bar shows Up, and Up returns to that parent. onDelayedAdLoad() runs once, a second after
 * onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // With the base defaults isParentReachable is false, so Up appears only in subclasses that
        // override it.
        if (isToolbarEnabled() && isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The Handler is bound to the looper of the thread running onCreate, the main thread, so
        // onDelayedAdLoad runs there 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, 1000);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up, shown only when the parent is reachable, returns to the first parent class named. */
    @Override
    public boolean onSupportNavigateUp() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent to the front and drops
        // the screens above it, rather than stacking a new copy; finish then removes this screen.
        startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    /** Colours from the toolbar's swatch; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    public static class ActivityHelper {

        /** True when the activity's first parent class is declared in the app, so Up can start it. */
        public boolean isReachable(Activity activity, String uiStyle) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // resolveActivity returns null when no declared activity matches the explicit class
            // name, so a name missing from the manifest counts as unreachable; uiStyle is not
            // read.
            return parents.length > 0
                    && activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
        }
    }
}
