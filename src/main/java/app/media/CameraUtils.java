package app.media;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class CameraUtils {

    /**
     * Opens the first back-facing camera.
     */
    public static Camera open() {
        return Camera.open();
    }

    /**
     * The size is used for both preview and recording, so only preview sizes qualify. Picks the
     * one closest in height to the view's shorter side, among those within 0.1 of the view's
     * aspect ratio if any are.
     */
    public static Camera.Size chooseVideoSize(List<Camera.Size> videos, List<Camera.Size> previews, int width, int height) {
        List<Camera.Size> sizes = videos != null ? videos : previews;
        double ratio = (double) Math.max(width, height) / Math.min(width, height);
        int target = Math.min(width, height);
        Camera.Size best = null;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Camera.Size size : sizes) {
                if (!previews.contains(size)) continue;
                if (pass == 0 && Math.abs((double) size.width / size.height - ratio) > 0.1) continue;
                if (best == null || Math.abs(size.height - target) < Math.abs(best.height - target)) best = size;
            }
        }
        return best;
    }

    /**
     * A new video file (type 2) in the app's "Mav" pictures folder; null for other types or when
     * the folder cannot be made.
     */
    public static File getOutputFile(int type) {
        if (type != 2) return null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mav");
        if (!dir.exists() && !dir.mkdirs()) return null;
        return new File(dir, "mav_gallery_" + Calendar.getInstance().getTimeInMillis() + ".mp4");
    }

    /**
     * Degrees to pass to Camera.setDisplayOrientation for the first camera facing cameraFacing.
     */
    public static int getDisplayRotation(Activity activity, int cameraFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) break;
        }
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        return (info.orientation - degrees + 360) % 360;
    }
}
