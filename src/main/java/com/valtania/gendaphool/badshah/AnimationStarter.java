/*
 * Runnable that starts an Animation on a View when run, holding the view only through a weak
 * reference so a pending task does not keep it alive.
 */
package com.valtania.gendaphool.badshah;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();

        // The view may have been collected since construction; either missing piece makes run a
        // no-op.
        if (view == null || animation == null) {
            return;
        }
        if (view.getVisibility() == View.GONE) {
            // Gone views are not animated.
            return;
        }
        view.startAnimation(animation);
    }
}
