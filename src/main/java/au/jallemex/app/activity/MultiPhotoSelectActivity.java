/*
 * Lists the paths of recent gallery photos as a multiple-choice list, and on Done returns the
 * checked ones to the caller. The caller's question id and position are copied back unchanged, so
 * the result can be matched to the question that asked for it.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.jallemex.app.R;
import au.jallemex.app.annca.internal.ui.BaseAnncaActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks several photos from the gallery; the camera screen reads its result by this request code:
 * RESULT_OK with the paths as "images", "fromMultiselect" and the question extras it was opened
 * with.
 */
public class MultiPhotoSelectActivity extends BaseActivity {

    public static final int REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_photo_select);
        final List<String> photos = new ArrayList<>();
        for (Uri photo : BaseAnncaActivity.recentPhotos(this)) {
            // Uri.getPath keeps only the path part, so the list holds file paths, and index i in
            // photos is row i in the ListView.
            photos.add(photo.getPath());
        }
        final ListView lv_photos = findViewById(R.id.lv_photos);
        lv_photos.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, photos));
        findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> images = new ArrayList<>();
                // Positions that were never checked read false from this array, so looping over
                // every index of photos finds exactly the checked rows.
                SparseBooleanArray checked = lv_photos.getCheckedItemPositions();
                for (int i = 0; i < photos.size(); i++) {
                    if (checked.get(i)) {
                        images.add(photos.get(i));
                    }
                }
                Intent result = new Intent()
                        .putStringArrayListExtra("images", images)
                        .putExtra("fromMultiselect", true)
                        .putExtra("QuestionsId", getIntent().getIntExtra("QuestionsId", 0))
                        .putExtra("QuestionsPosition", getIntent().getIntExtra("QuestionsPosition", -1));
                // Checking nothing still returns the extras, but under RESULT_CANCELED; for
                // example, two checked photos give RESULT_OK with a two-item "images" list.
                setResult(images.isEmpty() ? RESULT_CANCELED : RESULT_OK, result);
                finish();
            }
        });
    }
}
