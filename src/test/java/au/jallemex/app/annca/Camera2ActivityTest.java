/*
 * Tests the three ways the camera screen returns a result, each carrying the QuestionsId and
 * QuestionsPosition it was started with. camera() builds the screen for question 41 at position 2.
 * A photo taken or tapped in the strip goes to the preview screen, and confirmed plays that
 * preview's confirm result back to the camera. A gallery pick goes through
 * MultiPhotoSelectActivity instead. photoInTheGallery and tapInTheStrip are public and static, so
 * other tests can set up and pick the same photo.
 */
package au.jallemex.app.annca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.activity.MultiPhotoSelectActivity;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.annca.internal.ui.preview.PreviewActivity;

/**
 * The in-app camera hands back to the screen that opened it a picture taken (through the preview,
 * as 999), one tapped in its gallery strip, or those picked in the gallery (RESULT_OK), with the
 * question it was opened for.
 */
public class Camera2ActivityTest extends AppTestCase {

    /**
     * The photo is made before each test, and its path is what each result must carry.
     */
    private File photo;

    @Before
    public void aPhotoInTheGallery() throws Exception {
        photo = photoInTheGallery();
    }

    /** A photo in the device's media store, where the camera's gallery finds it. */
    public static File photoInTheGallery() throws Exception {
        // The camera's gallery reads the media store only when read permission is granted to the
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "tiles.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting the row yields a URI whose DATA column is read back as the photo's file path.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File photo;
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            photo = new File(cursor.getString(0));
        }
        // The folders on that path may not exist yet, so they are made before three bytes are
        // written, which gives the row a real file.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        return photo;
    }

    /** The gallery strip's first photo, tapped. */
    public static void tapInTheStrip(Camera2Activity camera) {
        RecyclerView strip = camera.findViewById(R.id.rv_gallery);
        RecyclerView.Adapter adapter = strip.getAdapter();
        // Exactly one photo must be listed; a view holder is created and bound straight from the
        // adapter, not taken from the RecyclerView's children, and its image is clicked.
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(strip, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.img).performClick();
    }

    private static Camera2Activity camera() {
        // 41 and 2 are the question values that every result must hand back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Camera2Activity.class).putExtra("QuestionsId", 41).putExtra("QuestionsPosition", 2);
        return Robolectric.buildActivity(Camera2Activity.class, intent).setup().get();
    }

    /** Confirms the photo on the preview screen that the camera opened; the camera reads its answer. */
    private static Intent confirmed(Camera2Activity camera) {
        ShadowActivity.IntentForResult preview = shadowOf(camera).getNextStartedActivityForResult();
        // The preview is started with request code 1001; its confirm result is passed back by
        // hand, after which the camera must finish with 999 and the same question values.
        assertEquals(1001, preview.requestCode);
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, preview.intent).setup().get();
        screen.findViewById(R.id.tv_confirm).performClick();
        shadowOf(camera).receiveResult(preview.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(camera.isFinishing());
        assertEquals(999, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(41, result.getIntExtra("QuestionsId", 0));
        assertEquals(2, result.getIntExtra("QuestionsPosition", -1));
        return result;
    }

    @Test
    public void aPictureTakenReturnsThroughThePreviewWithItsQuestion() {
        Camera2Activity camera = camera();
        // onPhotoTaken is called directly with the gallery file in place of a capture.
        camera.onPhotoTaken(photo);
        assertEquals(photo.getPath(), confirmed(camera).getStringExtra("file_path_arg"));
    }

    @Test
    public void aPhotoTappedInTheGalleryStripReturnsThroughThePreview() {
        Camera2Activity camera = camera();
        tapInTheStrip(camera);
        assertEquals(photo.getPath(), confirmed(camera).getStringExtra("file_path_arg"));
    }

    @Test
    public void photosPickedInTheGalleryReturnToTheCaller() {
        Camera2Activity camera = camera();
        camera.findViewById(R.id.tv_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MultiPhotoSelectActivity.REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY, gallery.requestCode);
        MultiPhotoSelectActivity select = Robolectric.buildActivity(MultiPhotoSelectActivity.class, gallery.intent).setup().get();
        ((ListView) select.findViewById(R.id.lv_photos)).setItemChecked(0, true);
        select.findViewById(R.id.tv_done).performClick();
        shadowOf(camera).receiveResult(gallery.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // The images list holds exactly that path, and fromMultiselect marks the gallery route.
        assertEquals(Arrays.asList(photo.getPath()), result.getStringArrayListExtra("images"));
        assertTrue(result.getBooleanExtra("fromMultiselect", false));
        assertEquals(41, result.getIntExtra("QuestionsId", 0));
    }
}
