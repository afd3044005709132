package com.evtatra.pestrepellentsound;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * The base of the app's screens: it sets the screen's layout and makes its Toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether the app has a screen of a given name: one that activity_000_classes lists.
     */
    static class ActivityChecker
    {
        boolean isEnabled(Context context, String name)
        {
            return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).contains(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The content is complete by now, so the screen can colour it to match the toolbar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleId);
        }
        else
        {
            setTitle(titleId);
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Given the toolbar's colour, and a custom colour or -1 for none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int customColor)
    {
    }

    /**
     * Called by the ad service once an ad may be loaded.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The screen's menu is inflated by then; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
