/*
 * Facade over a manual exposure configurator and an image recognizer, both created in the
 * constructor and held for the object's lifetime. Camera2LCCamera switches a capture request
 * builder to fixed manual exposure, Camera2LCcameraClean switches auto exposure and auto white
 * balance back on, and imageRecognition hands a camera Image to the recognizer and returns its
 * String result.
 */
package sdk.itri.com.itrisdklibrary;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Build;

public class LightCodeRecognition {

    private ImageRecognizer imageRecognizer ;

    public LightCodeRecognition(){
        exposureConfigurator = new ManualExposureConfigurator();
        imageRecognizer = new ImageRecognizer();
    }
    private ManualExposureConfigurator exposureConfigurator;

    /**
     * Passes through configure's result, so callers get null when the camera can't turn auto
     * exposure off or reports no exposure time range.
     */
    public CaptureRequest.Builder Camera2LCCamera(CaptureRequest.Builder builder, CameraCharacteristics characteristics) {
       return exposureConfigurator.configure(builder,characteristics);
    }

    public CaptureRequest.Builder Camera2LCcameraClean(CaptureRequest.Builder builder) {
        // Below API 21 the builder comes back unchanged; only the two auto modes are reset, so
        // manual exposure, fps and ISO keys set earlier stay on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable auto exposure, auto white balance
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
        return builder;
    }

    public String imageRecognition(Image image){
        return imageRecognizer.recognize(image);
    }
}
