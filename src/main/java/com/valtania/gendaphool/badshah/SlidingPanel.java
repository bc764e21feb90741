/*
 * Lays out children in a LinearLayout and, on construction, reads an animation length from layout
 * attributes and loads a fade animation. A nested SavedState carries one int through a Parcel, and
 * a listener sets the panel to GONE when an animation it is attached to finishes.
 */
package com.valtania.gendaphool.badshah;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {


    /**
     * Animation length in milliseconds. The constructor overwrites it with the layout attribute,
     * or with 300 when the attribute is absent.
     */
    private int duration = 300;
    private boolean collapsed = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled attributes must be read before recycle is called, because the TypedArray
        // cannot be used after that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // 300 ms is used when the layout leaves the animation length unset.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        a.recycle();

        // The animation is loaded once per panel and kept in fadeAnimation for reuse.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Carries one int across a save and restore through a Parcel, next to the superclass state.
     */
    static class SavedState extends View.BaseSavedState {
        int savedValue;

        private SavedState(Parcel source) {
            super(source);

            // Fields must be read in the order writeToParcel writes them: the superclass state
            // first, then this int.
            savedValue = source.readInt();
        }

        /**
         * Called to write your state to the parcel.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(savedValue);
        }

        /**
         * Android finds this creator by its name, CREATOR, when it rebuilds a SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SlidingPanel.SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when an animation this listener is attached to ends. Hiding the panel at that
            // point lets the animation play out before the layout removes the panel's space.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

}
