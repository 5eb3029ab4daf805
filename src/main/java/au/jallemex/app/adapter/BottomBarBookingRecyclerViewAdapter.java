/*
 * Drives a bookings list that mixes date headers and booking rows, choosing each row's layout from
 * the item's isDate flag. Header rows show a formatted date with the count stored on that date.
 * Booking rows are filled by the nested BookingRowBinder, which can also be used from outside this
 * adapter. The selected list only decides which rows are drawn as selected. Row taps are handled
 * in order: the listener passed to the constructor if there is one, otherwise a details screen
 * opened with the booking id.
 */
package au.jallemex.app.adapter;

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
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;
import au.jallemex.app.interfaces.CustomDate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookings list of the bottom bar: date header rows (with their booking count) and booking rows.
 * Items in the selected list are highlighted. A row tap goes to the given listener, or opens the
 * booking details when there is none.
 */
public class BottomBarBookingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The view type doubles as the layout choice in onCreateViewHolder: header rows inflate
     * section_header and booking rows inflate booking_row.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_BOOKING = 1;
    private final List<BookingHeaderSectionItem> items;
    /**
     * May be null, which means no row is highlighted. Membership is checked with contains, so it
     * follows the items' equals.
     */
    private final ArrayList<BookingHeaderSectionItem> selectedItems;
    private final Activity activity;
    private final View.OnClickListener onBookingClick;

    public BottomBarBookingRecyclerViewAdapter(List<BookingHeaderSectionItem> items, ArrayList<BookingHeaderSectionItem> selectedItems, Activity activity, View.OnClickListener onBookingClick) {
        this.items = items;
        this.selectedItems = selectedItems;
        this.activity = activity;
        this.onBookingClick = onBookingClick;
    }

    @Override
    public int getItemViewType(int position) {
        // Header and booking rows are recycled separately, so a header view is never bound as a
        // booking.
        return items.get(position).isDate() ? TYPE_DATE : TYPE_BOOKING;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType == TYPE_DATE ? R.layout.section_header : R.layout.booking_row, parent, false);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; views are
        // looked up again on every bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BookingHeaderSectionItem item = items.get(position);
        try {
            if (item.isDate()) {
                CustomDate customDate = item.getCustomDate();
                ((TextView) holder.itemView.findViewById(R.id.tv_header)).setText(
                        Utils.getDateFormat(true).format(customDate.getDate()) + " (" + customDate.getCount() + ")");
                return;
            }
            final BookingDashboard bookingDashboard = item.getBookingDashboard();
            final Booking booking = bookingDashboard.getBooking();
            BookingRowBinder.bind(holder.itemView, booking, bookingDashboard.getStart_date(), bookingDashboard.getEnd_date());
            // Set on every bind so a recycled view does not keep the selected state of the item it
            // showed before.
            holder.itemView.setSelected(selectedItems != null && selectedItems.contains(item));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A supplied listener receives the row view, not the item, and replaces the
                    // default navigation entirely. Without one, a null booking makes the tap do
                    // nothing.
                    if (onBookingClick != null) {
                        onBookingClick.onClick(v);
                    } else if (booking != null) {
                        Intent intent = new Intent(activity, BookingDetailesActivityNew.class);
                        intent.putExtra("bookingID", booking.getId());
                        activity.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while binding one row is printed and reported to Crashlytics, and the list
            // carries on showing the other rows.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills a booking row (booking_row): number, status in its colour, customer, time, address.
     */
    public static class BookingRowBinder {
        /**
         * A null booking returns at once and leaves the row's views as they were. The time text is
         * built only from start and end.
         */
        public static void bind(View row, Booking booking, java.util.Date start, java.util.Date end) {
            if (booking == null) {
                return;
            }
            ((TextView) row.findViewById(R.id.tv_booking_num)).setText(booking.getBooking_num());
            TextView tv_status = row.findViewById(R.id.tv_status);
            tv_status.setText(booking.getStatus());
            // A null status leaves the text colour at the layout's value.
            if (booking.getStatus() != null) {
                tv_status.setTextColor(AllowedBookingStatus.getColorByStatus(booking.getStatus()));
            }
            ((TextView) row.findViewById(R.id.tv_customer)).setText(booking.getCustomer() != null ? booking.getCustomer().getName() : "");
            String time = "";
            // The time shows only when there is a start. For example, start and end together give
            // the date, the start time, " - " and the end time; a start alone gives date and start
            // time; an end without a start gives empty text.
            if (start != null) {
                time = Utils.getDateFormat(true).format(start) + " " + Utils.getTimeFormat().format(start);
                if (end != null) {
                    time += " - " + Utils.getTimeFormat().format(end);
                }
            }
            ((TextView) row.findViewById(R.id.tv_date)).setText(time);
            ((TextView) row.findViewById(R.id.tv_address)).setText(booking.getBooking_address());
        }
    }
}
