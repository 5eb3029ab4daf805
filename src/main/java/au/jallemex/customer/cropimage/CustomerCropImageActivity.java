package au.jallemex.customer.cropimage;

import au.jallemex.app.activity.BaseActivity;

/**
 * Crops a picked image ("uri", "isLibrary").
 */
public class CustomerCropImageActivity extends BaseActivity {
}
