/*
 * Opens MainActivity and checks its dashboard: the ad layout is hidden, the grid holds a single
 * "Audio Player" entry, the share menu item starts a chooser around a plain-text ACTION_SEND, and
 * clicking the entry starts AudioplayerActivity.
 */
package com.valtania.gendaphool.badshah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void dashboardShowsEntriesSharesAndStartsActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // setup() lays out the RecyclerView, so its children are the bound entries; exactly one is
        // expected.
        assertEquals(1, grid.getChildCount());
        TextView entry = (TextView) grid.getChildAt(0);
        assertEquals("Audio Player", entry.getText().toString());

        // Share is added to the options menu; choosing it starts the chooser.
        activity.onOptionsItemSelected(shadow.getOptionsMenu().findItem(R.id.share));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Check out the Badshah app.", send.getStringExtra(Intent.EXTRA_TEXT));

        entry.performClick();
        // Compared by a class name built from the package name, so the check expects the activity
        // in the app's own package.
        assertEquals(activity.getPackageName() + ".AudioplayerActivity",
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
