package au.jallemex.customer.activity;

import au.jallemex.app.activity.BaseActivity;

/**
 * Picks an address on the map ("latitude", "longitude", "place_type", "isFromSearch").
 */
public class SearchAddressOnMapActivity extends BaseActivity {
}
