/*
 * Shows a booking customer's contact with the customer's properties and their values, and lets the
 * contact sign for the booking. onCreate fills the name from the intent and fetches the properties
 * on a background thread. It flattens them into one list where each property is followed by its
 * values, then hands that list to the adapter on the UI thread. The signature button passes the
 * booking, customer and contact ids on to CustomersSignature. setCustomerPropertiesAndCustomField
 * rebuilds the whole screen.
 */
package au.jallemex.app.activity.bookingDetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.CustomersSignature;
import au.jallemex.app.adapter.bookingdetails.CustomerPropertiesEditContactBookingDetailsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.app.MainApplication;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The contact of a booking's customer ("customer_Name", "customer_id", "customer_contact_id",
 * "booking_id") with the customer's properties and their values, as the server holds them; the
 * contact signs for the booking from here.
 */
public class ContactBookingDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_booking_details);
        ((TextView) findViewById(R.id.tv_name)).setText(getIntent().getStringExtra("customer_Name"));
        final RecyclerView rv_properties = findViewById(R.id.rv_properties);
        rv_properties.setLayoutManager(new LinearLayoutManager(this));
        // Both ids default to 0 when the extra is missing; they are final so the click listener
        // and the worker thread can capture them.
        final int customer_id = getIntent().getIntExtra("customer_id", 0);
        final int booking_id = getIntent().getIntExtra("booking_id", 0);
        findViewById(R.id.tv_signature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactBookingDetailsActivity.this, CustomersSignature.class);
                intent.putExtra("booking_id", booking_id);
                intent.putExtra("customerId", customer_id);
                // The contact id is read from this activity's intent at click time, defaulting to
                // -1. The keys are renamed to the camel-case names CustomersSignature reads.
                intent.putExtra("customerContactId", getIntent().getIntExtra("customer_contact_id", -1));
                intent.putExtra("customerName", getIntent().getStringExtra("customer_Name"));
                startActivity(intent);
            }
        });
        // The request is a network call, so it runs off the main thread; only setting the adapter
        // goes back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetCustomerProperties response = RequestWrapper.getCustomerProperties("contractor", MainApplication.getLoginUser().getAccess_token(), customer_id, booking_id);
                // Each property heading is followed by its values, as the adapter lists them.
                final ArrayList<Serializable> properties = new ArrayList<>();
                // Kept parallel to properties: types.get(i) is the row kind of properties.get(i),
                // so the two lists are always appended together.
                final ArrayList<Integer> types = new ArrayList<>();
                // On a null response, a failure or no properties, both lists stay empty and an
                // empty adapter is still set.
                if (response != null && response.isSuccess() && response.getCustomerProperities() != null) {
                    for (CustomerProperities property : response.getCustomerProperities()) {
                        properties.add(property);
                        types.add(CustomerPropertiesEditContactBookingDetailsAdapter.VIEW_MAIN_PROPERTIES);
                        if (property.getValues() != null) {
                            for (CustomerProperitiesValues value : property.getValues()) {
                                // Each value is stamped with the id of its property, so a value
                                // row can tell which property it belongs to.
                                value.setProperty_id(property.getProperty_id());
                                properties.add(value);
                                types.add(CustomerPropertiesEditContactBookingDetailsAdapter.VIEW_DATA_PROPERTIES);
                            }
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rv_properties.setAdapter(new CustomerPropertiesEditContactBookingDetailsAdapter(properties, types, customer_id, null, ContactBookingDetailsActivity.this));
                    }
                });
            }
        }).start();
    }

    /**
     * A property was added or changed: the screen is built again from the server.
     */
    public void setCustomerPropertiesAndCustomField() {
        // recreate runs onCreate again, which fetches the properties from the server anew.
        recreate();
    }
}
