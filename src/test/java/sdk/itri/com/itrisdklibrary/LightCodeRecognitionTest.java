package sdk.itri.com.itrisdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class LightCodeRecognitionTest {

    private static final int[] MANUAL = {CameraCharacteristics.CONTROL_AE_MODE_OFF, CameraCharacteristics.CONTROL_AE_MODE_ON};
    private final LightCodeRecognition recognition = new LightCodeRecognition();
    private int cameras;

    @Test
    public void imageRecognitionReadsBandsHonouringStrides() {
        // 3 bright, 4 dark, 8 bright, 4 dark, 12 bright, 9 dark rows; the bytes between pixels
        // and after each row are of the opposite brightness
        int[] bands = {3, 4, 8, 4, 12, 9};
        int width = 8, pixelStride = 2, rowStride = width * pixelStride + 5, row = 0;
        ByteBuffer buffer = ByteBuffer.allocate(rowStride * 40);
        for (int band = 0; band < bands.length; band++)
            for (int n = 0; n < bands[band]; n++, row++)
                for (int i = 0; i < rowStride; i++) {
                    boolean pixel = i < width * pixelStride && i % pixelStride == 0;
                    buffer.put(row * rowStride + i, (byte) ((band % 2 == 0) == pixel ? 230 : 20));
                }
        assertEquals("0110111", recognition.imageRecognition(frame(width, 40, rowStride, pixelStride, buffer)));
    }

    @Test
    public void imageRecognitionOfEvenFrameIsNull() {
        assertNull(recognition.imageRecognition(frame(8, 40, 8, 1, ByteBuffer.wrap(new byte[8 * 40]))));
    }

    @Test
    public void camera2LCCameraSetsShortManualExposure() throws Exception {
        CaptureRequest.Builder builder = configure(MANUAL, new Range<>(1000L, 100000L), new Range<>(100, 1600),
                new Range<>(60, 60), new Range<>(15, 15));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(100000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(new Range<>(15, 15), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(1600, (int) builder.get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void camera2LCCameraIsNullWithoutManualModeOrExposureRange() throws Exception {
        Range<Integer> iso = new Range<>(100, 1600), fps = new Range<>(30, 30);
        assertNull(configure(new int[] {CameraCharacteristics.CONTROL_AE_MODE_ON}, new Range<>(1000L, 100000L), iso, fps));
        assertNull(configure(MANUAL, null, iso, fps));
    }

    @Test
    public void camera2LCcameraCleanTurnsAutoExposureBackOn() throws Exception {
        CaptureRequest.Builder builder = recognition.Camera2LCcameraClean(
                configure(MANUAL, new Range<>(1000L, 900000L), new Range<>(100, 1600), new Range<>(30, 30)));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Test
    public void fpsRangeIsExactThirtyElseFastestCappedAtThirtyElseZero() throws Exception {
        assertEquals(new Range<>(30, 30), fps(new Range<>(15, 60), new Range<>(30, 30), new Range<>(24, 24)));
        assertEquals(new Range<>(15, 30), fps(new Range<>(30, 60), new Range<>(15, 30), new Range<>(7, 24), new Range<>(10, 30)));
        assertEquals(new Range<>(15, 15), fps(new Range<>(60, 60), new Range<>(15, 15)));
        assertEquals(new Range<>(0, 0), fps(new Range<>(60, 60), new Range<>(30, 60)));
    }

    @Test
    public void isoFollowsTheUpperBound() throws Exception {
        assertEquals(1600, iso(new Range<>(100, 1600)));
        assertEquals(774, iso(new Range<>(100, 2999)));
        assertEquals(775, iso(new Range<>(100, 3000)));
        assertEquals(2150, iso(new Range<>(100, 12800)));
    }

    private Range<Integer> fps(Range<Integer>... ranges) throws Exception {
        return configure(MANUAL, new Range<>(1000L, 900000L), new Range<>(100, 1600), ranges)
                .get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
    }

    private int iso(Range<Integer> range) throws Exception {
        return configure(MANUAL, new Range<>(1000L, 900000L), range, new Range<>(30, 30))
                .get(CaptureRequest.SENSOR_SENSITIVITY);
    }

    /**
     * Opens a camera with these characteristics on Robolectric and configures its request. Like a
     * device on API 21 or 22, it reports its AE modes and no CONTROL_AVAILABLE_MODES.
     */
    private CaptureRequest.Builder configure(int[] aeModes, Range<Long> exposure, Range<Integer> iso,
            Range<Integer>... fps) throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, aeModes);
        if (exposure != null) shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposure);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, iso);
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        String id = String.valueOf(cameras++);
        shadowOf(manager).addCamera(id, characteristics);
        CameraDevice[] opened = new CameraDevice[1];
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { opened[0] = camera; }
            @Override public void onDisconnected(CameraDevice camera) {}
            @Override public void onError(CameraDevice camera, int error) {}
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        return recognition.Camera2LCCamera(opened[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW), characteristics);
    }

    private static Image frame(int width, int height, int rowStride, int pixelStride, ByteBuffer buffer) {
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
            @Override public void close() {}
        };
    }
}
