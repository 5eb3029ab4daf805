package au.jallemex.customer.activity;

import au.jallemex.app.activity.BaseActivity;

/**
 * The customer's profile.
 */
public class CustomerProfileActivity extends BaseActivity {
}
