package au.jallemex.customer.activity;

import au.jallemex.app.activity.BaseActivity;

/**
 * The customer's sign-in with a booking number ("from_login").
 */
public class LoginWithBookingNumber extends BaseActivity {
}
