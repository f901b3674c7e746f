/*
 * Checks how AspectRatioImageView sizes itself around a 2:1 drawable when its fixedDimensions
 * attribute pins the width, the height or both inside an exactly sized parent.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view with a 200x100 drawable in a parent of the given size. */
    private static String measure(String fixedDimensions, int width, int height) {
        // fixedDimensions is passed in its string form, the way it would appear in a layout file.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimensions, fixedDimensions).build());
        Drawable drawable = new ColorDrawable(0xFF1565C0) {
            // These overrides give the drawable a 200x100 size, so the aspect ratio is 2:1; a
            // plain ColorDrawable reports no intrinsic size.
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresFromTheFixedDimensions() {
        // With the width kept at 300, the 2:1 ratio gives a height of 150, even when the height is
        // also fixed or the parent offers 400; with the height fixed at 120, the width becomes
        // 240.
        assertEquals("300x150", measure("width|height", 300, 300));
        assertEquals("300x150", measure("width", 300, 400));
        assertEquals("240x120", measure("height", 300, 120));
    }
}
