package au.jallemex.app.activity;

/**
 * The user guide, opened while the profile is not complete.
 */
public class UserGuide extends BaseActivity {
}
