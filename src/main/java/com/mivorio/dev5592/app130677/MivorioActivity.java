/*
 * Every screen runs the same start-up: onCreate lets the subclass set its layout, then wires the
 * toolbar and the up arrow; onPostCreate reads the theme's primary colour and calls the two hooks;
 * onStart reports the screen to analytics each time it becomes visible. Up navigation reads one
 * parent list in two places: ParentChecker tests it, and goUp starts the first declared parent
 * before finishing. Subclasses change behaviour by overriding the hook methods.
 */
package com.mivorio.dev5592.app130677;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through setContentView(), the toolbar
 * R.id.toolbar as the support action bar (with the up arrow when a parent screen is reachable),
 * reports the screen to analytics and offers the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Null when isToolbarEnabled is false or the layout has no R.id.toolbar view.
     */
    protected Toolbar toolbar;

    /**
     * Tells whether a screen can go up to a parent: a parent is one of the screens named by
     * getParentClassNamesArray, other than the screen itself, that this app declares.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                // A screen listed as its own parent is skipped, and a class name the manifest does
                // not declare does not count.
                if (!parent.equals(activity.getClass().getName()) && isDeclared(activity, parent)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isDeclared(Activity activity, String className) {
            try {
                // getActivityInfo throws NameNotFoundException for a component the manifest does
                // not declare; flags 0 asks for no extra detail.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /**
     * Returning false skips all toolbar and action-bar setup in onCreate, leaving toolbar null.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * getTitle is the activity's label or whatever setTitle last set; String.valueOf turns a null
     * title into "null".
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Screen";
    }

    /**
     * Read from resources on each call; goUp tries the names in array order.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Defaults to false, so a screen shows no up arrow unless it overrides this or
     * isDetailActivity.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called once the toolbar's colour (and the text colour on it) is known; -1 stands for none. */
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    }

    /** Called after the screen is shown, for ads that load later than the screen. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches the content view set here.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            // Checked on its own because a theme with its own action bar can supply one even when
            // no toolbar view was found.
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                boolean up = isDetailActivity() || isParentReachable();
                bar.setDisplayHomeAsUpEnabled(up);
                bar.setHomeButtonEnabled(up);
            }
        }
    }

    /** The toolbar's colour is known once the screen has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reads colorPrimary from the screen's theme; the colour is -1 when the theme leaves it
        // unset.
        TypedArray colors = obtainStyledAttributes(new int[] { android.support.v7.appcompat.R.attr.colorPrimary });
        int primary = colors.getColor(0, -1);
        // The TypedArray is recycled right after reading; nothing reads it afterwards.
        colors.recycle();
        // The dark colour is always -1 from here, so overriding hooks must accept it; the ad hook
        // runs only after the colour hook.
        onToolbarSwatchReady(primary, -1);
        onDelayedAdLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen reports it again, as "Screen: "
        // followed by the title unless the type is overridden.
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleRes) {
        // Setting both keeps the activity title, which the analytics name uses, in step with what
        // the toolbar shows.
        setTitle(titleRes);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleRes);
        }
    }

    /** The screens' menus end here; showAds tells whether ad items may be added (none are). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAds) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow's id; returning true keeps super from handling it
        // again.
        if (item.getItemId() == android.R.id.home) {
            goUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A detail screen closes; a list screen goes to the first reachable parent. */
    private void goUp() {
        // A detail screen skips the parent search and only finishes.
        if (!isDetailActivity()) {
            for (String parent : getParentClassNamesArray()) {
                if (!parent.equals(getClass().getName()) && ParentChecker.isDeclared(this, parent)) {
                    Intent intent = new Intent().setClassName(this, parent);
                    // CLEAR_TOP removes the screens above an instance of the parent already in the
                    // task, so going up does not pile a new copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                }
            }
        }
        // Runs on every path, so when no parent is declared going up simply closes the screen.
        finish();
    }
}
