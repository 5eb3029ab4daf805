/*
 * Shows each BookingSelectedProperties as a two-line row, with the property name as the title and
 * its value underneath. Rows have no click handling, so nothing can be changed from this list. The
 * list is held by reference.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import java.util.ArrayList;

/**
 * The properties chosen for a booking, each with its values ("Sites: North, South"). On the new
 * booking overview (customer id, booking 0) the list is read-only.
 */
public class CustomerBookingPropertiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final ArrayList<BookingSelectedProperties> properties;

    public CustomerBookingPropertiesAdapter(Activity activity, ArrayList<BookingSelectedProperties> properties, int customerId, int bookingId, boolean isFromContractor, OnSaveCustomerProperties onSaveCustomerProperties) {
        this.activity = activity;
        this.properties = properties;
    }

    @Override
    public int getItemCount() {
        return properties.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder is anonymous, so each bind finds the two text views by id again.
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.two_line_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both texts are set on every bind, so a recycled row shows only the current property.
        BookingSelectedProperties property = properties.get(position);
        ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(property.getName());
        ((TextView) holder.itemView.findViewById(R.id.tv_value)).setText(property.getValue());
    }
}
