package au.jallemex.app.activity.newbooking;

import au.jallemex.app.activity.BaseActivity;

/**
 * All service categories, to start a booking ("addressSize").
 */
public class AllCategoriesActivity extends BaseActivity {
}
