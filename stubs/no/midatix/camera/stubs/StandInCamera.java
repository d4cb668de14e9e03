/*
 * Robolectric shadows that record the last still and repeating requests and write a gray JPEG into
 * each ImageReader a still request targets.
 */
package no.midatix.camera.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the camera device under Robolectric: shadows, registered in robolectric.properties,
 * that fill what Robolectric's camera2 shadows lack. A null handler for createCaptureSession means
 * the calling thread's looper, a session can be made to fail, and a still capture writes a plain
 * JPEG frame into each ImageReader that the request targets. The last still and repeating requests
 * are kept for callers to read.
 */
public class StandInCamera {

    private static final Map<ImageReader, byte[]> JPEGS = Collections.synchronizedMap(new WeakHashMap<>());

    public static volatile CaptureRequest lastCapture;
    public static volatile CaptureRequest lastRepeating;
    /** Set by a caller to make the next session fail to configure, as a device can. */
    public static volatile boolean failNextSession;

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {

        @Implementation(minSdk = 28)
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            CameraCaptureSession.StateCallback failing = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    callback.onConfigureFailed(session);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            };
            boolean fail = failNextSession;
            failNextSession = false;
            super.createCaptureSession(outputs, fail ? failing : callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {

        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastRepeating = request;
            // Returns a fixed 1 and never calls the callback, unlike Android, which returns a new
            // sequence id for each request and reports each frame's results.
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastCapture = request;
            for (Surface target : request.getTargets()) {
                // Only an ImageReader's surface (Robolectric's FakeSurface) takes a still frame.
                if (!target.getClass().getName().endsWith("$FakeSurface")) {
                    continue;
                }
                ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "this$0"), "imageReader");
                Bitmap frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                JPEGS.put(reader, jpeg.toByteArray());
                // Posting the reader's canvas makes a new image and calls its listener on its handler.
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
            // Only onCaptureCompleted is posted, and a null handler throws here, where Android
            // would use the calling thread's looper.
            handler.post(() -> callback.onCaptureCompleted(session, request, result));
            return 1;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {

        @RealObject
        private Object image;

        @Implementation
        protected android.media.Image.Plane[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.wrap(JPEGS.get((ImageReader) ReflectionHelpers.getField(image, "this$0")));
            return new android.media.Image.Plane[] {new android.media.Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
