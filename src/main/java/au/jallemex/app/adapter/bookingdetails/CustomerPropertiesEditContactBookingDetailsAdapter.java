/*
 * Renders one customer's properties as a flat list that mixes property headings and the values
 * recorded under them. Two parallel lists drive it: propertiesTypes gives the row kind at each
 * index, and allProperties holds the object of matching type at the same index. Tapping a heading
 * opens AddPropertiesDialog for that property, and tapping a value opens EditPropertiesDialog for
 * it. Both taps are refused when offline or for the "subworker" role. After a successful save, the
 * adapter asks whichever host activity it was given to reload, so it never changes its own lists.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.EditContactBookingDetailsActivity;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.dialog.newbooking.AddPropertiesDialog;
import au.jallemex.app.dialog.newbooking.EditPropertiesDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerPropertiesEditContactBookingDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row-kind code for a property heading; it must match the entries stored in propertiesTypes.
     */
    public static int VIEW_MAIN_PROPERTIES = 0;
    /**
     * Row-kind code for a single property value row.
     */
    public static int VIEW_DATA_PROPERTIES = 1;
    /**
     * Holds a CustomerProperities at each heading index and a CustomerProperitiesValues at each
     * value index; binding casts by the type found at the same index in propertiesTypes.
     */
    private ArrayList<Serializable> allProperties;
    /**
     * Row kinds aligned index by index with allProperties; getItemCount and getItemViewType read
     * only this list, so allProperties must be at least as long.
     */
    private ArrayList<Integer> propertiesTypes;

    /**
     * Customer id passed to both dialogs so the saved property belongs to this customer.
     */
    private int customer_id;
    /**
     * Either host may be null; after a save, each non-null host is refreshed, so supplying both
     * refreshes both.
     */
    private EditContactBookingDetailsActivity editContactBookingDetailsActivity;
    private ContactBookingDetailsActivity contactBookingDetailsActivity;

    /**
     * Keeps the given list references rather than copies, so later changes made by the caller show
     * up after a notify call.
     */
    public CustomerPropertiesEditContactBookingDetailsAdapter(ArrayList<Serializable> allProperties, ArrayList<Integer> propertiesTypes, int customer_id, EditContactBookingDetailsActivity editContactBookingDetailsActivity, ContactBookingDetailsActivity contactBookingDetailsActivity) {
        this.allProperties = allProperties;
        this.propertiesTypes = propertiesTypes;
        this.customer_id = customer_id;
        this.editContactBookingDetailsActivity = editContactBookingDetailsActivity;
        this.contactBookingDetailsActivity = contactBookingDetailsActivity;
    }

    /**
     * Any view type other than the two known codes falls back to the heading layout and holder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final View row;
        RecyclerView.ViewHolder holder = null;
        // The view to inflate depends on the view type.
        if (viewType == VIEW_MAIN_PROPERTIES) {
            // Inflates with MainApplication.sLastActivity as the context instead of the parent's
            // context, so a last activity must be recorded before rows are created.
            row = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_main_customer_property_edit_contact, viewGroup, false);
            holder = new MainPropertiesViewHolder(row);
        } else if (viewType == VIEW_DATA_PROPERTIES) {
            row = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_value_customer_property_edit_contact, viewGroup, false);
            holder = new DataPropertiesViewHolder(row);
        } else {
            row = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_main_customer_property_edit_contact, viewGroup, false);
            holder = new MainPropertiesViewHolder(row);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // replaces the contents of the view with that element
        int realPosition = viewHolder.getAbsoluteAdapterPosition();
        // Indexes both lists by the holder's absolute adapter position rather than the position
        // argument.
        if (propertiesTypes.get(realPosition) == VIEW_MAIN_PROPERTIES) {
            final MainPropertiesViewHolder mainPropertiesViewHolder = (MainPropertiesViewHolder) viewHolder;
            final CustomerProperities properties = (CustomerProperities) allProperties.get(realPosition);
            mainPropertiesViewHolder.tv_properties_name.setText(properties.getProperty_name());

            // Adds a new value under this heading. The listener captures this row's properties
            // object, so a recycled holder gets a fresh listener on every bind.
            mainPropertiesViewHolder.ll_add_properties.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApplication.isConnected) {
                        // In the add path nothing happens at all when no last activity is
                        // recorded.
                        if (MainApplication.sLastActivity != null) {
                            // The role comparison ignores case; with no logged-in user the
                            // permission check passes and the dialog opens.
                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
                            } else {
                                // Hands the dialog the heading's id and name plus this customer;
                                // the save result arrives through the GeneralCallback below.
                                AddPropertiesDialog.getInstance(true, properties.getProperty_id(), properties.getProperty_name(), customer_id, null, new GeneralCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Reloads the edit screen's property data; the list only
                                        // changes when that host rebuilds the lists.
                                        if (editContactBookingDetailsActivity != null) {
                                            editContactBookingDetailsActivity.refreshCustomerProperties();
                                        }
                                        if (contactBookingDetailsActivity != null) {
                                            contactBookingDetailsActivity.setCustomerPropertiesAndCustomField();
                                        }
                                    }

                                    // A failed save and the int-valued success callback leave the
                                    // list as it is.
                                    @Override
                                    public void onFailed() {

                                    }

                                    @Override
                                    public void onSuccess(int value) {

                                    }
                                })
                                        .show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPropertiesDialog");
                            }
                        }
                    } else {
                        // Offline taps only show the no-connection message, for headings and
                        // values alike.
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } else if (propertiesTypes.get(realPosition) == VIEW_DATA_PROPERTIES) {
            final DataPropertiesViewHolder dataPropertiesViewHolder = (DataPropertiesViewHolder) viewHolder;
            final CustomerProperitiesValues properties = (CustomerProperitiesValues) allProperties.get(realPosition);
            // Value rows show the stored property text under its heading.
            dataPropertiesViewHolder.tv_properties_data.setText(properties.getCustomer_property_name());

            dataPropertiesViewHolder.ll_customer_properties.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApplication.isConnected) {
                        // Same subworker rule as heading rows, but here there is no check that a
                        // last activity is set before using it.
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                            MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
                        } else {
                            // Passes the value's own id and text, the customer, and its parent
                            // property id; -1 and null fill the remaining arguments for this
                            // non-booking use.
                            EditPropertiesDialog.getInstance(true, properties.getCustomer_property_id(),
                                    properties.getCustomer_property_name(), customer_id, properties.getProperty_id(), -1, null, new OnSaveCustomerProperties() {
                                                // The booking-specific callbacks stay empty; only
                                                // onSuccess refreshes the hosts here.
                                                @Override
                                                public void onSuccessFromBooking(Booking updatedBooking) {

                                                }

                                                @Override
                                                public void onSuccess() {
                                                    if (editContactBookingDetailsActivity != null) {
                                                        editContactBookingDetailsActivity.refreshCustomerProperties();
                                                    }

                                                    if (contactBookingDetailsActivity != null) {
                                                        contactBookingDetailsActivity.setCustomerPropertiesAndCustomField();
                                                    }
                                                }

                                                @Override
                                                public void onEditFromBookingDetails(int booking_id, String customerPropertiesValues, int customerPropertiesValuesID, int old_customerPropertiesValuesID) {

                                                }
                                            })
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "EditPropertiesDialog");
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        }
    }

    /**
     * Returns the stored code unchanged. A code other than 0 or 1 gets a heading holder but
     * onBindViewHolder binds nothing into it.
     */
    @Override
    public int getItemViewType(int position) {
        return propertiesTypes.get(position);
    }

    @Override
    public int getItemCount() {
        // Row count comes from propertiesTypes, not allProperties.
        return propertiesTypes.size();
    }

    /**
     * Heading row: the property name plus a clickable area that starts adding a value.
     */
    private class MainPropertiesViewHolder extends RecyclerView.ViewHolder {
        TextView tv_properties_name;
        ViewGroup ll_add_properties;

        private MainPropertiesViewHolder(View view) {
            super(view);
            tv_properties_name =
                    (TextView) view.findViewById(R.id.tv_properties_name);
            ll_add_properties =
                    (ViewGroup) view.findViewById(R.id.ll_add_properties);
        }
    }

    /**
     * Value row: the value text inside a clickable area that opens the edit dialog.
     */
    private class DataPropertiesViewHolder extends RecyclerView.ViewHolder {
        TextView tv_properties_data;
        ViewGroup ll_customer_properties;

        private DataPropertiesViewHolder(View view) {
            super(view);
            tv_properties_data =
                    (TextView) view.findViewById(R.id.tv_properties_data);
            ll_customer_properties =
                    (ViewGroup) view.findViewById(R.id.ll_customer_properties);
        }
    }
}
