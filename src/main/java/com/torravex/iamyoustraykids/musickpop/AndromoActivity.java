package com.torravex.iamyoustraykids.musickpop;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toolbar;

import java.util.Locale;

/**
 * Base of the app's screens. It sets the screen's layout through {@link #setContentView()}, makes
 * the layout's toolbar the action bar, and calls the colour and delayed ad hooks once the screen
 * has built its views.
 */
public abstract class AndromoActivity extends Activity {
    private static final long AD_LOAD_DELAY_MS = 500L;

    /**
     * Tells whether the app's theme (the manifest's) is of a given kind, by its resource name.
     */
    public static class ThemeChecker {
        public boolean isTheme(Context context, String name) {
            int themeResId = context.getApplicationInfo().theme;
            if (themeResId == 0) {
                return false;
            }
            try {
                String themeName = context.getResources().getResourceEntryName(themeResId);
                return themeName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }

        // Posted, so both run after the subclass's onCreate has set up its views. There is no
        // image to take a swatch from, so the toolbar keeps the theme's colours (-1).
        View decorView = getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
            }
        });
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MS);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The toolbar's background and title colours; -1 means the theme's.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    /**
     * Called once, a little after the screen is created.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; it must hold the toolbar when {@link #isToolbarEnabled()}.
     */
    protected abstract void setContentView();
}
