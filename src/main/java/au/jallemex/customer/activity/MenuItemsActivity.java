package au.jallemex.customer.activity;

import au.jallemex.app.activity.BaseActivity;

/**
 * The customer's menu ("fragmentType").
 */
public class MenuItemsActivity extends BaseActivity {
}
