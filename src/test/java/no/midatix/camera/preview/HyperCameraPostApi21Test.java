/*
 * Tests HyperCameraPostApi21 through its public calls, with the test instance as its callback:
 * setUp shows the view through HyperCameraExample.show, and the callbacks record reported sizes,
 * delivered pictures and errors. Each test drives the view, runs settle so posted work completes,
 * then checks those records or the requests StandInCamera kept.
 */
package no.midatix.camera.preview;

import static no.midatix.camera.example.HyperCameraExample.settle;
import static no.midatix.camera.example.HyperCameraExample.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

import no.midatix.camera.stubs.StandInCamera;
import no.midatix.camera.utils.HyperCameraSize;
import no.midatix.camera.view.FlashModeView.FlashMode;

@RunWith(RobolectricTestRunner.class)
public class HyperCameraPostApi21Test implements CameraPreviewCallback {

    private final List<String> sizes = new ArrayList<>();
    private final List<byte[]> pictures = new ArrayList<>();
    private int errors;
    private HyperCameraPostApi21 view;

    @Before
    public void setUp() {
        view = show(this);
    }

    @Override
    public void onHyperPictureTaken(byte[] data, int rotation, boolean mirror) {
        // Pictures must reach the app on the main looper, whatever thread captured them.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        // Rotation 0 is expected in every test, even where the still request's JPEG_ORIENTATION is
        // 90 or 270.
        assertEquals(0, rotation);
        assertEquals(false, mirror);
        pictures.add(data);
    }

    @Override
    public void onPictureSizeChanged(HyperCameraSize size) {
        sizes.add(size.width + "x" + size.height);
    }

    @Override
    public void onCameraError() {
        errors++;
    }

    private CaptureRequest takePicture() {
        view.takeHyperPicture();
        settle();
        return StandInCamera.lastCapture;
    }

    @Test
    public void previewShowsClosestRatioSizeInTheViewsTexture() {
        // One size report so far: the 1080x1920 view gives target 0.5625, which 1920x1080 matches
        // exactly.
        assertEquals(List.of("1920x1080"), sizes);
        // The repeating preview request must draw into the view's own SurfaceTexture.
        Surface target = StandInCamera.lastRepeating.getTargets().iterator().next();
        assertSame(view.getSurfaceTexture(), shadowOf(target).getSurfaceTexture());
    }

    @Test
    public void pictureDeliversJpegOfPreviewSizeAndRestartsPreview() throws Exception {
        CaptureRequest preview = StandInCamera.lastRepeating;
        // Two calls before one settle: the second is dropped while the first is in flight, so only
        // one picture arrives.
        view.takeHyperPicture();
        view.takeHyperPicture();
        settle();

        assertEquals(1, pictures.size());
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(pictures.get(0)));
        // The JPEG has the preview size because StandInCamera writes each frame at the
        // ImageReader's size.
        assertEquals("1920x1080", jpeg.getWidth() + "x" + jpeg.getHeight());
        // A new repeating request shows the preview was restarted after the picture.
        assertNotSame(preview, StandInCamera.lastRepeating);
    }

    @Test
    public void failedCaptureRestartsPreviewAndTakesTheNextPicture() {
        CaptureRequest preview = StandInCamera.lastRepeating;
        // The next session the view asks for fails to configure; the preview must still restart
        // and the next picture must still work.
        StandInCamera.failNextSession = true;
        takePicture();
        assertNotSame(preview, StandInCamera.lastRepeating);

        takePicture();
        assertEquals(1, pictures.size());
    }

    @Test
    public void picturesKeepOneBackgroundThread() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        takePicture();
        takePicture();

        int alive = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new thread with either name gets up to a second to finish; exactly one may
            // remain, so pictures must not each leave a thread running.
            if (!before.contains(thread) && thread.getName().matches("TakePicture|RefreshPreview")) {
                thread.join(1000);
                alive += thread.isAlive() ? 1 : 0;
            }
        }
        assertEquals(1, alive);
    }

    @Test
    public void pictureIsDroppedWithoutAnOpenCamera() {
        // A view never given a texture has no open camera, and its picture request must be ignored
        // without throwing, as must the shown view's after release.
        new HyperCameraPostApi21(RuntimeEnvironment.getApplication(), this).takeHyperPicture();
        view.releaseHyperCamera();
        view.takeHyperPicture();
        settle();

        assertEquals(0, pictures.size());
    }

    @Test
    public void switchOpensTheOtherCamera() {
        view.switchHyperCamera();
        settle();
        takePicture();

        assertEquals(List.of("1920x1080", "1280x720"), sizes);
        assertEquals(1, pictures.size());
    }

    @Test
    public void flashModeReachesTheStillRequest() {
        view.changeHyperFlashMode(FlashMode.ON);
        // ON and AUTO both reach the still request as FLASH_MODE_TORCH; OFF gives FLASH_MODE_OFF.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) takePicture().get(CaptureRequest.FLASH_MODE));
        view.changeHyperFlashMode(FlashMode.AUTO);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) takePicture().get(CaptureRequest.FLASH_MODE));
        view.changeHyperFlashMode(FlashMode.OFF);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) takePicture().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void orientationIsTakenOnlyWhileACameraIsOpen() {
        view.changeHyperOrientation(90);
        view.releaseHyperCamera();
        // Arrives with no camera open and is ignored, so the camera reopened by the switch still
        // gets 90.
        view.changeHyperOrientation(180);
        view.switchHyperCamera();
        settle();

        assertEquals(90, (int) takePicture().get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void orientationSwapsForTheFrontCameraOnApi22() {
        onApi22(() -> view.changeHyperOrientation(90));
        assertEquals(90, (int) takePicture().get(CaptureRequest.JPEG_ORIENTATION));
        view.switchHyperCamera();
        settle();
        // On the front camera 90 is sent as 270 and 270 as 90, while the back camera above kept 90
        // unchanged.
        onApi22(() -> view.changeHyperOrientation(90));
        assertEquals(270, (int) takePicture().get(CaptureRequest.JPEG_ORIENTATION));
        onApi22(() -> view.changeHyperOrientation(270));
        assertEquals(90, (int) takePicture().get(CaptureRequest.JPEG_ORIENTATION));
        view.releaseHyperCamera();
        onApi22(() -> view.switchHyperCamera());
        assertEquals(270, (int) takePicture().get(CaptureRequest.JPEG_ORIENTATION));
    }

    /** Runs a call as on API 22; Robolectric's camera shadow can't close a camera then, so the call must not. */
    private void onApi22(Runnable call) {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        call.run();
        // Restored before settle, so only the direct call sees API 22 and the work it posts runs
        // at the test's own level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        settle();
    }

    @Test
    public void numberOfCamerasIsTheIdListsLength() {
        assertEquals(2, view.getHyperNumberOfCameras());
    }

    @Test
    public void disconnectReportsCameraError() {
        CameraManager manager = (CameraManager) view.getContext().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).triggerDisconnect();
        settle();

        assertEquals(1, errors);

        // This picture, asked for after the disconnect, delivers nothing; the switch reopens a
        // camera and the next picture is the only one delivered.
        view.takeHyperPicture();
        view.switchHyperCamera();
        settle();
        takePicture();
        assertEquals(1, pictures.size());
    }
}
