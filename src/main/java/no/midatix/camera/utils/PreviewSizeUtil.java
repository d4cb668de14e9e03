/*
 * Chooses a camera output size for a preview by aspect ratio under a width cap, keeping the best
 * size and its ratio distance in one pass.
 */
package no.midatix.camera.utils;

import android.util.Size;

public class PreviewSizeUtil {

    /**
     * Returns the size no wider than maxWidth whose aspect is closest to ratio, the largest among
     * equally close ones. Sizes are compared shorter side over longer side, and so is ratio, so a
     * portrait view matches the camera's landscape sizes.
     */
    public static Size getClosestRatioSizeAPI21(int maxWidth, Size[] sizes, float ratio) {
        // Example: ratio 1920/1080 ≈ 1.78 becomes 0.5625, the same target as 1080/1920.
        float target = ratio > 1 ? 1 / ratio : ratio;
        Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Size size : sizes) {
            if (size.getWidth() > maxWidth) {
                continue;
            }
            float diff = Math.abs((float) Math.min(size.getWidth(), size.getHeight()) / Math.max(size.getWidth(), size.getHeight()) - target);
            if (diff < bestDiff || (diff == bestDiff && size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
                bestDiff = diff;
            }
        }
        // Null when sizes is empty or every size is wider than maxWidth.
        return best;
    }
}
