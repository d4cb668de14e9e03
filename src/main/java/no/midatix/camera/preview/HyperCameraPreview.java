/*
 * Controls a camera preview view from the app: the camera's and preview's lifecycle, still
 * capture, choice of camera, orientation and flash, with results coming back through
 * CameraPreviewCallback.
 */
package no.midatix.camera.preview;

import android.view.ViewGroup;

import no.midatix.camera.view.FlashModeView.FlashMode;

/**
 * What an app calls on a camera preview view.
 */
public interface HyperCameraPreview {

    void releaseHyperCamera();

    void startHyperCamera();

    void stopHyperPreview();

    void startHyperPreview();

    void takeHyperPicture();

    void switchHyperCamera();

    void changeHyperOrientation(int rotation);

    void changeHyperFlashMode(FlashMode flashMode);

    int getHyperNumberOfCameras();

    void postDelayed(Runnable r, int delayMillis);

    void setLayoutParams(ViewGroup.LayoutParams params);

    void destroy();
}
