/*
 * Builds seven menu entries and points each at this one click handler, which picks the screen to
 * open by the clicked view's id. onClick only acts on the ids handled in its switch, and no entry
 * here calls finish(), so the menu stays below whichever screen it opens.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.app.MainApplication;

/**
 * The menu, opened from the dashboard's and the bookings list's menu button: the worker's profile,
 * messages with the office, bookings, calendar, notifications, a new booking when the company
 * allows it, and logout.
 */
public class HomesActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homes);
        // Every id in this array needs a matching view in activity_homes, because a null from
        // findViewById would throw on setOnClickListener.
        int[] entries = {R.id.tv_profile, R.id.tv_messages, R.id.tv_bookings, R.id.tv_calendar, R.id.tv_notifications, R.id.tv_new_booking, R.id.tv_logout};
        for (int entry : entries) {
            findViewById(entry).setOnClickListener(this);
        }
        // Allow field worker to create new booking, as the dashboard's menu does
        if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isAllow_fieldworker_add_booking()) {
            findViewById(R.id.tv_new_booking).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.tv_messages:
                startActivity(new Intent(this, ContractorMessagesActivity.class));
                break;
            case R.id.tv_bookings:
                startActivity(new Intent(this, BottomBarBookingActivity.class));
                break;
            case R.id.tv_calendar:
                startActivity(new Intent(this, CalendarActivity.class));
                break;
            case R.id.tv_notifications:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case R.id.tv_new_booking:
                Intent intent = new Intent(this, SearchOrCreateCustomerActivity.class);
                // Only this entry sends an extra: "booking" under the key
                // "isBookingInvoiceEstimate", which tells the customer screen what kind of record
                // it starts.
                intent.putExtra("isBookingInvoiceEstimate", "booking");
                startActivity(intent);
                break;
            case R.id.tv_logout:
                // Logout goes through Utils.logOutUser with all three flags false; the menu itself
                // is not closed here.
                Utils.logOutUser(false, false, false);
                break;
        }
    }
}
