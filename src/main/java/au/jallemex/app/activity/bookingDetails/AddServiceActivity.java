/*
 * Fills the hooks of BookingServiceActivity for a new service: open() loads the booking and every
 * contractor service but leaves bookingService null, so the spinner stays enabled and the first
 * selection creates the service.
 */
package au.jallemex.app.activity.bookingDetails;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.adapter.bookingdetails.ServiceProductsAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddProductDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.DialogPriceNewConfirmApply;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

/**
 * Adds a service to a booking ("bookingId"): one of the contractor's services, chosen in the
 * spinner, with its products.
 */
public class AddServiceActivity extends BookingServiceActivity {

    @Override
    protected void open() throws Exception {
        // A missing extra looks up id 0.
        booking = Booking.getByID(getIntent().getIntExtra("bookingId", 0));
        services.addAll(MainApplication.contractorServicesDao.queryForAll());
    }

    @Override
    protected ServiceProductsAdapter newProductsAdapter() {
        return new ServiceProductsAdapter(this, bookingServiceProducts, contractorService);
    }

    @Override
    protected DialogFragment newAddProductDialog() {
        return AddProductDialog.getInstance(this, contractorService, false, null, bookingServiceProducts, -1);
    }

    @Override
    protected DialogFragment newPriceDialog(CustomerAttributesPricesResponse response, double currentPrice) {
        // bookingService is set here, since prices are only asked for once a service is on screen.
        return DialogPriceNewConfirmApply.newInstance(this, response, currentPrice, bookingService.getDiscount_amount(), bookingService.getExtraCharge(), 0, 1);
    }
}
