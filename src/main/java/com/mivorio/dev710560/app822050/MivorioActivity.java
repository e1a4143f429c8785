package com.mivorio.dev710560.app822050;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's layout, the action bar (title, colours, the up
 * button to the parent screen) and loads the ad once the screen is shown.
 */
public class MivorioActivity extends AppCompatActivity {

    /** Up is offered when the first parent class of a screen is a screen of this app. */
    public static class ParentActivityChecker {
        /** @param style the look the screen asks for; every look offers up the same way. */
        public boolean check(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        public boolean isActivityEnabled(Activity activity, String style) {
            return check(activity, style);
        }

        public boolean isAvailable(Activity activity, String style) {
            return check(activity, style);
        }

        public boolean isReachable(Activity activity, String style) {
            return check(activity, style);
        }
    }

    public static class ReachabilityChecker extends ParentActivityChecker {
        public boolean isReachable(Activity activity, String style) {
            return check(activity, style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentHelper.setContext(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The toolbar colours go to the views that the screen's own onCreate built. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null && isToolbarEnabled()) {
            readToolbarSwatch();
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        setTitle(titleId);
    }

    /**
     * Hands on the toolbar theme's background and text colours; the background is -1 when the
     * theme sets none.
     */
    private void readToolbarSwatch() {
        TypedValue value = new TypedValue();
        if (!getTheme().resolveAttribute(R.attr.toolbar_theme, value, true)) {
            return;
        }
        TypedArray colors = obtainStyledAttributes(value.resourceId,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.background});
        int background = colors.getColor(1, -1);
        int foreground = colors.getColor(0, 0xffffffff);
        colors.recycle();
        if (getHandleCustomWindowColor() && background != -1 && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, foreground);
    }

    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground) {
    }

    /** True when the screen colours the status bar after its toolbar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screen's parents, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes back to the screen that opened it instead of its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the screen is shown; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** @param withShareMenu no screen asks for the share menu; it is not built. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withShareMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        if (!isDetailActivity()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
