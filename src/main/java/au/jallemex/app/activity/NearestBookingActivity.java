/*
 * Loads the signed-in worker's other stored bookings, works out each one's distance in kilometres
 * from the given booking, sorts them nearest first and shows them. The distances map, keyed by
 * booking id, is filled in the query loop and then read by both the comparator and each row bind.
 * A booking is added to the list only together with its distance, so every lookup finds an entry.
 */
package au.jallemex.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.bookingdetails.BookingsRepeatedAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The worker's other bookings in the database, nearest to the address of this one ("bookingID")
 * first, each with its straight-line distance from it by their coordinates; bookings without
 * coordinates (virtual ones) are left out. A row opens the booking's details.
 */
public class NearestBookingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.nearest_bookings);
        // A missing extra gives id 0; when no booking has that id, or nobody is signed in, the
        // screen closes before any query runs.
        Booking booking = Booking.getByID(getIntent().getIntExtra("bookingID", 0));
        if (booking == null || MainApplication.getLoginUser() == null) {
            finish();
            return;
        }
        final Map<Integer, Double> distances = new HashMap<>();
        ArrayList<Booking> bookings = new ArrayList<>();
        try {
            // The query matches the signed-in user's id and excludes this booking's own id, so the
            // booking never lists itself.
            for (Booking other : MainApplication.bookingDao.queryBuilder().where().eq(Booking.KEY_USER_ID, MainApplication.getLoginUser().getId())
                    .and().ne(Booking.KEY_ID, booking.getId()).query()) {
                // A location of exactly (0, 0) counts as no coordinates. When the current booking
                // has none, no other booking qualifies and the empty message shows.
                if ((booking.getLat() != 0 || booking.getLon() != 0) && (other.getLat() != 0 || other.getLon() != 0)) {
                    // The getDistance result is divided by 1000 before it is stored; for example,
                    // 2500 is kept as 2.5.
                    distances.put(other.getId(), BookingAttendancee.getDistance(booking.getLat(), booking.getLon(), other.getLat(), other.getLon()) / 1000);
                    bookings.add(other);
                }
            }
        } catch (SQLException e) {
            // If the query fails, the failure is recorded and the screen goes on with the bookings
            // gathered before it.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        Collections.sort(bookings, new Comparator<Booking>() {
            @Override
            public int compare(Booking a, Booking b) {
                // This sorts in ascending order, so the nearest booking comes first;
                // Collections.sort is stable, so bookings at equal distances keep their query
                // order.
                return Double.compare(distances.get(a.getId()), distances.get(b.getId()));
            }
        });
        TextView tv_no_results = findViewById(R.id.tv_no_results);
        tv_no_results.setText(R.string.there_are_no_bookings);
        tv_no_results.setVisibility(bookings.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView rv_results = findViewById(R.id.rv_results);
        rv_results.setLayoutManager(new LinearLayoutManager(this));
        rv_results.setAdapter(new BookingsRepeatedAdapter(bookings, this) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The row's address is rewritten after the base bind so that it also shows the
                // distance, passed through convertKmToMiles, formatted by precision2 and followed
                // by the unit from Utils.getDistanceUnit.
                Booking other = bookings.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tv_address)).setText(Utils.setAddress(other, null, null, false)
                        + " (" + Utils.precision2.format(Utils.convertKmToMiles(distances.get(other.getId()))) + Utils.getDistanceUnit() + ")");
            }
        });
    }
}
