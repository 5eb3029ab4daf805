/*
 * Plugs NewBookingServices into the shared TwoLineRowAdapter by supplying a title, a value line
 * and a click action. The value line is computed per row from the login user's billing flag and
 * the fragment's currency symbol.
 */
package au.jallemex.app.adapter.newbooking;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.TwoLineRowAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Services of the new booking on its overview page: name and quantity, and the sub total when
 * the worker may see billing. A tap does nothing.
 */
public class BookingOverviewServiceAdapter extends TwoLineRowAdapter<NewBookingServices> {
    private final CustomerBookingOverviewFragment fragment;

    public BookingOverviewServiceAdapter(ArrayList<NewBookingServices> services, CustomerBookingOverviewFragment fragment) {
        super(services);
        this.fragment = fragment;
    }

    @Override
    protected String title(NewBookingServices service) {
        return service.getServiceName();
    }

    @Override
    protected String value(NewBookingServices service) {
        // The quantity is "x " followed by the temp size formatted with Utils.precision5.
        String details = "x " + Utils.precision5.format(service.getTempSize());
        // Without a logged-in user, or when billing is hidden for field workers, only the quantity
        // shows.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            String currency = fragment.getCurrency_symbol() != null ? fragment.getCurrency_symbol() : "";
            // Appends three spaces, the symbol and the sub total with two decimals in the device
            // locale. In an English locale "$" and 12.5 give "$12.50", and a null symbol leaves
            // just the number.
            details += "   " + currency + String.format(Locale.getDefault(), "%.2f", service.getSubTotal());
        }
        return details;
    }

    /**
     * Taps on service rows are ignored.
     */
    @Override
    protected void onClick(NewBookingServices service) {
    }
}
