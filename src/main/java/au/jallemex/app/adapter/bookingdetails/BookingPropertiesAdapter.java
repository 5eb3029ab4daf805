/*
 * Shows a booking's customer properties as one flat list in which header entries
 * (CustomerProperities) are followed by their value entries (CustomerProperitiesValues), and picks
 * each row's layout from the entry's runtime type. A header row shows the property name, a "no …"
 * card when no values follow it, and an add link tinted with the booking status color. Tapping
 * that link runs connectivity, role, job-request, visit-acceptance and edit-rule checks in turn,
 * then opens either a field-selection dialog or an access-request dialog. When booking_id is
 * non-zero, tapping a value row opens a properties dialog; its edit callback replaces that entry
 * in the shared list and redraws every row.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.SelectCustomerPropertiesFieldsDialog;
import au.jallemex.app.dialog.newbooking.ViewPropertiesDialog;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookingPropertiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type for CustomerProperities entries; every other entry uses ITEM_TYPE.
     */
    private final int HEADER_TYPE = 0;
    private final int ITEM_TYPE = 1;
    Activity activity;
    /**
     * Held by reference, so replacements made after an edit also change the caller's list. Order
     * matters: the values of a header must come directly after it, because the "no …" card is
     * decided by looking only at the next entry.
     */
    private ArrayList<Serializable> propertiesWithValues;

    private boolean is_edit_user_role;
    private int booking_id;
    private int customer_id;
    private boolean isFromContractor;
    /**
     * Not read here; it is passed unchanged to the field-selection dialog.
     */
    private List<String> properities_ids;
    /**
     * A color int resolved once in the constructor, so a later status change shows only after a
     * new adapter is built.
     */
    private int color;
    /**
     * May be null, and only its onSuccessFromBooking is ever called, from the field-selection
     * dialog's callback.
     */
    private OnSaveCustomerProperties onSave;

    public BookingPropertiesAdapter(Activity activity
            , ArrayList<Serializable> propertiesWithValues
            , int customer_id
            , int booking_id
            , boolean is_edit_user_role
            , String status
            , boolean isFromContractor
            , List<String> properities_ids
            , OnSaveCustomerProperties onSave){
        this.activity = activity;
        this.propertiesWithValues = propertiesWithValues;
        this.booking_id = booking_id;
        this.customer_id = customer_id;
        this.isFromContractor = isFromContractor;
        this.properities_ids = properities_ids;
        this.onSave = onSave;
        // The status string is used only to derive this color; it is not stored.
        this.color = AllowedBookingStatus.getColorByStatus(status);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: for [CustomerProperities, CustomerProperitiesValues] this returns HEADER_TYPE
        // for index 0 and ITEM_TYPE for index 1.
        if (propertiesWithValues.get(position) instanceof CustomerProperities) {
            return HEADER_TYPE;
        }else{
            return ITEM_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        return propertiesWithValues.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == HEADER_TYPE) {
            View view = LayoutInflater.from(activity).inflate(R.layout.row_bookingdetails_heder_properites, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == ITEM_TYPE) {
            View view = LayoutInflater.from(activity).inflate(R.layout.row_bookingdetails_properties, parent, false);
            holder = new DetailsViewHolder(view);
        } else{
            // An unknown view type falls back to the value-row layout, so this method never
            // returns null.
            View view = LayoutInflater.from(activity).inflate(R.layout.row_bookingdetails_properties, parent, false);
            holder = new DetailsViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The list index comes from the holder rather than from the position argument, and all
        // later reads and captured indexes use it.
        final int position2 = holder.getAbsoluteAdapterPosition();
        if(getItemViewType(position2) == HEADER_TYPE){
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            CustomerProperities customerProperities = (CustomerProperities) propertiesWithValues.get(position2);
            headerViewHolder.tv_properties_name.setText(customerProperities.getProperty_name());

            // show the "no values" card when the next row is another header or the list ends
            int pos = position2+1;
            // Example: for [H1, V1, H2] with size 3, H1 at 0 sees V1 at 1 and hides the card,
            // while H2 at 2 has pos 3, equal to size, so the card shows the "no" string followed
            // by H2's name.
            if(pos < propertiesWithValues.size()){
                // Both branches below set visibility explicitly, which matters because recycled
                // header views keep their previous state.
                headerViewHolder.cv_no_booking_properties.setVisibility(View.GONE);
                if(propertiesWithValues.get(pos) instanceof CustomerProperities){
                    headerViewHolder.cv_no_booking_properties.setVisibility(View.VISIBLE);
                    String s = MainApplication.sLastActivity.getString(R.string.no)+" "+customerProperities.getProperty_name();
                    headerViewHolder.tv_no_properities_field.setText(s);
                }else{
                    headerViewHolder.cv_no_booking_properties.setVisibility(View.GONE);
                }
            }else{
                headerViewHolder.cv_no_booking_properties.setVisibility(View.VISIBLE);
                String s = MainApplication.sLastActivity.getString(R.string.no)+" "+customerProperities.getProperty_name();
                headerViewHolder.tv_no_properities_field.setText(s);
            }



            // Failures while applying the tint are only printed, so binding carries on.
            try {
                //set color
                headerViewHolder.tv_add_properties_name.setTextColor(color);
            }catch (Exception e){
                e.printStackTrace();
            }


            headerViewHolder.tv_add_properties_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {



                    // Checks run in a fixed order (connection, subworker role, job request,
                    // accepted visits, edit rules), and the first failing check shows its message
                    // and stops.
                    if (MainApplication.isConnected) {
                        // The role is compared ignoring case, so "SubWorker" is also refused.
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                            MsgWrapper.showSnackBar(view1, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
                            return;
                        }

                        // The booking is read by id when the link is tapped, not when the row is
                        // bound, so the checks below use its current stored state.
                        Booking mBooking = Booking.getByID(booking_id);

                        if (mBooking.isJob_request()) {
                            MsgWrapper.showSnackBar(view1, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                            return;
                        }

                        if (!BookingMultipleDays.canEditBookingIfVisitsIsAccepted(booking_id)) {
                            try {
                                // setDuration(4000) replaces LENGTH_LONG with a 4000 ms duration,
                                // and the text view is allowed three lines so the longer message
                                // is not cut off.
                                final Snackbar sb = Snackbar.make(view1, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                TextView tv = sb.getView().findViewById(R.id.snackbar_text);
                                tv.setMaxLines(3);
                                sb.show();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                                return;
                            }
                        }

                        // Decides between editing directly and asking for access through
                        // DialogAccessRequestConfirm.
                        if (Utils.editRulesNew(mBooking)) {

                            // The tapped header is passed as the property to add values to. Of the
                            // callbacks, only onSuccessFromBooking forwards to onSave, and only
                            // when onSave is non-null.
                            DialogFragment newFragment = SelectCustomerPropertiesFieldsDialog.newInstance(isFromContractor, true, booking_id, customer_id,properities_ids, customerProperities, null, new OnSaveCustomerProperties() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onSuccessFromBooking(Booking booking) {
                                    if(onSave != null)
                                        onSave.onSuccessFromBooking(booking);
                                }

                                @Override
                                public void onEditFromBookingDetails(int customer_property_id, String customer_property_name, int property_id, int position) {
                                }
                            });

                            // No dialog is shown when there is no last activity or it is
                            // finishing.
                            if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                                FragmentManager fragmentTransaction = MainApplication.sLastActivity.getSupportFragmentManager();
                                Fragment prev = fragmentTransaction.findFragmentByTag("SelectCustomerPropertiesFieldsDialog");
                                // If a dialog with the same tag is already added, a second tap
                                // returns here instead of stacking another copy.
                                if (prev != null && prev.isAdded()) {
                                    return;
                                }

                                if (prev == null && !newFragment.isAdded() && !newFragment.isVisible()) {
                                    // Pending fragment transactions are flushed before show so the
                                    // manager's state is up to date.
                                    fragmentTransaction.executePendingTransactions();
                                    newFragment.show(fragmentTransaction, "SelectCustomerPropertiesFieldsDialog");
                                }
                            }
                        } else {
                            if(MainApplication.isConnected) {
                               try{
                                   // The access-request dialog gets the booking id in its
                                   // arguments under the "booking_id" key.
                                   DialogAccessRequestConfirm dialogConfirm = new DialogAccessRequestConfirm();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("booking_id", mBooking.getId());
                                    dialogConfirm.setArguments(bundle);
                                    dialogConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                               }catch (Exception e){
                                   e.printStackTrace();
                                   FirebaseCrashlytics.getInstance().recordException(e);
                               }
                            }else{
                                // Shows the offline message specific to access requests, unlike
                                // the general no-connection message at the end.
                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }
                        }

                    } else {
                        // Reached when the link is tapped while offline, before any booking
                        // lookup.
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
            });


        }else{
            // Exceptions here, such as a cast failure on an entry that is neither type, are
            // printed and sent to Crashlytics, which leaves the row partly bound.
            try{
                final DetailsViewHolder detailsViewHolder = (DetailsViewHolder)holder;
                final CustomerProperitiesValues customerProperitiesValues = (CustomerProperitiesValues)propertiesWithValues.get(position2);
                detailsViewHolder.tv_properties_value.setText(customerProperitiesValues.getCustomer_property_name());


                // A booking_id of 0 means no click listener is attached in this bind, so value
                // rows cannot be edited.
                if(booking_id != 0) {
                    // The index captured at bind time is passed to the dialog and comes back as
                    // position in onEditFromBookingDetails.
                    final int index = position2;
                    detailsViewHolder.ll_properties_value.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainApplication.isConnected) {
                                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                    MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
                                } else {


                                    // The subworker refusal repeats the header link's role check,
                                    // but this path skips the job-request, visit and edit-rule
                                    // checks.
                                    ViewPropertiesDialog.getInstance(
                                            true,
                                            customerProperitiesValues.getCustomer_property_id(),
                                            customerProperitiesValues.getCustomer_property_name(),
                                            booking_id,
                                            customer_id,
                                            customerProperitiesValues.getProperty_id(),
                                            index,
                                            new OnSaveCustomerProperties() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onSuccessFromBooking(Booking booking) {

                                                }

                                                @Override
                                                public void onEditFromBookingDetails(int customer_property_id, String customer_property_name, int property_id, int position) {

                                                    // The replacement entry is rebuilt from the values
                                                    // returned by the dialog and is always unchecked.
                                                    CustomerProperitiesValues val = new CustomerProperitiesValues();
                                                    val.setCustomer_property_id(customer_property_id);
                                                    val.setCustomer_property_name(customer_property_name);
                                                    val.setChecked(false);
                                                    val.setProperty_id(property_id);

                                                    // Remove-then-add at the same index swaps the entry
                                                    // in place and keeps the list size.
                                                    // notifyDataSetChanged rebinds every row, so headers
                                                    // also recompute their "no …" cards.
                                                    propertiesWithValues.remove(position);
                                                    propertiesWithValues.add(position, val);
                                                    notifyDataSetChanged();
                                                }
                                            }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddPropertiesDialog");

                                }
                            } else {
                                MsgWrapper.MsgNoInternetConnection();
                            }
                        }
                    });
                }


            }catch (Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Holds the clickable container and the text view of a value row.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder{
        private ViewGroup ll_properties_value;
        private TextView tv_properties_value;

        private DetailsViewHolder(@NonNull View itemView) {
                super(itemView);
                ll_properties_value = itemView.findViewById(R.id.ll_properties_value);
                tv_properties_value = itemView.findViewById(R.id.tv_properties_value);
            }
    }

    /**
     * Holds the views of a header row, including the "no …" card and its text.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder{

        private TextView tv_properties_name;
        private TextView tv_add_properties_name;
        private ProgressBar pb_add_properties;
        private ViewGroup cv_no_booking_properties;
        private TextView tv_no_properities_field;

        private HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_properties_name = itemView.findViewById(R.id.tv_properties_name);
            tv_add_properties_name = itemView.findViewById(R.id.tv_add_properties_name);
            pb_add_properties = itemView.findViewById(R.id.pb_add_properties);
            cv_no_booking_properties = itemView.findViewById(R.id.cv_no_booking_properties);
            tv_no_properities_field = itemView.findViewById(R.id.tv_no_properities_field);
        }
    }




}
