package au.jallemex.app.activity;

/**
 * The field worker's month calendar, opened from the dashboard.
 */
public class CalendarActivity extends BaseActivity {
}
