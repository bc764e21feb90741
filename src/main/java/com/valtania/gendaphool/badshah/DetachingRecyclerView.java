/*
 * Subclasses RecyclerView with the three standard view constructors, so it can be built in code or
 * inflated from layout XML.
 */
package com.valtania.gendaphool.badshah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches its adapter when it itself is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes swapAdapter remove and recycle the current item views while the
        // adapter is set to null.
        swapAdapter(null, true);
    }
}
