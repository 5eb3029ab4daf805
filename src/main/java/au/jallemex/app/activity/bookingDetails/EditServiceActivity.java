package au.jallemex.app.activity.bookingDetails;

import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import java.util.ArrayList;

/**
 * Edits a service of a booking ("bookingID", "bookingServiceID"). The product dialogs add, edit
 * and remove the service's products and set its price here.
 */
public class EditServiceActivity extends BaseActivity {

    ArrayList<BookingServiceProducts> bookingServiceProducts = new ArrayList<>();
    String price;
    /**
     * True when the field worker kept the current price instead of the recommended one.
     */
    boolean isCurrentPriceKept;
    CustomerAttributesPricesResponse attributesPrices;

    /**
     * isEdit replaces the product at position; otherwise the product is added.
     */
    public void saveNewEditAddedProducts(BookingServiceProducts product, boolean isEdit, int position) {
        if (isEdit && position >= 0 && position < bookingServiceProducts.size()) {
            bookingServiceProducts.set(position, product);
        } else {
            bookingServiceProducts.add(product);
        }
    }

    public void removeProducts(BookingServiceProducts product, int position) {
        if (position >= 0 && position < bookingServiceProducts.size()) {
            bookingServiceProducts.remove(position);
        } else {
            bookingServiceProducts.remove(product);
        }
    }

    public void setNewPrice(String price, boolean isCurrentPriceKept, CustomerAttributesPricesResponse attributesPrices) {
        this.price = price;
        this.isCurrentPriceKept = isCurrentPriceKept;
        this.attributesPrices = attributesPrices;
    }
}
