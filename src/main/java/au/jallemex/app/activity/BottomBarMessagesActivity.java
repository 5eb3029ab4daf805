package au.jallemex.app.activity;

import android.content.Intent;

/**
 * The messages tab of the dashboard's bottom bar. UploadImageService tells it directly, through
 * onActivityResult, when a message has been sent.
 */
public class BottomBarMessagesActivity extends BaseActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("isDiscussionSend", false)) {
            recreate();
        }
    }
}
