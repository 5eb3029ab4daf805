/*
 * Fills the hooks of BookingServiceActivity for editing an existing booking service. open loads
 * the booking, the booking service and its contractor service from the local database by the
 * intent ids. It also copies the current products into the inherited lists. The adapter and dialog
 * factories are then built over those same objects.
 */
package au.jallemex.app.activity.bookingDetails;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.adapter.bookingdetails.ServiceProductsAdapter;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddProductDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.DialogPriceNewConfirmApply;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

/**
 * Edits a service of a booking ("bookingID", "bookingServiceID") and its products.
 */
public class EditServiceActivity extends BookingServiceActivity {

    @Override
    protected void open() {
        booking = Booking.getByID(getIntent().getIntExtra("bookingID", 0));
        bookingService = BookingService.getBookingServiceByID(getIntent().getIntExtra("bookingServiceID", 0));
        // The contractor service is found by the id stored on the booking service, so the booking
        // service must be loaded first.
        contractorService = ContractorServices.getByID(bookingService.getServiceID());
        services.add(contractorService);
        // The adapter and the add-product dialog are both given this same inherited list.
        bookingServiceProducts.addAll(bookingService.getBookingServiceProducts());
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
        // Discount and extra charge are the booking service's current values.
        return DialogPriceNewConfirmApply.newInstance(this, response, currentPrice, bookingService.getDiscount_amount(), bookingService.getExtraCharge(), 0, 0);
    }
}
