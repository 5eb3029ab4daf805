/*
 * Each row gets a contact's joined name and title, then a vertical list of tappable lines rebuilt
 * under it: one line per non-blank mobile, phone and e-mail slot, up to three of each. The mobile
 * and name handlers send the booking id, the customer id (0 when the booking has no customer), the
 * contact id (-1 when the contact has none) and the display name. The target screen then knows
 * which booking and contact it acts for. Tapping the name opens the contact's booking details
 * screen, a phone line goes to the system dialer, and e-mail lines open the in-app e-mail screen.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.activity.SendEmailActivity;
import au.jallemex.app.activity.SendSMSActivity;
import au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivity;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CustomerContact;

import java.util.List;

/**
 * Contacts of the booking's customer (the customer first, with id -1): a mobile opens the SMS
 * screen, a phone the dialer, an e-mail the e-mail screen.
 */
public class BookingDetailsContactListAdapter extends BaseAdapter {
    private final Activity activity;
    private final Booking booking;
    private final List<CustomerContact> contacts;

    public BookingDetailsContactListAdapter(Activity activity, Booking booking, List<CustomerContact> contacts) {
        this.activity = activity;
        this.booking = booking;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they don't follow a contact if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the views added to ll_items for the previous contact until they are
        // cleared below.
        View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.two_line_row, parent, false);
        final CustomerContact contact = contacts.get(position);
        // Joins first and last name with a space and trims the result. For example, first "Ann"
        // with no last name gives "Ann", and two missing parts give an empty string.
        final String name = ((contact.getFirst_name() != null ? contact.getFirst_name() : "") + " "
                + (contact.getLast_name() != null ? contact.getLast_name() : "")).trim();
        ((TextView) view.findViewById(R.id.tv_title)).setText(name);
        view.findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ContactBookingDetailsActivity.class);
                intent.putExtra("booking_id", booking.getId());
                intent.putExtra("customer_id", booking.getCustomer() != null ? booking.getCustomer().getId() : 0);
                // A contact with a null id is sent as -1.
                intent.putExtra("customer_contact_id", contact.getId() != null ? contact.getId() : -1);
                intent.putExtra("customer_Name", name);
                activity.startActivity(intent);
            }
        });
        ((TextView) view.findViewById(R.id.tv_value)).setText(contact.getTitle());
        LinearLayout ll_items = view.findViewById(R.id.ll_items);
        // Without this the item lines from every earlier bind of this recycled row would pile up.
        ll_items.removeAllViews();
        // The three slots are always passed, and addItem drops the blank ones. A contact with only
        // mobile1 set therefore gets a single mobile line.
        for (final String mobile : new String[]{contact.getMobile1(), contact.getMobile2(), contact.getMobile3()}) {
            addItem(ll_items, R.string.mobile, mobile, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SendSMSActivity.class);
                    intent.putExtra("booking_id", booking.getId());
                    intent.putExtra("customer_id", booking.getCustomer() != null ? booking.getCustomer().getId() : 0);
                    intent.putExtra("customer_contact_id", contact.getId() != null ? contact.getId() : -1);
                    intent.putExtra("customer_Name", name);
                    intent.putExtra("mobileNumber", mobile);
                    activity.startActivity(intent);
                }
            });
        }
        for (final String phone : new String[]{contact.getPhone1(), contact.getPhone2(), contact.getPhone3()}) {
            addItem(ll_items, R.string.phone, phone, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in, so the user
                    // still places the call.
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                }
            });
        }
        for (final String email : new String[]{contact.getEmail1(), contact.getEmail2(), contact.getEmail3()}) {
            addItem(ll_items, R.string.email, email, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SendEmailActivity.class);
                    // The e-mail screen gets the type "booking", the booking id, the address and
                    // the name, but no customer or contact id.
                    intent.putExtra("type", "booking");
                    intent.putExtra("booking_id", booking.getId());
                    intent.putExtra("to", email);
                    intent.putExtra("toName", name);
                    activity.startActivity(intent);
                }
            });
        }
        return view;
    }

    /**
     * Adds one line made of the label string, a colon and the value. Null or whitespace-only
     * values add nothing, which is how empty contact slots disappear.
     */
    private void addItem(LinearLayout ll_items, int label, String value, View.OnClickListener onClick) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        TextView item = new TextView(activity);
        item.setText(activity.getString(label) + ": " + value);
        // setPadding takes raw pixels, so this spacing does not scale with screen density.
        item.setPadding(0, 8, 0, 8);
        item.setOnClickListener(onClick);
        ll_items.addView(item);
    }
}
