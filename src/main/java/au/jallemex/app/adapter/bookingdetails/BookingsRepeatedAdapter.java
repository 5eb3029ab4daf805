/*
 * Binds each Booking to a booking_row showing its number, status, customer, start date and time,
 * and address. The whole row opens the booking details screen. There is a single view type with an
 * anonymous holder, so every bind looks the views up by id again.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

import java.util.ArrayList;

/**
 * Plain list of bookings fetched page by page from the server (new requests). The adapter works
 * on the caller's list, so pages added to it show after notifyDataSetChanged.
 */
public class BookingsRepeatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<Booking> bookings;
    private final Activity activity;

    public BookingsRepeatedAdapter(ArrayList<Booking> bookings, Activity activity) {
        this.bookings = bookings;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.booking_row, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Booking booking = bookings.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.tv_booking_num)).setText(booking.getBooking_num());
        TextView tv_status = row.findViewById(R.id.tv_status);
        tv_status.setText(booking.getStatus());
        // The status color comes from AllowedBookingStatus, and the lookup is skipped for a null
        // status.
        if (booking.getStatus() != null) {
            tv_status.setTextColor(AllowedBookingStatus.getColorByStatus(booking.getStatus()));
        }
        ((TextView) row.findViewById(R.id.tv_customer)).setText(booking.getCustomer() != null ? booking.getCustomer().getName() : "");
        ((TextView) row.findViewById(R.id.tv_date)).setText(booking.getBooking_start() != null
                ? Utils.getDateFormat(true).format(booking.getBooking_start()) + " " + Utils.getTimeFormat().format(booking.getBooking_start()) : "");
        ((TextView) row.findViewById(R.id.tv_address)).setText(booking.getBooking_address());
        // The listener is set again on each bind, so it refers to the booking now at this
        // position.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BookingDetailesActivityNew.class);
                // The details screen is given the booking under the key "bookingID".
                intent.putExtra("bookingID", booking.getId());
                activity.startActivity(intent);
            }
        });
    }
}
