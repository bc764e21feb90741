package com.valtania.gendaphool.badshah;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    public void widensColumnsOnlyWhenWiderThanSmallestWidth() {
        Context context = RuntimeEnvironment.getApplication();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        // Detached: the given count.
        assertEquals(2, manager.computeSpanCount(2));

        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, 900, 100);
        manager.recyclerView = new WeakReference<>(view);

        RuntimeEnvironment.setQualifiers("w400dp-h900dp-port-mdpi");
        assertEquals(2, manager.computeSpanCount(2));

        // Smallest width 400 px, view 900 px: target column 200, nearest is 5 columns.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp-land-mdpi");
        assertEquals(5, manager.computeSpanCount(2));

        // Attached again, as when a pager recreates its page: still widened from the given 2.
        manager.onAttachedToWindow(view);
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals(5, manager.getSpanCount());
    }
}
