/*
 * Opens the camera chosen from the system camera list onto a TextureView handed to the camera
 * screen, and runs a repeating preview on it. On takePhoto it captures one JPEG into an
 * ImageReader, whose listener writes the file and reports it back on the UI thread. onCreate must
 * run first to fetch the ids and create the texture view. onResume starts a background handler
 * thread and opens the camera once the texture exists, and onPause closes everything and stops the
 * thread. Camera callbacks and file writing run on that thread, and a one-permit semaphore keeps a
 * close from overlapping an open still in flight.
 */
package au.jallemex.app.annca.internal.controller.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.view.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Camera2 controller: previews the current camera in a TextureView of the camera screen and
 * takes JPEG photos at the configured quality into the app's pictures folder.
 */
public class Camera2Controller implements CameraController<String>, CameraController.CameraManager {
    private static final String TAG = "Camera2Controller";
    private final CameraView cameraView;
    private final ConfigurationProvider configurationProvider;
    private android.hardware.camera2.CameraManager manager;
    /**
     * Starts empty so the length checks elsewhere hold even when the id list could not be read.
     */
    private String[] cameraIds = new String[0];
    private int cameraIndex = 0;
    private TextureView textureView;
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    /**
     * Held from the open request until its callback reports opened, disconnected or failed, and
     * for the whole of closeCamera, so a close waits for a pending open.
     */
    private final Semaphore openCloseLock = new Semaphore(1);

    public Camera2Controller(CameraView cameraView, ConfigurationProvider configurationProvider) {
        this.cameraView = cameraView;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Activity activity = cameraView.getActivity();
        manager = (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // On failure the list stays empty, and openCamera then never opens a camera.
            cameraIds = manager.getCameraIdList();
        } catch (Exception e) {
            Log.e(TAG, "no camera list", e);
        }
        textureView = new TextureView(activity);
        cameraView.updateCameraPreview(textureView);
    }

    @Override
    public void onResume() {
        thread = new HandlerThread("camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        // After the first resume the surface already exists and the camera opens at once; the
        // first time, opening waits for the surface to become available.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            // With the handler cleared, openCamera returns early until the next onResume builds a
            // new thread.
            handler = null;
        }
    }

    @Override
    public String getCurrentCameraId() {
        // With no camera ids it answers "0" rather than indexing an empty array.
        return cameraIds.length > 0 ? cameraIds[cameraIndex] : "0";
    }

    @Override
    public CameraManager getCameraManager() {
        return this;
    }

    @Override
    public void switchCamera() {
        // Needs at least two cameras. With two, the index goes 0, 1, 0, and the device is closed
        // and reopened on the new id.
        if (cameraIds.length > 1) {
            cameraIndex = (cameraIndex + 1) % cameraIds.length;
            closeCamera();
            openCamera();
        }
    }

    /**
     * The JPEG sizes of the current camera ordered from largest to smallest; the quality picks
     * one along that list.
     */
    @Override
    public Size getPhotoSizeForQuality(int mediaQuality) {
        List<Size> sizes = new ArrayList<>();
        try {
            StreamConfigurationMap map = manager.getCameraCharacteristics(getCurrentCameraId()).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null && map.getOutputSizes(ImageFormat.JPEG) != null) {
                sizes.addAll(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
            }
        } catch (Exception e) {
            Log.e(TAG, "no picture sizes", e);
        }
        if (sizes.isEmpty()) {
            // An empty 0 x 0 size; openCamera raises each side to at least 1 when building the
            // reader.
            return new Size(0, 0);
        }
        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                // Pixel counts are compared as long with b before a, so the largest area comes
                // first.
                return Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight());
            }
        });
        // With nine sizes, last is 8. Highest takes index 0, the default branch (high, auto or any
        // other value) takes 2, medium 4, low 6 and lowest 8. With one size, every quality gets
        // index 0.
        int last = sizes.size() - 1;
        switch (mediaQuality) {
            case ConfigurationProvider.MEDIA_QUALITY_HIGHEST:
                return sizes.get(0);
            case ConfigurationProvider.MEDIA_QUALITY_MEDIUM:
                return sizes.get(last / 2);
            case ConfigurationProvider.MEDIA_QUALITY_LOW:
                return sizes.get(last * 3 / 4);
            case ConfigurationProvider.MEDIA_QUALITY_LOWEST:
                return sizes.get(last);
            default:
                return sizes.get(last / 4);
        }
    }

    private void openCamera() {
        Activity activity = cameraView.getActivity();
        // Without ids, a live handler thread or the camera permission it returns quietly. The
        // screen pauses and resumes the controller again once permission is granted.
        if (cameraIds.length == 0 || handler == null
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Size size = getPhotoSizeForQuality(configurationProvider.getMediaQuality());
        // The reader is rebuilt on every open, so a changed quality or camera takes effect after a
        // close and reopen. It holds one image at a time, and savePhoto closes each image so the
        // next capture can be acquired.
        imageReader = ImageReader.newInstance(Math.max(size.getWidth(), 1), Math.max(size.getHeight(), 1), ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Runs on the handler thread, so the file write stays off the UI thread.
                savePhoto(reader.acquireNextImage());
            }
        }, handler);
        try {
            // Taken before the request and released by whichever callback fires, or in the catch
            // when the request throws.
            openCloseLock.acquireUninterruptibly();
            manager.openCamera(getCurrentCameraId(), new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // startPreview is called while the lock is still held, so a waiting
                    // closeCamera only runs after the session has been requested.
                    startPreview();
                    openCloseLock.release();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                    openCloseLock.release();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    cameraDevice = null;
                    openCloseLock.release();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "camera not opened", e);
            openCloseLock.release();
        }
    }

    private void startPreview() {
        try {
            final Surface previewSurface = new Surface(textureView.getSurfaceTexture());
            // The session must include the reader surface as well as the preview, because
            // takePhoto later targets the reader surface within this same session.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    // closeCamera may have cleared the device while the session was being
                    // configured; the new session is then ignored.
                    if (cameraDevice == null) {
                        return;
                    }
                    session = captureSession;
                    try {
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(previewSurface);
                        // Continuous picture autofocus keeps the preview focused for the still
                        // shot.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "preview failed", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Log.e(TAG, "preview session not configured");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    @Override
    public void takePhoto() {
        // Does nothing until onConfigured has stored a session.
        if (cameraDevice == null || session == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            Integer orientation = manager.getCameraCharacteristics(getCurrentCameraId()).get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The JPEG rotation is set to the sensor's mounting angle, or 0 when unknown; the
            // device's own rotation is not added.
            builder.set(CaptureRequest.JPEG_ORIENTATION, orientation != null ? orientation : 0);
            // No capture callback is given: the image arrives only through the reader listener,
            // which calls savePhoto.
            session.capture(builder.build(), null, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "photo failed", e);
        }
    }

    private void savePhoto(Image image) {
        final Activity activity = cameraView.getActivity();
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when shared storage is unavailable, and the app's
        // internal files folder is then used. The name is IMG_ plus the current time in
        // milliseconds.
        final File file = new File(folder != null ? folder : activity.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A JPEG image has a single plane holding the compressed bytes, which are copied out
            // whole.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.write(bytes);
        } catch (Exception e) {
            Log.e(TAG, "photo not saved", e);
            // On failure the screen is never told; the finally still closes the image.
            return;
        } finally {
            image.close();
        }
        // onPhotoTaken starts an activity, so it is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraView.onPhotoTaken(file);
            }
        });
    }

    private void closeCamera() {
        // Waits for any open still in flight, then closes the session, device and reader in that
        // order. Each is left null so a later open starts fresh.
        openCloseLock.acquireUninterruptibly();
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        openCloseLock.release();
    }
}
