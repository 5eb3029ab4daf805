package au.jallemex.app.activity;

/**
 * The home tab of the bottom bar.
 */
public class HomesActivity extends BaseActivity {
}
