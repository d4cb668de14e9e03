/*
 * Immutable pixel width and height, reported to the app when the preview size changes.
 */
package no.midatix.camera.utils;

/**
 * A picture or preview size in pixels.
 */
public class HyperCameraSize {

    public final int width;
    public final int height;

    public HyperCameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
