/*
 * Acts as both the settings source and the display for the camera controller the subclass creates.
 * The controller reads quality and extras from it, and calls back into it with the preview view
 * and each saved file. Lifecycle calls are forwarded to the controller, and a pause followed by a
 * resume reopens the camera whenever a new permission or quality needs it. The gallery strip is
 * filled from MediaStore once, at creation.
 */
package au.jallemex.app.annca.internal.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.MultiPhotoSelectActivity;
import au.jallemex.app.annca.internal.GalleryRecyclerViewAdapter2;
import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.view.CameraView;
import au.jallemex.app.annca.internal.ui.preview.PreviewActivity;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera screen: the controller's preview, a shutter, the recent gallery photos, a gallery
 * picker and the photo quality choice. A taken photo goes to the preview screen (request 1001);
 * the subclass passes the results back to the screen that opened the camera. Extras read:
 * QuestionsId, QuestionsPosition, CustomerPropertiesFieldsValue, isProfile, isCustomer,
 * video_file_size, minimum_video_duration.
 */
public abstract class BaseAnncaActivity<T> extends AppCompatActivity implements ConfigurationProvider, CameraView {
    protected static final int REQUEST_PREVIEW_CODE = 1001;
    private static final int REQUEST_CAMERA_PERMISSION = 1003;
    private CameraController<T> cameraController;
    private FrameLayout fl_preview;
    /**
     * Starts at high, which the controller maps to its default branch, a quarter of the way down
     * from the largest JPEG size.
     */
    private int mediaQuality = MEDIA_QUALITY_HIGH;

    public abstract CameraController<T> createCameraController(CameraView view, ConfigurationProvider provider);

    protected abstract CharSequence[] getVideoQualityOptions();

    protected abstract CharSequence[] getPhotoQualityOptions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        // Looked up before the controller is made, because controller.onCreate calls
        // updateCameraPreview, which fills this frame.
        fl_preview = findViewById(R.id.fl_preview);
        cameraController = createCameraController(this, this);
        cameraController.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The controller's open returns early without this permission;
            // onRequestPermissionsResult restarts it once granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
        findViewById(R.id.tv_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraController.takePhoto();
            }
        });
        findViewById(R.id.tv_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraController.switchCamera();
            }
        });
        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_quality).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhotoQuality();
            }
        });
        findViewById(R.id.tv_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseAnncaActivity.this, MultiPhotoSelectActivity.class);
                // All extras of this screen, question ids included, are forwarded to the picker.
                intent.putExtras(getIntent());
                startActivityForResult(intent, MultiPhotoSelectActivity.REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY);
            }
        });
        RecyclerView rv_gallery = findViewById(R.id.rv_gallery);
        rv_gallery.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The recent photos are read once here. The adapter gets the question extras with the same
        // defaults used for the preview intent, 0 and -1.
        rv_gallery.setAdapter(new GalleryRecyclerViewAdapter2(recentPhotos(this), this, 0,
                getIntent().getBooleanExtra("isProfile", false), getIntent().getBooleanExtra("isCustomer", false),
                getIntent().getIntExtra("QuestionsId", 0), getIntent().getIntExtra("QuestionsPosition", -1),
                (CustomerPropertiesFieldsValue) getIntent().getParcelableExtra("CustomerPropertiesFieldsValue")));
    }

    /**
     * Paths of the latest photos on the device, newest first.
     */
    public static List<Uri> recentPhotos(Activity activity) {
        List<Uri> photos = new ArrayList<>();
        // Without read permission the result is an empty list rather than an error.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return photos;
        }
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // Rows come newest first by DATE_ADDED and stop at 30. The DATA column holds a file
            // path, which is parsed into a Uri as it stands.
            while (cursor != null && cursor.moveToNext() && photos.size() < 30) {
                photos.add(Uri.parse(cursor.getString(0)));
            }
        } catch (Exception e) {
            // A failed query returns whatever rows were already collected.
            e.printStackTrace();
        }
        return photos;
    }

    private void choosePhotoQuality() {
        final CharSequence[] options = getPhotoQualityOptions();
        new AlertDialog.Builder(this)
                .setTitle(R.string.quality)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only PhotoQualityOption items carry a quality; any other entry is
                        // ignored.
                        if (options[which] instanceof au.jallemex.app.annca.internal.ui.model.PhotoQualityOption) {
                            mediaQuality = ((au.jallemex.app.annca.internal.ui.model.PhotoQualityOption) options[which]).getMediaQuality();
                            // The pause and resume close and reopen the camera, so its image
                            // reader is rebuilt at the size for the new quality.
                            cameraController.onPause();
                            cameraController.onResume();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraController.onResume();
    }

    @Override
    protected void onPause() {
        // The camera is closed and its thread stopped before the activity's own onPause runs.
        cameraController.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the camera request reopens the camera; a refusal leaves the preview
        // empty.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraController.onPause();
            cameraController.onResume();
        }
    }

    @Override
    public void updateCameraPreview(View cameraPreview) {
        // Any earlier preview is removed, so the frame holds one preview filling it.
        fl_preview.removeAllViews();
        fl_preview.addView(cameraPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPhotoTaken(File photo) {
        Intent intent = PreviewActivity.newIntent(this, getMediaAction(), photo.getAbsolutePath());
        // The question extras are copied along so the preview's result can hand them back. Missing
        // ones become 0, -1 and null.
        intent.putExtra("QuestionsId", getIntent().getIntExtra("QuestionsId", 0));
        intent.putExtra("QuestionsPosition", getIntent().getIntExtra("QuestionsPosition", -1));
        intent.putExtra("CustomerPropertiesFieldsValue", (Parcelable) getIntent().getParcelableExtra("CustomerPropertiesFieldsValue"));
        startActivityForResult(intent, REQUEST_PREVIEW_CODE);
    }

    public Activity getActivity() {
        return this;
    }

    public CameraController<T> getCameraController() {
        return cameraController;
    }

    @Override
    public int getMediaAction() {
        return MEDIA_ACTION_PHOTO;
    }

    @Override
    public int getMediaQuality() {
        return mediaQuality;
    }

    @Override
    public long getVideoFileSize() {
        // 0 when the caller gave no size.
        return getIntent().getLongExtra("video_file_size", 0);
    }

    @Override
    public int getMinimumVideoDuration() {
        // -1 when the extra is absent.
        return getIntent().getIntExtra("minimum_video_duration", -1);
    }
}
