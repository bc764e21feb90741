package com.valtania.gendaphool.badshah;

/**
 * The launcher: a dashboard of the app's screens, with its action bar.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected String[] getActivityNames() {
        return new String[] {"AudioplayerActivity"};
    }
}
