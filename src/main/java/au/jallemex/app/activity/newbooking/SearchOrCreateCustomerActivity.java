/*
 * Lets the worker find a customer by typing and then pick the place of work, leaving a freshly
 * seeded booking in the shared Utils state for the next screens. Each edit of the search field
 * reruns search, which swaps in a new list adapter; tapping a row calls selectCustomer, which
 * resets the shared booking state, copies the customer's details onto it and fetches the
 * customer's business addresses on a worker thread. Once those are stored, showAddresses lists
 * them, and the adapter's ok callback turns the booking-address fields already on Utils.newBooking
 * into the booking's single address and closes the screen.
 */
package au.jallemex.app.activity.newbooking;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.TwoLineRowAdapter;
import au.jallemex.app.adapter.bookingdetails.SelectBusinessAddressAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.interfaces.DialogAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the customer of a new booking, invoice or estimate ("isBookingInvoiceEstimate") among the
 * stored customers as the worker types. Picking one starts a new Utils.newBooking for that
 * customer; the address the work is done at is then chosen with SelectBusinessAddressAdapter,
 * which opens the services.
 */
public class SearchOrCreateCustomerActivity extends BaseActivity {

    TextView tv_no_result;
    RecyclerView rv_customers, rv_addresses;
    /**
     * Read once in onCreate and copied unchanged onto every booking started here; it is null if
     * the intent lacks the extra.
     */
    String isBookingInvoiceEstimate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_or_create_customer);
        isBookingInvoiceEstimate = getIntent().getStringExtra("isBookingInvoiceEstimate");
        tv_no_result = findViewById(R.id.tv_no_result);
        rv_customers = findViewById(R.id.rv_customers);
        rv_addresses = findViewById(R.id.rv_addresses);
        rv_customers.setLayoutManager(new LinearLayoutManager(this));
        rv_addresses.setLayoutManager(new LinearLayoutManager(this));
        ((EditText) findViewById(R.id.ed_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so surrounding spaces never change the result, and clearing
                // the field empties the list.
                search(s.toString().trim());
            }
        });
    }

    /**
     * An empty query skips the lookup entirely, and a null result from the lookup is treated as no
     * match.
     */
    private void search(String query) {
        List<Customer> found = query.isEmpty() ? null : Customer.getCustomerByQuickSearch(MainApplication.getLoginUser(), query);
        // The search fills one shared list, so the rows get their own copy.
        List<Customer> customers = found == null ? new ArrayList<Customer>() : new ArrayList<>(found);
        // The no-result text shows only for a non-empty query with zero matches; for example "sm"
        // with no customers shows it, while an empty field hides it.
        tv_no_result.setVisibility(!query.isEmpty() && customers.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built on every keystroke; each row shows the customer's name over the
        // first email, and a tap starts the booking for that customer.
        rv_customers.setAdapter(new TwoLineRowAdapter<Customer>(customers) {
            @Override
            protected String title(Customer customer) {
                return customer.getName();
            }

            @Override
            protected String value(Customer customer) {
                return customer.getEmail1();
            }

            @Override
            protected void onClick(Customer customer) {
                selectCustomer(customer);
            }
        });
    }

    private void selectCustomer(final Customer customer) {
        User user = MainApplication.getLoginUser();
        // The booking is replaced rather than edited, and the services list and unfinished quote
        // are cleared, so nothing from an earlier booking carries over; the local booking below
        // refers to this new object.
        Utils.newBooking = new NewBooking();
        Utils.newBookingServicesList.clear();
        Utils.UnfinishedQuote.clear();
        // Utils.response keeps the chosen customer's id for the steps that follow.
        Utils.response = new Utils.NewBookingCustomer(customer.getId());
        NewBooking booking = Utils.newBooking;
        booking.setIsBookingInvoiceEstimate(isBookingInvoiceEstimate);
        // Role and time zone come from the logged-in user, and the work type here is always
        // physical.
        booking.setUser_role(user.getUser_role());
        booking.setWork_type(NewBooking.WorkType.physical);
        booking.setTimezone(user.getUser_time_zone());
        // The customer's contact and home-address fields are copied one by one; the place of work
        // is set separately through the address list.
        booking.setFirstName(customer.getFirst_name1());
        booking.setLastName(customer.getLast_name1());
        booking.setContactType(customer.getCustomer_type());
        booking.setBusinessName(customer.getBusiness_name());
        booking.setMobile1(customer.getMobile1());
        booking.setMobile2(customer.getMobile2());
        booking.setMobile3(customer.getMobile3());
        booking.setPhone1(customer.getPhone1());
        booking.setPhone2(customer.getPhone2());
        booking.setPhone3(customer.getPhone3());
        booking.setEmail1(customer.getEmail1());
        booking.setEmail2(customer.getEmail2());
        booking.setEmail3(customer.getEmail3());
        booking.setUnitNumber(customer.getUnit_lot_number());
        booking.setStreetNumber(customer.getStreet_number());
        booking.setStreetName(customer.getStreet_address());
        booking.setSubUrb(customer.getSuburb());
        booking.setPostCode(customer.getPostcode());

        // Hiding the customer list leaves only the address list on screen while the addresses
        // load.
        rv_customers.setVisibility(View.GONE);
        // The addresses come whole from the server into the BusinessAddress table, which the list
        // shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request blocks, which is why it runs on this thread and not the UI thread.
                ArrayList<BusinessAddress> addresses = RequestWrapper.getBusinessAddresses(customer.getId());
                // On a null result the server-error message is shown and an empty list is saved
                // instead, so the address list still appears, only empty.
                if (addresses == null) {
                    MsgWrapper.MsgWrongFromServer();
                }
                BusinessAddress.saveBusinessAddress(addresses == null ? new ArrayList<BusinessAddress>() : addresses);
                // The adapter must be set on the UI thread, so listing the addresses is posted
                // back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAddresses();
                    }
                });
            }
        }).start();
    }

    private void showAddresses() {
        // The list reads every address back from the table just saved; okLister then builds the
        // booking address from the booking fields on Utils.newBooking, so whatever the adapter
        // stored there is what the booking gets.
        rv_addresses.setAdapter(new SelectBusinessAddressAdapter(this, BusinessAddress.getAllAddresses(), new DialogAction() {
            @Override
            public void okLister() {
                BookingAddress bookingAddress = new BookingAddress();
                bookingAddress.setUnit_lot_number(Utils.newBooking.getBookingUnitNumber());
                bookingAddress.setStreet_number(Utils.newBooking.getBookingStreetNumber());
                bookingAddress.setStreet_address(Utils.newBooking.getBookingStreetName());
                bookingAddress.setSuburb(Utils.newBooking.getBookingSubUrb());
                bookingAddress.setPostcode(Utils.newBooking.getBookingPostCode());
                bookingAddress.setState(Utils.newBooking.getBookingState());
                bookingAddress.setLat(Utils.newBooking.getBookingLatitude());
                bookingAddress.setLon(Utils.newBooking.getBookingLongitude());
                // A one-element list, so the booking ends up with exactly the chosen address and
                // any list set earlier is replaced.
                List<BookingAddress> bookingAddresses = new ArrayList<>();
                bookingAddresses.add(bookingAddress);
                Utils.newBooking.setBookingAddresses(bookingAddresses);
                // Closing returns to the screen that started this one, which continues with the
                // filled booking.
                finish();
            }
        }));
    }
}
