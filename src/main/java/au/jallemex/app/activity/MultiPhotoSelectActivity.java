package au.jallemex.app.activity;

/**
 * Picks several photos from the gallery; the camera screen reads its result by this request code.
 */
public class MultiPhotoSelectActivity extends BaseActivity {

    public static final int REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY = 1002;
}
