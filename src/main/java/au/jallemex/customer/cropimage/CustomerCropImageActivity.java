package au.jallemex.customer.cropimage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The picture picked for a profile photo ("uri": a file path, or a content address when
 * "isLibrary"), shown whole. "Use photo" answers 888 with the picture under "result", as
 * Camera2Activity reads it for request 777; "Retake" goes back to the camera.
 */
public class CustomerCropImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);
        final String uri = getIntent().getStringExtra("uri");
        if (uri != null && !uri.isEmpty()) {
            Picasso.get().load(getIntent().getBooleanExtra("isLibrary", false) ? Uri.parse(uri) : Uri.fromFile(new File(uri)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerInside().into((ImageView) findViewById(R.id.iv_preview));
        }
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(888, new Intent().putExtra("result", uri));
                finish();
            }
        });
        findViewById(R.id.tv_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
