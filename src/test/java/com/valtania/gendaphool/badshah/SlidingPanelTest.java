/*
 * Checks three parts of SlidingPanel's support code: the animation duration read from XML
 * attributes, its saved state surviving two trips through a Parcel, and AnimationStarter animating
 * only views that are not GONE.
 */
package com.valtania.gendaphool.badshah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int duration(SlidingPanel panel) throws Exception {
        // duration is private, so it is read by reflection; renaming the field breaks this helper.
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void panelTakesItsDurationAndHidesWhenItsAnimationEnds() throws Exception {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "500").build());
        assertEquals(500, duration(panel));
        // Without the attribute the panel falls back to 300.
        assertEquals(300, duration(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));

        // The listener is given null and still sets the panel GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void savedStateSurvivesAParcel() {
        Parcel source = Parcel.obtain();
        // Writes the parcel in the order SavedState reads it, base view state first and then the
        // saved int; setDataPosition(0) rewinds before each read.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(source, 0);
        source.writeInt(42);
        source.setDataPosition(0);
        Parcel copy = Parcel.obtain();
        // Read, written again and read back, so both CREATOR and writeToParcel must keep the int.
        SlidingPanel.SavedState.CREATOR.createFromParcel(source).writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).savedValue);
    }

    @Test
    public void starterAnimatesOnlyAViewThatIsNotGone() {
        Animation animation = new AlphaAnimation(0f, 1f);
        View shown = new View(context);
        new AnimationStarter(shown, animation).run();
        assertSame(animation, shown.getAnimation());

        View gone = new View(context);
        gone.setVisibility(View.GONE);
        new AnimationStarter(gone, animation).run();
        assertNull(gone.getAnimation());
    }
}
