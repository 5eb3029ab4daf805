/*
 * On each resume a worker thread may download the notifications, reads them from the database,
 * marks them all seen and then hands the list to the UI thread, which rebuilds the rows.
 * ll_notifications and bottomBar are set in onCreate, so onResume and showNotifications depend on
 * onCreate having run first.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.view.BottomNavigation;

import java.util.List;

/**
 * The field worker's notifications, newest first, opened from the dashboard's bell or from a push
 * ("comeFromNotification", which downloads them first). Showing them marks them seen; the unseen
 * ones are in bold. A notification about a booking opens it.
 */
public class NotificationActivity extends BaseActivity {

    LinearLayout ll_notifications;
    BottomNavigation bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ll_notifications = findViewById(R.id.ll_notifications);
        bottomBar = findViewById(R.id.bottom_nav);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomBar.setSelectedItem();
        bottomBar.setBookingsCount();
        // The flag comes from the launching intent, so a screen opened from a push downloads again
        // on every resume while connected; it is final so the thread can read it.
        final boolean download = getIntent().getBooleanExtra("comeFromNotification", false) && MainApplication.isConnected;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (download) {
                    // The download blocks this worker thread and finishes before the read below,
                    // so new notifications appear in this same pass.
                    HelloActivity.saveNotification();
                }
                final List<AllNotification> notifications = AllNotification.getAllNotifications();
                // The list was read before everything is marked seen, which lets the notifications
                // that were unseen still show in bold this time; on the next resume they show as
                // normal.
                AllNotification.setAllSeen();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotifications(notifications);
                    }
                });
            }
        }).start();
    }

    private void showNotifications(List<AllNotification> notifications) {
        // The whole list is rebuilt on each resume, so the old rows are removed first to avoid
        // duplicates.
        ll_notifications.removeAllViews();
        for (final AllNotification notification : notifications) {
            // With attachToRoot false the row takes the parent's layout params but is only added
            // by the explicit addView below.
            View row = LayoutInflater.from(this).inflate(R.layout.two_line_row, ll_notifications, false);
            TextView tv_title = row.findViewById(R.id.tv_title);
            tv_title.setText(notification.getMessage());
            tv_title.setTypeface(null, notification.isSeen() ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) row.findViewById(R.id.tv_value)).setText(notification.getCreated());
            // A booking id of 0 means the notification is not about a booking, so that row gets no
            // click handler.
            if (notification.getBooking_id() != 0) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NotificationActivity.this, BookingDetailesActivityNew.class);
                        intent.putExtra("bookingID", notification.getBooking_id());
                        startActivity(intent);
                    }
                });
            }
            ll_notifications.addView(row);
        }
    }
}
