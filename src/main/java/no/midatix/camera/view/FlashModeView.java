/*
 * Holds the flash choice an app passes to the preview view.
 */
package no.midatix.camera.view;

public class FlashModeView {

    public enum FlashMode {
        OFF, ON, AUTO
    }
}
