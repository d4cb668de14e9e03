/*
 * Runs a sample app session under Robolectric: show builds an activity, registers cameras 0 and 1,
 * lays out a HyperCameraPostApi21 at 1080x1920 and hands it a texture, then run sets flash and
 * orientation, takes a picture, switches cameras and takes another. Each step that posts work is
 * followed by settle, so callbacks have arrived before StandInCamera's last requests are read.
 */
package no.midatix.camera.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Size;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import no.midatix.camera.preview.CameraPreviewCallback;
import no.midatix.camera.preview.HyperCameraPostApi21;
import no.midatix.camera.preview.HyperCameraPreview;
import no.midatix.camera.stubs.StandInCamera;
import no.midatix.camera.utils.HyperCameraSize;
import no.midatix.camera.view.FlashModeView.FlashMode;

/**
 * An app showing the camera preview, on the stand-in camera: mvn -B -q test -Dtest=HyperCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class HyperCameraExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;

        HyperCameraPreview preview = show(new CameraPreviewCallback() {
            @Override
            public void onHyperPictureTaken(byte[] data, int rotation, boolean mirror) {
                try {
                    // ImageIO.read gives null for bytes it can't decode; getWidth would then
                    // throw, and the catch rethrows it unchecked, failing the run.
                    BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(data));
                    System.out.println("picture: " + data.length + " bytes, JPEG " + jpeg.getWidth() + "x" + jpeg.getHeight() + ", rotation " + rotation + ", mirror " + mirror);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onPictureSizeChanged(HyperCameraSize size) {
                System.out.println("preview size: " + size.width + "x" + size.height);
            }

            @Override
            public void onCameraError() {
                System.out.println("camera error");
            }
        });

        System.out.println("cameras: " + preview.getHyperNumberOfCameras());
        // Set before the picture so the printed still request shows them; the test suite expects
        // FlashMode.ON there as FLASH_MODE_TORCH.
        preview.changeHyperFlashMode(FlashMode.ON);
        preview.changeHyperOrientation(90);
        takePicture(preview);
        preview.switchHyperCamera();
        // The switch reopens a camera through posted work, which must be drained before the next
        // picture is asked for.
        settle();
        takePicture(preview);
        preview.releaseHyperCamera();
    }

    private static void takePicture(HyperCameraPreview preview) {
        preview.takeHyperPicture();
        settle();
        // Set when the session receives the still; read before settle, it could still hold the
        // previous request, or null on the first picture.
        CaptureRequest still = StandInCamera.lastCapture;
        System.out.println("still request: FLASH_MODE " + still.get(CaptureRequest.FLASH_MODE) + ", JPEG_ORIENTATION " + still.get(CaptureRequest.JPEG_ORIENTATION));
    }

    /**
     * The host's part: a back camera "0" and a front camera "1", and the view laid out at 1080x1920
     * in an activity and given its texture, as the framework does at the first draw.
     */
    public static HyperCameraPostApi21 show(CameraPreviewCallback callback) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Against the 1080x1920 view, ratio 0.5625, 1920x1080 matches exactly while 1440x1080 and
        // 640x480 are 0.1875 off, so 1920x1080 is the first size reported.
        addCamera(manager, "0", new Size(4032, 3024), new Size(1920, 1080), new Size(1440, 1080), new Size(640, 480));
        // After a switch, 1280x720 matches 0.5625 exactly and 640x480 does not, so 1280x720 is
        // reported.
        addCamera(manager, "1", new Size(1280, 720), new Size(640, 480));

        HyperCameraPostApi21 view = new HyperCameraPostApi21(activity, callback);
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        settle();
        view.setSurfaceTexture(new SurfaceTexture(0));
        // The width and height passed are the 1080x1920 laid out by the settle above; before
        // layout they would be 0.
        view.onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        // Opening the camera and configuring its session run on loopers, so only after this settle
        // are the preview request and size report in place.
        settle();
        return view;
    }

    private static void addCamera(CameraManager manager, String id, Size... sizes) {
        // Only a stream configuration map of output sizes is set for each camera; other
        // characteristics, lens facing among them, stay unset.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Runs what the main looper and the library's background threads have been handed. */
    public static void settle() {
        // Four passes because idling one looper can post to another, such as a background thread
        // handing a result to the main thread; a longer chain would stay pending.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
