/*
 * Gives each screen a shared life cycle. onCreate first calls the subclass's setContentView();
 * with the toolbar on, setContentView(int) wraps the layout under a Toolbar and installs it as the
 * support action bar, which onCreate then reads to show the Up arrow. onPostCreate reports that
 * there is no swatch and posts the ad load to run later on the main thread. onStart reports the
 * screen to TrackingHelper. Up goes through ParentChecker.findReachable to the first declared
 * parent screen.
 */
package com.mivorio.dev236075.app222733;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: the subclass supplies its content through setContentView(), and the
 * base adds the toolbar, the Up arrow to a reachable parent screen, the delayed ad load and the
 * analytics hand-off.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before getSupportActionBar() below, because with the toolbar on, the
        // action bar exists only after setContentView(int) has installed the Toolbar.
        setContentView();
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getPrimaryColor(this));
        }
        ActionBar actionBar = getSupportActionBar();
        // A parent class name that is not declared in this app gives no Up arrow unless the screen
        // is a detail screen.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * With the toolbar on, the layout goes below a Toolbar that becomes the support action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A result of 0 is treated as no toolbar theme, so the Toolbar then takes the activity's
        // own theme.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        Toolbar toolbar = new Toolbar(toolbarTheme != 0 ? new ContextThemeWrapper(this, toolbarTheme) : this);
        toolbar.setBackgroundColor(ThemeUtils.getPrimaryColor(this));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        // A height of 0 with weight 1 makes the content fill all the space left below the toolbar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
        setSupportActionBar(toolbar);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No header image gives a palette here, so there is no swatch (-1).
        onToolbarSwatchReady(-1, -1);
        // Posting defers the ad load until after the creation steps. The isFinishing() check skips
        // it if the screen was closed before the posted runnable ran.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, including a return from another screen, so each return counts
        // as a new view.
        TrackingHelper.trackScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int darkMutedColor, int lightMutedColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        // The inflater and hasOwnItems are ignored; only the framework's default result is
        // returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up always finishes this screen, even when no parent is found, so it then acts like Back.
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findReachable(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP reuses an instance of the parent already in the task and drops the
                // screens above it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a parent screen named by the activity is declared in this app. The answer is
     * kept per key, so a checker shared by a screen's instances looks it up once.
     */
    public static class ParentChecker {
        /**
         * Answers are cached by key, not by activity, so activities sharing a key get whichever
         * answer was found first.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(Activity activity, String key) {
            Boolean result = reachable.get(key);
            if (result == null) {
                result = findReachable(activity) != null;
                reachable.put(key, result);
            }
            return result;
        }

        /**
         * Returns the first name, in array order, that this app declares as an activity. For
         * example, with {"a.B", "a.C"} where only a.C is declared, the result is "a.C". A null
         * array or an activity that is not a MivorioActivity gives null.
         */
        static String findReachable(Activity activity) {
            String[] names = activity instanceof MivorioActivity
                    ? ((MivorioActivity) activity).getParentClassNamesArray() : null;
            if (names != null) {
                for (String name : names) {
                    try {
                        // The returned info is not used; the call only checks the name, and it
                        // throws NameNotFoundException when no such activity is declared.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not part of this app: try the next one
                    }
                }
            }
            return null;
        }
    }
}
