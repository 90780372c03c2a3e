/*
 * Checks on a Robolectric canvas that RoundedBitmapDrawable scales a half-red, half-blue 10x10
 * bitmap into a given size with clipped corners, and that without a size it fills the whole
 * canvas.
 */
package com.briletia.dualapp.ui.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoundedBitmapDrawableTest {

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so any pixel the drawable does not paint
     * reads as Color.TRANSPARENT.
     */
    private static Bitmap draw(RoundedBitmapDrawable drawable, int width, int height) {
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(target));
        return target;
    }

    @Test
    public void drawsTheBitmapScaledIntoARoundedRectangle() {
        Bitmap source = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 5; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                source.setPixel(x, y, Color.BLUE);
            }
        }

        // Scaling 10 px to 40 is a factor of 4, so source column 5 lands at x 20: x 10 is red and
        // x 30 is blue. (0,0) and (39,0) fall in the radius-8 corners, and (45,10) and (20,25) lie
        // outside the 40x20 area.
        Bitmap drawn = draw(new RoundedBitmapDrawable(source, 40, 20).setRadius(8), 60, 30);
        assertEquals(Color.RED, drawn.getPixel(10, 10));
        assertEquals(Color.BLUE, drawn.getPixel(30, 10));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(39, 0));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(45, 10));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(20, 25));

        // With no size given, the canvas corners (0,0) and (29,29) keep their source colours, so
        // nothing is clipped there.
        Bitmap filled = draw(new RoundedBitmapDrawable(source), 30, 30);
        assertEquals(Color.RED, filled.getPixel(0, 0));
        assertEquals(Color.BLUE, filled.getPixel(29, 29));
    }
}
