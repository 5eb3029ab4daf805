package au.jallemex.app.adapter.newbooking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Services of the new booking on its overview page: name and quantity, and the sub total when
 * the worker may see billing.
 */
public class BookingOverviewServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<NewBookingServices> services;
    private final CustomerBookingOverviewFragment fragment;

    public BookingOverviewServiceAdapter(ArrayList<NewBookingServices> services, CustomerBookingOverviewFragment fragment) {
        this.services = services;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NewBookingServices service = services.get(position);
        ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(service.getServiceName());
        String details = "x " + service.getSize();
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            String currency = fragment.getCurrency_symbol() != null ? fragment.getCurrency_symbol() : "";
            details += "   " + currency + String.format(Locale.getDefault(), "%.2f", service.getSubTotal());
        }
        ((TextView) holder.itemView.findViewById(R.id.tv_value)).setText(details);
        holder.itemView.findViewById(R.id.iv_image).setVisibility(View.GONE);
    }
}
