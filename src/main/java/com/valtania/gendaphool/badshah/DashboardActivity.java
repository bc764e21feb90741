/*
 * Abstract base for dashboard screens, where subclasses decide whether the action bar title is
 * hidden and whether banner ads show. On creation it works out this screen's position among the
 * dashboard activity names, shows ads if asked, and then notifies AdManager whether or not ads
 * were shown. The options menu adds a share item that launches a share intent, while other items
 * go to ActionHandler before the superclass.
 */
package com.valtania.gendaphool.badshah;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView imageView;
    /**
     * Index of this activity in getActivityNames(), or -1 if it is not listed or has not been
     * computed yet.
     */
    int selectedIndex = -1;

    protected abstract boolean shouldHideActionBar();
    protected abstract boolean shouldShowAds();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else {
            // Matches the full class name against the package name plus each entry. In package a.b
            // with names Home and Music, class a.b.Music gets index 1. With no match the index
            // ends equal to size, which becomes -1. This is only done when the action bar is
            // shown.
            if (selectedIndex == -1) {
                String[] dashboardActivityNames = getActivityNames();
                String className = getClass().getName();
                String packagePrefix = getPackageName() + ".";
                int index = 0;
                int size = dashboardActivityNames.length;
                while (index < size) {
                    String actName = dashboardActivityNames[index];
                    if (!className.equals(packagePrefix + actName)) {
                        index++;
                    } else {
                        break;
                    }
                }
                // Not found among the dashboard activities.
                if (index >= size) {
                    index = -1;
                }
                selectedIndex = index;
            }
        }

        if (shouldShowAds()) {
            AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        }
        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code after the inflated items, and always shown in the action bar with its
        // icon.
        MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.share) {
            // ActionHandler gets the first chance, and the superclass handles the item only if
            // ActionHandler returns false.
            return ActionHandler.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        } else {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
