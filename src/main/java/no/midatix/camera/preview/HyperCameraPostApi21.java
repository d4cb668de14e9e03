/*
 * Drives a camera2 camera behind a TextureView and takes JPEG pictures with it. Once the view's
 * surface texture is available, initCamera picks a preview size, reports it, and opens the camera
 * at currentCameraIndex. The device state callback stores the opened device and starts a preview
 * session with a repeating request. takeHyperPicture replaces that session with a one-shot still
 * capture into a fresh ImageReader, handled on a background thread; onImageAvailable copies the
 * JPEG bytes and posts them to the main thread, and every capture outcome rebuilds the preview and
 * clears isShooting. mCameraDevice, mPreviewSize, currentRotation and flashMode are shared by the
 * preview and picture paths.
 */
package no.midatix.camera.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.midatix.camera.utils.HyperCameraSize;
import no.midatix.camera.utils.PreviewSizeUtil;
import no.midatix.camera.view.FlashModeView.FlashMode;

/**
 * Marks API 21 as the level the camera2 calls are compiled against.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HyperCameraPostApi21 extends TextureView implements HyperCameraPreview, TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {

    private static final String TAG = HyperCameraPostApi21.class.getSimpleName();

    /**
     * Positions in the array from CameraManager.getCameraIdList, not camera ids; position 0 is
     * used as the back camera and 1 as the front, and lens facing is not checked.
     */
    public static final int CAMERA_FACING_BACK_INDEX = 0;
    public static final int CAMERA_FACING_FRONT_INDEX = 1;

    private boolean isFocusing = false;
    /**
     * Gate against overlapping captures: set in takeHyperPicture and cleared on each completion,
     * failure and exception path in takePicture.
     */
    private boolean isShooting = false;

    /**
     * Read only when a still request is built, so a change applies to the next picture and never
     * to the running preview.
     */
    private FlashMode flashMode;
    /**
     * JPEG orientation in degrees, already passed through getCameraOrientation for the camera in
     * use.
     */
    private int currentRotation;

    private int currentCameraIndex;
    /**
     * Id resolved for the starting index; the open paths look the id up again from
     * currentCameraIndex each time.
     */
    private String currentCameraId;
    /**
     * Non-null only between onOpened and a release, disconnect or error; every capture path checks
     * it before use.
     */
    private CameraDevice mCameraDevice;
    private CameraPreviewCallback cameraPreviewCallback;
    private HyperCameraStateCallback mStateCallback;
    /**
     * Preview session and its request builder, both replaced each time startPreview runs.
     */
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest.Builder mPreviewBuilder;
    /**
     * Created lazily by the first takePicture and reused by later ones.
     */
    private HandlerThread pictureThread;

    /**
     * Chosen in initCamera; it sizes both the preview buffer and the JPEG ImageReader, so pictures
     * have the preview's resolution.
     */
    private Size mPreviewSize;

    public HyperCameraPostApi21(Context context, CameraPreviewCallback cameraPreviewCallback) {
        super(context);

        Log.i(TAG, "HyperCameraPostApi21 = " + currentCameraId);

        flashMode = FlashMode.OFF;

        this.cameraPreviewCallback = cameraPreviewCallback;

        mStateCallback = new HyperCameraStateCallback();
        // Registering the listener is what starts the camera: onSurfaceTextureAvailable calls
        // initCamera, and the camera is not opened here.
        setSurfaceTextureListener(this);

        currentCameraIndex = CAMERA_FACING_BACK_INDEX;
        currentCameraId = getCameraId(currentCameraIndex);
    }

    @Override
    public void releaseHyperCamera() {
        // Closing the device ends its sessions, and clearing the field makes takeHyperPicture,
        // startPreview and refreshPreview skip their work until onOpened runs again.
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    @Override
    public void startHyperCamera() {
    }

    @Override
    public void stopHyperPreview() {
    }

    @Override
    public void startHyperPreview() {
    }

    @Override
    public void takeHyperPicture() {
        Log.i(TAG, "takeHyperPicture iFocusing= " + isFocusing + " isShooting = " + isShooting);

        if(mCameraDevice != null) {
            // isShooting is set before the capture starts and is cleared once the capture has
            // completed or failed. Calls made while a capture is in flight are dropped.
            if (!isFocusing && !isShooting) {
                isShooting = true;

                takePicture();
            }
        }
    }

    @Override
    public void switchHyperCamera() {
        Log.i(TAG, "switchHyperCamera = " + currentCameraId);

        // The current device is closed before the other camera is opened.
        releaseHyperCamera();

        // Undoes the old camera's swap, so that a front camera's 270 is 90 again on the back one.
        currentRotation = getCameraOrientation(currentRotation);
        if (currentCameraIndex == CAMERA_FACING_BACK_INDEX) {
            currentCameraIndex = CAMERA_FACING_FRONT_INDEX;
        }
        else {
            currentCameraIndex = CAMERA_FACING_BACK_INDEX;
        }

        // Applies the swap for the new camera: on API 22, going from back to front with 90, the
        // first call leaves 90 because the index is still back, and this call turns it into 270.
        currentRotation = getCameraOrientation(currentRotation);
        // initCamera picks a fresh preview size for the new camera and opens it; the preview
        // resumes from onOpened.
        initCamera(getCameraId(currentCameraIndex));
    }

    @Override
    public void changeHyperOrientation(int rotation) {
        if(mCameraDevice != null) {
            // For example, on API 21 with the front camera, a rotation of 90 is stored as 270.
            // While no device is open the call is ignored, so a rotation given before onOpened is
            // not kept.
            if (currentRotation != getCameraOrientation(rotation)) {
                currentRotation = getCameraOrientation(rotation);
            }
        }
    }

    @Override
    public void changeHyperFlashMode(FlashMode flashMode) {
        // Only stored here; getFlashMode maps it when the next picture is built.
        this.flashMode = flashMode;
    }

    @Override
    public int getHyperNumberOfCameras() {
        Log.i(TAG, "getHyperNumberOfCameras");

        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Count of camera2 ids; if the list cannot be read, 1 is reported.
            return manager.getCameraIdList().length;

        } catch (CameraAccessException e) {
            Log.e(TAG, "" + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    @Override
    public void postDelayed(final Runnable r, final int delayMillis) {
        // Plain delegation to View, so that the View methods also satisfy the preview interface.
        super.postDelayed(r, delayMillis);
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable = " + currentCameraId);

        // Opening waits for the texture because startPreview needs isAvailable() and the
        // SurfaceTexture, and initCamera needs the laid-out width and height.
        initCamera(getCameraId(currentCameraIndex));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed");
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onImageAvailable(final ImageReader reader) {
        Log.i(TAG, "onImageAvailable");

        // acquireLatestImage returns null when no image is queued, in which case there is nothing
        // to deliver.
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // A JPEG image carries its compressed bytes in a single plane.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();

        // The bytes are copied into a plain array because the buffer belongs to the image, which
        // is closed below before the main-thread runnable runs.
        final byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);

        // onHyperPictureTaken is always delivered on the main thread, whatever thread this
        // listener runs on.
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if(cameraPreviewCallback != null)
                    cameraPreviewCallback.onHyperPictureTaken(bytes, 0, false);
            }
        });

        if (image != null) {
            image.close();
        }
        // Each reader takes a single picture, so it is closed once that image is in.
        reader.close();
    }

    private void takePicture() {
        Log.i(TAG, "takePicture");

        if (mCameraDevice != null) {

            try {

                // The reader holds at most one image at the preview size.
                ImageReader reader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.JPEG, 1);

                // The session gets both the JPEG surface and a preview surface, but the request
                // below targets only the reader, so the preview gets no new frames during the
                // capture.
                List<Surface> outputSurfaces = new ArrayList<>(2);
                outputSurfaces.add(reader.getSurface());
                outputSurfaces.add(new Surface(getSurfaceTexture()));

                final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(reader.getSurface());
                captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

                captureBuilder.set(CaptureRequest.FLASH_MODE, getFlashMode(flashMode));
                // JPEG_ORIENTATION takes degrees in steps of 90, as produced by
                // getCameraOrientation.
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, currentRotation);

                // One background thread serves every picture, and onImageAvailable runs on it.
                if (pictureThread == null) {
                    pictureThread = new HandlerThread("TakePicture");
                    pictureThread.start();
                }
                final Handler backgroundHandler = new Handler(pictureThread.getLooper());
                // This view is the listener, so onImageAvailable runs on pictureThread.
                reader.setOnImageAvailableListener(this, backgroundHandler);

                // Capture callbacks run on pictureThread; each outcome restarts the preview and
                // reopens the isShooting gate, so startPreview is called from that thread.
                final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                        Log.i(TAG, "onCaptureCompleted");

                        startPreview();

                        isShooting = false;
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        Log.e(TAG, "onCaptureFailed");

                        // As after a completed capture, the preview session is rebuilt.
                        startPreview();

                        isShooting = false;
                    }
                };

                CameraCaptureSession.StateCallback captureStateCallback = new CameraCaptureSession.StateCallback() {

                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Log.i(TAG, "onConfigured");

                        try {
                            // A single capture, not a repeating one, so exactly one JPEG reaches
                            // the one-image reader.
                            session.capture(captureBuilder.build(), captureListener, backgroundHandler);

                        } catch (CameraAccessException e) {
                            Log.e(TAG, "takePicture = " + e.getMessage());
                            e.printStackTrace();
                            startPreview();
                            isShooting = false;
                        }

                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(TAG, "onConfigureFailed");
                        startPreview();
                        isShooting = false;
                    }
                };

                // Creating this session replaces the preview session; from here the preview stays
                // frozen until startPreview builds a new session.
                mCameraDevice.createCaptureSession(outputSurfaces, captureStateCallback, backgroundHandler);

            } catch (CameraAccessException e) {
                Log.e(TAG, "takePicture = " + e.getMessage());
                e.printStackTrace();
                // No new session was created, so the preview session is left running and only the
                // gate needs resetting.
                isShooting = false;
            }
        }
    }

    private void initCamera(String cameraId) {
        Log.i(TAG, "initCamera = " + cameraId);

        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Picks, among the sizes the camera can stream to a SurfaceTexture, one whose aspect
            // ratio is close to the view's; for a 1080 by 1920 view the target ratio is 0.5625.
            mPreviewSize = PreviewSizeUtil.getClosestRatioSizeAPI21(2000, map.getOutputSizes(SurfaceTexture.class), (float) getWidth() / getHeight());
            if (cameraPreviewCallback != null)
                cameraPreviewCallback.onPictureSizeChanged(new HyperCameraSize(mPreviewSize.getWidth(), mPreviewSize.getHeight()));

            // With a null handler the device callbacks arrive on the calling thread's looper,
            // which is the main thread when this runs from the surface texture callback.
            manager.openCamera(cameraId, mStateCallback, null);

        } catch (CameraAccessException e) {
            Log.e(TAG, "initCamera = " + e.getMessage());

            e.printStackTrace();

        } catch (SecurityException e) {
            Log.e(TAG, "initCamera = " + e.getMessage());

            e.printStackTrace();
        }
    }

    private void startPreview() {
        Log.i(TAG, "startPreview");

        // Called from onOpened and from the capture callbacks; a device, a live texture and a
        // chosen size are all needed to build the session.
        if (mCameraDevice != null && isAvailable() && mPreviewSize != null) {

            SurfaceTexture texture = getSurfaceTexture();
            // Makes the camera produce frames at mPreviewSize rather than at the view's size.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            Surface previewSurface = new Surface(texture);
            try {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            } catch (CameraAccessException e) {
                e.printStackTrace();
                return;
            }

            mPreviewBuilder.addTarget(previewSurface);

            try {

                // Creating a session closes the previous one, such as the still-capture session
                // after a picture.
                mCameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {

                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Log.i(TAG, "onConfigured");

                        // refreshPreview reads mPreviewSession, so it must be stored before that
                        // call.
                        mPreviewSession = session;
                        refreshPreview();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(TAG, "onConfigureFailed");
                    }
                }, null);

            } catch (CameraAccessException e) {
                Log.e(TAG, "" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void refreshPreview() {
        Log.i(TAG, "refreshPreview");

        if (mCameraDevice != null) {

            // Auto control lets the camera run its automatic exposure, focus and white balance on
            // preview frames.
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            HandlerThread thread = new HandlerThread("RefreshPreview");
            thread.start();
            Handler backgroundHandler = new Handler(thread.getLooper());

            try {
                // The repeating request keeps streaming frames to the texture until the session is
                // replaced or closed.
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, backgroundHandler);

            } catch (CameraAccessException e) {
                Log.e(TAG, "" + e.getMessage());
                e.printStackTrace();
            }
            // With no capture callback the session never uses this handler, so its thread can end.
            thread.quitSafely();
        }
    }

    private String getCameraId(int cameraIndex) {
        Log.i(TAG, "getCameraId = " + cameraIndex);

        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The index selects from the ids in the order CameraManager returns them.
            return manager.getCameraIdList()[cameraIndex];

        } catch (CameraAccessException e) {
            Log.e(TAG, "" + e.getMessage());
            e.printStackTrace();
            // "0" is returned when the id list cannot be read.
            return "0";
        }
    }

    private int getCameraOrientation(int rotation) {
        // Only on API 21 and 22, and only for the front camera, are 90 and 270 swapped; 0 and 180
        // pass through, and on later versions every rotation passes through.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (currentCameraIndex == CAMERA_FACING_FRONT_INDEX) {
                if (rotation == 90) {
                    return 270;

                } else if (rotation == 270) {
                    return 90;
                }
            }
        }

        return rotation;
    }

    private int getFlashMode(FlashMode flashMode) {

        // ON and AUTO both map to the torch; any other value, null included, gives FLASH_MODE_OFF.
        if (flashMode == FlashMode.ON) {
            return CaptureRequest.FLASH_MODE_TORCH;
        }
        else if (flashMode == FlashMode.AUTO) {
            return CaptureRequest.FLASH_MODE_TORCH; //TODO what to do in auto mode?
        }

        return CaptureRequest.FLASH_MODE_OFF;
    }

    /**
     * When the device opens, it is stored before the preview starts, because startPreview needs
     * it. On disconnect or error the device is closed and cleared, and the error is reported.
     */
    private class HyperCameraStateCallback extends CameraDevice.StateCallback {

        /**
         * Runs on the main thread, because openCamera was given a null handler from there.
         */
        public void onOpened(CameraDevice camera) {
            Log.i(TAG, "onOpened");

            mCameraDevice = camera;
            startPreview();
        }

        public void onDisconnected(CameraDevice camera) {
            Log.e(TAG, "onDisconnected");

            // The device is closed here as well, since the callback receives it even when the
            // field has been cleared.
            camera.close();
            mCameraDevice = null;
            if(cameraPreviewCallback != null)
                cameraPreviewCallback.onCameraError();
        }

        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "onError");

            camera.close();
            mCameraDevice = null;
            if(cameraPreviewCallback != null)
                cameraPreviewCallback.onCameraError();
        }
    }
}
