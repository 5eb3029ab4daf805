package au.jallemex.app.activity.profile;

import au.jallemex.app.activity.BaseActivity;

/**
 * The field worker's profile.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * The new profile photo has been uploaded: the screen is built again to show it.
     */
    public void refreshImageProfile(String uri) {
        recreate();
    }
}
