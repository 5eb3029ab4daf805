package au.jallemex.app.activity.bookingDetails;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.bookingdetails.ServiceProductsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.service.SendOfflineAsyncTask;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * A service of a booking with its products, on activity_booking_service: the service, its
 * quantity and unit price, the live price from the server and the products, which AddProductDialog
 * adds, edits and removes. The server's recommended price is offered with DialogPriceNewConfirmApply.
 * Saving stores the service and its products with the booking marked not synced, so that
 * SendOfflineAsyncTask sends the whole booking, and returns RESULT_OK.
 */
public abstract class BookingServiceActivity extends BaseActivity {

    ArrayList<BookingServiceProducts> bookingServiceProducts = new ArrayList<>();
    String price;
    /**
     * True when the field worker kept the current price instead of the recommended one.
     */
    boolean isCurrentPriceKept;
    CustomerAttributesPricesResponse attributesPrices;

    protected Booking booking;
    /**
     * The service on the screen; null on the add screen until a service is chosen.
     */
    protected BookingService bookingService;
    protected ContractorServices contractorService;
    /**
     * The services the spinner offers.
     */
    protected final List<ContractorServices> services = new ArrayList<>();
    private RecyclerView rv_products;
    private EditText et_quantity, et_unit_price;
    private TextView tv_total;
    private boolean isUnitPriceChanged, isFilling;
    private int priceRequests;
    private double total, serviceTax;

    /**
     * Reads the extras: the booking and the services to offer, and the service when it is edited.
     */
    protected abstract void open() throws Exception;

    protected abstract ServiceProductsAdapter newProductsAdapter();

    protected abstract DialogFragment newAddProductDialog();

    protected abstract DialogFragment newPriceDialog(CustomerAttributesPricesResponse response, double currentPrice);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_service);
        Spinner sp_service = findViewById(R.id.sp_service);
        et_quantity = findViewById(R.id.et_quantity);
        et_unit_price = findViewById(R.id.et_unit_price);
        tv_total = findViewById(R.id.tv_total);
        rv_products = findViewById(R.id.rv_products);
        rv_products.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.ta_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_save).setOnClickListener(v -> save());
        findViewById(R.id.tv_add_product).setOnClickListener(v -> {
            if (contractorService != null) {
                newAddProductDialog().show(getSupportFragmentManager(), "AddProductDialog");
            }
        });
        try {
            open();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        List<String> names = new ArrayList<>();
        for (ContractorServices service : services) {
            names.add(service.getContractor_service_name());
        }
        sp_service.setAdapter(new ArrayAdapter<>(this, R.layout.row_service_spinner, R.id.tv_title, names));
        sp_service.setEnabled(bookingService == null);
        sp_service.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (bookingService == null || bookingService.getServiceID() != services.get(position).getService_id()) {
                    newService(services.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (bookingService != null) {
            showService();
        }
        et_quantity.addTextChangedListener(new PriceWatcher(false));
        et_unit_price.addTextChangedListener(new PriceWatcher(true));
    }

    /**
     * A new service of the booking, as the contractor offers it; a service the booking already
     * has is added as its next clone.
     */
    private void newService(ContractorServices service) {
        try {
            BookingService first = MainApplication.bookingServiceDao.queryBuilder().orderBy("_id", true).queryForFirst();
            String maxClone = BookingService.getMaxClone(booking.getId(), service.getService_id());
            bookingService = new BookingService();
            // Until the server gives it its own id, a new service has the next free negative id.
            bookingService.setId(Math.min(first == null ? 0 : first.getId(), 0) - 1);
            bookingService.setIsNewService(true);
            bookingService.setBooking(booking);
            bookingService.setServiceID(service.getService_id());
            bookingService.setClone(maxClone == null ? 0 : Integer.parseInt(maxClone) + 1);
            bookingService.setService_name(service.getContractor_service_name());
            bookingService.setMin_price(service.getContractor_service_min_price());
            bookingService.setConsider_min_price(1);
            bookingService.setChargeBY(service.getCharge_by());
            bookingService.setEstimate_hours(service.getEstimate_hours());
            bookingService.setCountable(service.isCountable());
            bookingService.setIs_free(service.getIs_free());
            bookingService.setFor_products(service.isFor_products());
            if (service.getTax_rate() != null) {
                bookingService.setTax_rate_id(service.getTax_rate().getTaxRateId());
                bookingService.setTax_rate_value(service.getTax_rate().getTaxRateValue());
            }
            bookingService.setQuantity("1");
            contractorService = service;
            bookingServiceProducts.clear();
            isUnitPriceChanged = false;
            isCurrentPriceKept = false;
            showService();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showService() {
        isFilling = true;
        et_quantity.setText(bookingService.getQuantity());
        et_unit_price.setText(bookingService.getUnit_price());
        isFilling = false;
        rv_products.setAdapter(newProductsAdapter());
        getPrice();
    }

    private class PriceWatcher implements TextWatcher {
        private final boolean isUnitPrice;

        PriceWatcher(boolean isUnitPrice) {
            this.isUnitPrice = isUnitPrice;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isFilling && bookingService != null) {
                isUnitPriceChanged |= isUnitPrice;
                getPrice();
            }
        }
    }

    private static double number(EditText editText) {
        String text = editText.getText().toString().trim();
        return text.isEmpty() ? 0 : Utils.tokenizeNumber(text);
    }

    private double productsTotal() {
        double productsTotal = 0;
        for (BookingServiceProducts product : bookingServiceProducts) {
            productsTotal += product.getSubTotal();
        }
        return productsTotal;
    }

    /**
     * Asks the server the price of the service for its quantity and unit price, on a thread. Only
     * the answer to the latest request is shown. The unit price counts as changed once the field
     * worker typed it or kept it against the recommended one.
     */
    private void getPrice() {
        if (!MainApplication.isConnected) {
            showTotal(null);
            return;
        }
        final int request = ++priceRequests;
        final FormBody.Builder formBuilder = new FormBody.Builder()
                .add("booking_id", booking.getId() + "")
                .add("service_id", bookingService.getServiceID() + "")
                .add("clone", bookingService.getClone() + "")
                .add("rate_id", bookingService.getServiceRateID() + "")
                .add("quantity", number(et_quantity) + "")
                .add("unit_price", number(et_unit_price) + "")
                .add("consider_min_price", bookingService.getConsider_min_price() + "")
                .add("is_unit_price_changed", isUnitPriceChanged || isCurrentPriceKept ? "1" : "0")
                .add("is_extra_charge_changed", "0")
                .add("is_discount_changed", "0")
                .add("is_discount_type_changed", "0")
                .add("tax_rate_id", bookingService.getTax_rate_id() + "")
                .add("tax_value", bookingService.getTax_rate_value() + "")
                .add("state", booking.getState() + "")
                .add("suburb", booking.getSuburb() + "")
                .add("postcode", booking.getPostcode() + "")
                .add("lat", booking.getLat() + "")
                .add("lon", booking.getLon() + "")
                .add("attributes", "[]");
        new Thread(() -> {
            final CustomerAttributesPricesResponse response = RequestWrapper.countServiceAndAttributesPrices(formBuilder);
            runOnUiThread(() -> {
                if (request == priceRequests && response != null && response.isAuthrezed() && response.getResult() != null) {
                    showPrice(response);
                }
            });
        }).start();
    }

    private void showPrice(CustomerAttributesPricesResponse response) {
        attributesPrices = response;
        CustomerAttributesPricesResponse.PriceAttributes prices = response.getResult().getPrice_attributes();
        double recommended = prices == null ? 0 : Utils.tokenizeNumber(prices.getPrice());
        if (et_unit_price.getText().toString().trim().isEmpty()) {
            isFilling = true;
            et_unit_price.setText(Utils.precision.format(recommended));
            isFilling = false;
        } else if (!isUnitPriceChanged && !isCurrentPriceKept && recommended != number(et_unit_price)) {
            newPriceDialog(response, number(et_unit_price)).show(getSupportFragmentManager(), "DialogPriceNewConfirmApply");
        }
        showTotal(response);
    }

    /**
     * The service's total with its products, as GetQuoteActivity adds it up: the tax is added on
     * top unless prices include it. Without the server's answer, quantity times unit price.
     */
    private void showTotal(CustomerAttributesPricesResponse response) {
        double servicePrice = response == null ? number(et_quantity) * number(et_unit_price) : response.getResult().getTotal();
        serviceTax = response == null ? 0 : response.getResult().getService_tax();
        total = servicePrice + productsTotal();
        if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isInclude_tax()) {
            total += serviceTax;
        }
        tv_total.setText(Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision.format(total));
    }

    /**
     * isEdit replaces the product at position; otherwise the product is added.
     */
    public void saveNewEditAddedProducts(BookingServiceProducts product, boolean isEdit, int position) {
        if (isEdit && position >= 0 && position < bookingServiceProducts.size()) {
            bookingServiceProducts.set(position, product);
        } else {
            bookingServiceProducts.add(product);
        }
        rv_products.setAdapter(newProductsAdapter());
        getPrice();
    }

    public void removeProducts(BookingServiceProducts product, int position) {
        if (position >= 0 && position < bookingServiceProducts.size()) {
            bookingServiceProducts.remove(position);
        } else {
            bookingServiceProducts.remove(product);
        }
        rv_products.setAdapter(newProductsAdapter());
        getPrice();
    }

    public void setNewPrice(String price, boolean isCurrentPriceKept, CustomerAttributesPricesResponse attributesPrices) {
        this.price = price;
        this.isCurrentPriceKept = isCurrentPriceKept;
        this.attributesPrices = attributesPrices;
        isFilling = true;
        et_unit_price.setText(Utils.precision.format(Utils.tokenizeNumber(price)));
        isFilling = false;
        getPrice();
    }

    /**
     * Stores the service and its products in place of the ones it had, marks the booking not
     * synced and, when online, sends it at once.
     */
    private void save() {
        if (bookingService == null) {
            MsgWrapper.showSnackBar(rv_products, getString(R.string.please_select_service));
            return;
        }
        try {
            bookingService.setQuantity(et_quantity.getText().toString().trim());
            bookingService.setUnit_price(et_unit_price.getText().toString().trim());
            bookingService.setTotal(total);
            bookingService.setService_tax(serviceTax);
            BookingService.save(bookingService);
            MainApplication.bookingServiceProductsDao.delete(MainApplication.bookingServiceProductsDao.queryForEq(BookingServiceProducts.KEY_BOOKING_SERVICE_ID, bookingService.getId()));
            for (BookingServiceProducts product : bookingServiceProducts) {
                product.setBookingService(bookingService);
                product.save();
            }
            booking.updateBooking();
            if (MainApplication.isConnected) {
                // The screen closes once the server's copy is stored, so the job page lists that.
                new SendOfflineAsyncTask() {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }.execute();
                return;
            }
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
