/*
 * Callbacks from a preview view to the app: a taken picture, a changed size, or a camera error.
 */
package no.midatix.camera.preview;

import no.midatix.camera.utils.HyperCameraSize;

/**
 * Implemented by the app to hear from a camera preview view.
 */
public interface CameraPreviewCallback {

    void onHyperPictureTaken(byte[] data, int rotation, boolean mirror);

    void onPictureSizeChanged(HyperCameraSize size);

    void onCameraError();
}
