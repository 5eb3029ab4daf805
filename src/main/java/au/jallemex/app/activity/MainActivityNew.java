package au.jallemex.app.activity;

/**
 * The start screen of the app's other flavour, opened from its notifications.
 */
public class MainActivityNew extends BaseActivity {
}
