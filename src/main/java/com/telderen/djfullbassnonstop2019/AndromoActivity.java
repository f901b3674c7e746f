package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), and the
 * action bar shows its title and, when a parent screen can be reached, the up arrow.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeChecker {
        /**
         * True when the app's theme is named after the given theme, ignoring case.
         */
        public boolean hasTheme(Context context, String theme) {
            int themeRes = context.getApplicationInfo().theme;
            return (themeRes != 0) &&
                   context.getResources().getResourceEntryName(themeRes).toLowerCase().contains(theme.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && (getParentClassNamesArray().length > 0));
            }
        }
    }

    /**
     * Runs once the subclass has built its views, so it can colour them after the toolbar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(this, className);

                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * A background or tint of -1 means the theme's own colour.
     */
    protected void onToolbarSwatchReady(int background, int tint) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();
}
