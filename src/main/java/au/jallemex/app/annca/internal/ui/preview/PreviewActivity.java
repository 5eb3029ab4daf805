/*
 * Takes the file path from the intent built by newIntent, loads it into the image view, and
 * finishes with a result the caller reads in onActivityResult. Confirm echoes the path and the
 * question extras back, using 0, -1 and null for any that are missing. Retake only sets the
 * response code.
 */
package au.jallemex.app.annca.internal.ui.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows a photo just taken or picked. "Use photo" answers RESULT_OK with the file path and the
 * question extras it was opened with; "Retake" answers RESULT_CANCELED.
 */
public class PreviewActivity extends AppCompatActivity {
    public static final int ACTION_CONFIRM = 900;
    public static final int ACTION_RETAKE = 901;
    /**
     * Keys of the intent extras; FILE_PATH_ARG and RESPONSE_CODE_ARG are also used in the result.
     */
    private static final String MEDIA_ACTION_ARG = "media_action_arg";
    private static final String FILE_PATH_ARG = "file_path_arg";
    private static final String RESPONSE_CODE_ARG = "response_code_arg";

    public static Intent newIntent(Activity activity, int mediaAction, String filePath) {
        return new Intent(activity, PreviewActivity.class)
                .putExtra(MEDIA_ACTION_ARG, mediaAction)
                .putExtra(FILE_PATH_ARG, filePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);
        final String filePath = getIntent().getStringExtra(FILE_PATH_ARG);
        ImageView iv_preview = findViewById(R.id.iv_preview);
        // With no path the view stays empty, though confirm still answers with a null path.
        if (filePath != null) {
            // NO_CACHE reads the file each time and keeps it out of Picasso's memory cache; fit
            // and centerInside scale it inside the view.
            Picasso.get().load(Uri.fromFile(new File(filePath))).memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerInside().into(iv_preview);
        }
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent()
                        .putExtra(RESPONSE_CODE_ARG, ACTION_CONFIRM)
                        .putExtra(FILE_PATH_ARG, filePath)
                        .putExtra("QuestionsId", getIntent().getIntExtra("QuestionsId", 0))
                        .putExtra("QuestionsPosition", getIntent().getIntExtra("QuestionsPosition", -1))
                        .putExtra("CustomerPropertiesFieldsValue", (Parcelable) getIntent().getParcelableExtra("CustomerPropertiesFieldsValue"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.tv_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retake result carries only the response code, no path. Leaving by the back
                // button sets no result, so the caller then sees RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE_ARG, ACTION_RETAKE));
                finish();
            }
        });
    }
}
