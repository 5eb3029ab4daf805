package au.jallemex.app.annca.internal.controller;

import android.os.Bundle;
import android.util.Size;

/**
 * Drives one camera for a camera screen; T is the type of the camera ids.
 */
public interface CameraController<T> {

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void takePhoto();

    void switchCamera();

    T getCurrentCameraId();

    CameraManager getCameraManager();

    /**
     * The picture sizes a camera offers.
     */
    interface CameraManager {
        Size getPhotoSizeForQuality(int mediaQuality);
    }
}
