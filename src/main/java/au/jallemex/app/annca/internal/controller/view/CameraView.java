package au.jallemex.app.annca.internal.controller.view;

import android.app.Activity;
import android.view.View;

import java.io.File;

/**
 * The screen a camera controller draws its preview in and reports taken photos to.
 */
public interface CameraView {
    Activity getActivity();

    void updateCameraPreview(View cameraPreview);

    void onPhotoTaken(File photo);
}
