package au.jallemex.office.activity;

import au.jallemex.app.activity.BaseActivity;

/**
 * The office user's screen ("url", "fromNotification").
 */
public class OfficeUserActivity extends BaseActivity {
}
