/*
 * Checks the size picker against one list under three ratios and width caps.
 */
package no.midatix.camera.utils;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import org.junit.Test;

public class PreviewSizeUtilTest {

    @Test
    public void picksClosestRatioWithinTheBoundAndTheLargestOfEquals() {
        Size[] sizes = {new Size(4032, 3024), new Size(640, 480), new Size(1280, 720), new Size(1920, 1080), new Size(1440, 1080)};

        assertEquals(new Size(1920, 1080), PreviewSizeUtil.getClosestRatioSizeAPI21(2000, sizes, 1080f / 1920f));
        // At 0.75, 640x480 and 1440x1080 tie exactly and the larger wins; 4032x3024 also ties but
        // is wider than 2000.
        assertEquals(new Size(1440, 1080), PreviewSizeUtil.getClosestRatioSizeAPI21(2000, sizes, 0.75f));
        // Ratio above 1 is inverted to 0.5625; 1920x1080 is wider than 1800, so 1280x720 wins.
        assertEquals(new Size(1280, 720), PreviewSizeUtil.getClosestRatioSizeAPI21(1800, sizes, 1920f / 1080f));
    }
}
