/*
 * Grid layout manager that can raise its column count to suit the RecyclerView it is attached to.
 * Each attach recomputes from the constructor's count. If the view has no width yet, a one-shot
 * global layout listener repeats the computation after layout. When ScreenUtils allows adjustment,
 * the count chosen is the one whose column width comes closest to the smallest screen width
 * divided by the base count.
 */
package com.valtania.gendaphool.badshah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so that the manager does not keep a detached view alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Mirrors the count last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor. Each attach widens from it, not from an already widened
     * count.
     */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Returns spanCount unchanged when no view is attached, when the width is still zero, or when
     * ScreenUtils says not to adjust. Otherwise it tries spanCount through spanCount + 8, keeps
     * the count whose column width is nearest the target, and stops once the distance grows.
     * Example: spanCount 2 and smallest width 360 give a target of 180. With width 720 it tries
     * 2→360 (180), 3→240 (60), 4→180 (0) and 5→144 (36, which is larger), then returns 4.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Each zero-width call registers a new listener, which computes again once layout has
            // given the view a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            int computedSpanCount;
            if (ScreenUtils.shouldAdjustColumns(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int targetColumnWidth = ScreenUtils.getSmallestScreenWidth(context) / spanCount;
                computedSpanCount = spanCount;
                int minDistance = Integer.MAX_VALUE;
                int lastDistance = Integer.MAX_VALUE;
                for (int extraSpans = 0; extraSpans < 9; ++extraSpans) {
                    int extraSpanCount = spanCount + extraSpans;
                    int columnWidth = recyclerViewWidth / extraSpanCount;
                    int distance = Math.abs(columnWidth - targetColumnWidth);
                    // An equal distance does not replace the earlier, smaller count.
                    if (distance < minDistance) {
                        minDistance = distance;
                        computedSpanCount = extraSpanCount;
                    } else if (distance > lastDistance) {
                        // Span count has reached minimum distance and next will take us further from it. We're done.
                        break;
                    }
                    lastDistance = distance;
                }
            } else {
                computedSpanCount = spanCount;
            }

            return computedSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<>(view);

        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            super();

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so that it fires only once. The older removal
            // method is used below Jelly Bean, where removeOnGlobalLayoutListener does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
