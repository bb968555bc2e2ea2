/*
 * Gives subclasses a fixed start-up order. By the time super.onCreate returns, the subclass layout
 * is inflated and any action bar is configured, so subclass code after the super call can look
 * views up. onPostCreate then passes -1 colours to onToolbarSwatchReady, and posts onDelayedAdLoad
 * to a later turn of the main thread. That post is skipped if the screen is already finishing by
 * then. The other methods return fixed defaults for subclasses to override, and the Up item simply
 * finishes the screen.
 */
package com.selvario.kou.faouzia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base class of every audio screen: it inflates the screen's content through the setContentView() hook,
 * sets up the toolbar and the Up button, and calls the screen's hooks once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent (R.array.activity_000_classes) can be reached with Up. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * Returns true as soon as one listed parent class name loads with Class.forName. A
         * non-AndromoActivity, an empty name array or no loadable name gives false, and the theme
         * argument plays no part in the check.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Loading the class is the whole test; no activity is started here.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next parent
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs right after super.onCreate so the layout exists before the toolbar lookup
        // below.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // The layout toolbar is installed only when it really is a Toolbar and no action bar
            // exists yet, so an action bar already provided is kept as it is.
            if (toolbar instanceof Toolbar && getSupportActionBar() == null) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from the toolbar: -1 tells the screen to keep its theme's colours.
        onToolbarSwatchReady(-1, -1);
        // The post defers ad loading until the current main-thread work is done, and the
        // isFinishing check drops it for a screen that is already closing.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Falls back to the activity title when no action bar is installed, for example when
     * isToolbarEnabled returns false and no toolbar was adopted.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The default of no parents makes ParentChecker.isReachable return false, so Up stays hidden.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public void onDelayedAdLoad() {
    }

    /** Handles the menu items common to all screens; the screens' own items are already in the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean common) {
        // The inflater and the common flag are not used; the result is whatever the framework's
        // onCreateOptionsMenu returns for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (android.R.id.home) finishes this screen instead of starting a parent, so the screen
        // below it in the back stack shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
