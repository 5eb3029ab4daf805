package au.jallemex.app.activity;

/**
 * Searches the bookings, opened from the action bar.
 */
public class SearchActivity extends BaseActivity {
}
