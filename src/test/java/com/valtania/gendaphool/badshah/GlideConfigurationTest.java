/*
 * Builds Glide's singleton for the test application, which applies the app's Glide configuration,
 * and reads Glide's private decodeFormat field by reflection to check that it is PREFER_ARGB_8888.
 */
package com.valtania.gendaphool.badshah;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleSetsDecodeFormat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Glide glide = Glide.get(context);
        // Throws NoSuchFieldException if Glide has no field of this name.
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }
}
