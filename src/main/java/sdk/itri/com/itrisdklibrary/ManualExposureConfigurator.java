/*
 * Sets up a camera2 capture request for a short fixed exposure. After checking that auto exposure
 * can be turned off, it turns AE off, keeps auto white balance, then sets exposure time, a target
 * fps range and ISO from the camera characteristics, in that order. Each chosen value is appended
 * to the instance's log string, which grows across calls. sortRanges orders the fps ranges so the
 * fps step can scan them from highest to lowest.
 */
package sdk.itri.com.itrisdklibrary;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;

import java.util.Arrays;

public final class ManualExposureConfigurator {

    // collects a trace of the configured camera parameters
    private String log = "";

    /**
     * Returns null if AE off isn't in CONTROL_AE_AVAILABLE_MODES or the exposure range is missing. A
     * missing fps or ISO range still returns the builder, and below API 21 the builder is returned
     * untouched.
     */
    public final CaptureRequest.Builder configure(CaptureRequest.Builder builder, CameraCharacteristics characteristic) {

        // Camera2 keys don't exist below API 21, so the builder is returned as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Determine if manual control is supported on this device.
            boolean manualSensorSupported = false;
                final int[] modes = characteristic.get(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                for (int i = 0; i < modes.length; i++) {
                    if (modes[i] == CameraCharacteristics.CONTROL_AE_MODE_OFF) {
                        manualSensorSupported = true;
                        break;
                    }
                }
            // This return comes before any set call, so a device without AE off gets back null
            // with its builder untouched.
            if(!manualSensorSupported)return null;
            // config params
            //Turn auto exposure off, keep auto white balance
            builder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.CONTROL_AWB_MODE,CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // From here on the builder is already modified, so a null return at the exposure step
            // still leaves AE off on the caller's builder.
            try {
                log += "EXPOSURE:" ;
                Long maxExposureTime = characteristic.get(
                        CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper();
                // 200000 ns is 0.2 ms; a device whose maximum is 100000 ns gets 100000 instead.
                Long exposureTime = 200000L;// ns
                if (exposureTime > maxExposureTime)exposureTime = maxExposureTime;
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                log += "set exposure time " + exposureTime + "\n";
            } catch(NullPointerException e){
                log += "exposure time null\n";
                return null;
            }

            try {
                // Range.equals compares both bounds, so contains matches only an exact (30, 30)
                // entry.
                Range<Integer>[] ranges = characteristic.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                Range<Integer> fps_range = new Range<>(0, 0);
                Range<Integer> targetRange = new Range<>(30, 30);

                if (!Arrays.asList(ranges).contains(targetRange)) {
                    // Sorting leaves entries ordered by upper bound, so scanning from the end
                    // picks the largest upper bound at or below 30. Example: (7,30), (15,30),
                    // (24,24), (30,60) sorts to (24,24), (7,30), (15,30), (30,60), and (15,30) is
                    // chosen. If no entry qualifies, fps_range stays (0, 0), and that is what gets
                    // set.
                    ranges = sortRanges(ranges);
                    for (int i=ranges.length-1; i>=0; i--)
                        if (ranges[i].getUpper() <= 30) {
                            fps_range = ranges[i];
                            break;
                        }
                } else fps_range = targetRange;

                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps_range);
                log += "fps " + fps_range + "\n";
            } catch(NullPointerException e){
                log += "fps null\n";
            }

            try {
                log += "ISO:";
                Range<Integer> range = characteristic.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                log += " Range:" + range.toString() + "\n";
                Integer isoHigher =  range.getUpper();
                Integer isoLower = range.getLower();
                // Upper 1600 gives 1600, 100-2400 gives 625, 100-6400 gives 1625 and 100-12800
                // gives 2150.
                Integer ISO = 0;
                //Set ISO
                if (isoHigher <= 1600)
                    ISO = isoHigher;
                else if (isoHigher > 1600 && isoHigher < 3000)
                    ISO = (isoHigher + isoLower) / 4;
                else if (isoHigher >= 3000 && isoHigher < 8000)
                    ISO = (isoHigher + isoLower) / 4;
                else
                    ISO = (isoHigher + isoLower) / 6;

                builder.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                log += "set ISO " + ISO + "\n";
                // Both ISO outcomes return the builder, so a missing sensitivity range still
                // yields the exposure and fps settings.
                return builder;
            } catch (NullPointerException e) {
                log += "ISO null\n";
                return builder;
            }
        }
        return builder;
    }//end of configure

    /**
     * Sorts fps ranges by lower bound, then by upper bound.
     */
    private static Range<Integer>[] sortRanges(Range<Integer>[] ranges) {
        // Bubble sort. Smarter sorts could also be used.
        for (int i = ranges.length - 1; i > 0; i--) {
            // Stays true if a pass makes no swap, meaning the array is already ordered and later
            // passes can stop.
            boolean sorted = true;
            for (int j = 0; j < i; j++) {
                if (ranges[j].getLower() > ranges[j + 1].getLower()) {
                    sorted = false;
                    final Range<Integer> tmp = ranges[j];
                    ranges[j] = ranges[j + 1];
                    ranges[j + 1] = tmp;
                }
            }
            if (sorted) break;
        }
        // Bubble sort. Smarter sorts could also be used.
        for (int i = ranges.length - 1; i > 0; i--) {
            boolean sorted = true;
            for (int j = 0; j < i; j++) {
                // Swapping only on strict greater-than keeps this pass stable, so ranges with
                // equal upper bounds keep the lower-bound order from the first pass; the result is
                // by upper bound, ties by lower.
                if (ranges[j].getUpper() > ranges[j + 1].getUpper()) {
                    sorted = false;
                    final Range<Integer> tmp = ranges[j];
                    ranges[j] = ranges[j + 1];
                    ranges[j + 1] = tmp;
                }
            }
            if (sorted) break;
        }
        // The same array is sorted in place and returned.
        return ranges;
    }
}
