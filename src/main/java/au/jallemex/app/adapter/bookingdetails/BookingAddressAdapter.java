/*
 * Shows each address of a booking as a RecyclerView row and handles taps on the row and on its
 * route text. Binding builds the address text from the booking's address fields. The street part
 * is kept only when Utils.addressRules allows it, and the first row also gets the booking
 * distance. A row tap runs a chain of checks on connection, user role, job request, accepted
 * visits, address rules, edit rules and awaiting-update status, and ends in a message, a dialog or
 * the address editor. The route tap opens navigation to the same text. Screens and dialogs go
 * through MainApplication.sLastActivity rather than the stored activity.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.bookingDetails.AddEditBookingAddressActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.interfaces.GeneralCallbackString;
import au.jallemex.app.interfaces.UpdateAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class BookingAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only to inflate rows; dialogs and new screens use MainApplication.sLastActivity
     * instead.
     */
    Activity activity;
    /**
     * Stored by reference, not copied, so the caller's later edits show after a notify call; its
     * size is the row count.
     */
    ArrayList<BookingAddress> bookingAddresses;

    /**
     * Called with no payload, as an empty string, when the positive button of
     * showAddressRuleDialog is pressed; if null, that button only closes the dialog.
     */
    GeneralCallbackString generalCallbackString;

    public BookingAddressAdapter(Activity activity, ArrayList<BookingAddress> bookingAddresses, GeneralCallbackString generalCallbackString) {
        this.activity = activity;
        this.bookingAddresses = bookingAddresses;
        this.generalCallbackString = generalCallbackString;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // attachToRoot is false so RecyclerView, not the inflater, adds the row to its parent.
        View view = layoutInflater.inflate(R.layout.row_booking_address, parent, false);
        return new BookingAddressAdapter.DetailsViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        // The passed position is used for binding. The row click reads the holder's current
        // place in the list when it happens.
        int currentPosition = position;
        BookingAddress bookingAddress = bookingAddresses.get(position);
        // Each non-blank part is appended with its separator, so null or blank fields leave no
        // gaps: unit "3", street number "12", street "High St", suburb "Kew", postcode "3101",
        // state "VIC" give "3, 12 High St Kew 3101 VIC " with a trailing space.
        StringBuilder mAddressStr = new StringBuilder();
        // When the address rules don't pass, only suburb, postcode and state are shown, and the
        // label becomes a fixed string instead of the marker label.
        if (Utils.addressRules(bookingAddress.getBooking())) {
            // trim() before the comparison means a field holding only spaces counts as blank.
            if (bookingAddress.getUnit_lot_number() != null && !bookingAddress.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getUnit_lot_number()).append(", ");
            }
            if (bookingAddress.getStreet_number() != null && !bookingAddress.getStreet_number().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getStreet_number()).append(" ");
            }

            if (bookingAddress.getStreet_address() != null && !bookingAddress.getStreet_address().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getStreet_address()).append(" ");
            }

            if (bookingAddress.getSuburb() != null && !bookingAddress.getSuburb().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getSuburb()).append(" ");
            }

            if (bookingAddress.getPostcode() != null && !bookingAddress.getPostcode().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getPostcode()).append(" ");
            }


            if (bookingAddress.getState() != null && !bookingAddress.getState().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getState()).append(" ");
            }

            detailsViewHolder.tv_address_label.setText(bookingAddress.getMarker_label());

        } else {
            if (bookingAddress.getSuburb() != null && !bookingAddress.getSuburb().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getSuburb()).append(" ");
            }

            if (bookingAddress.getPostcode() != null && !bookingAddress.getPostcode().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getPostcode()).append(" ");
            }


            if (bookingAddress.getState() != null && !bookingAddress.getState().trim().equalsIgnoreCase("")) {
                mAddressStr.append(bookingAddress.getState()).append(" ");
            }

            detailsViewHolder.tv_address_label.setText(MainApplication.getContext().getString(R.string.display_full_address));
        }

        // Snapshot taken before the distance is added, so the route query below holds only the
        // address parts and never the "(distance)" suffix.
        String finalMAddress = mAddressStr.toString();

        // Only the first row shows the distance, and only when it is above zero; the suffix
        // follows the trailing space, giving "... VIC (" + formatted distance + unit + ")".
        if (position == 0 && bookingAddress.getBooking() != null) {
            double booking_distance = bookingAddress.getBooking().getBooking_distance();
            if (booking_distance > 0) {
                String distance = Utils.precision2.format(bookingAddress.getBooking().getBooking_distance()) + Utils.getDistanceUnit();
                mAddressStr.append("(").append(distance).append(")");
            }
        }
        detailsViewHolder.tv_job_address.setText(mAddressStr.toString());


        detailsViewHolder.ll_booking_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and the first one that fails decides the outcome:
                // offline, subworker role, job request, visits not accepted, address rules, edit
                // rules, then awaiting update.
                if (MainApplication.isConnected) {
                    // A subworker gets a snackbar and never reaches the editor or any dialog.
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
                    } else {
                        if (!(bookingAddress.getBooking().isJob_request())) {
                            // When this returns false the user only gets the long snackbar further
                            // below.
                            boolean eligible = BookingMultipleDays.canEditBookingIfVisitsIsAccepted(bookingAddress.getBooking().getId());
                            if (eligible) {
                                if (Utils.addressRules(bookingAddress.getBooking())) {
                                    // When the edit rules fail, the user is offered
                                    // DialogAccessRequestConfirm instead of the editor.
                                    if (Utils.editRulesNew(bookingAddress.getBooking())) {

                                        // An awaiting-update booking with no visit today that has
                                        // an action shows the update dialog instead of the editor;
                                        // otherwise the editor opens.
                                        if (bookingAddress.getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) &&
                                                BookingMultipleDays.getTodayDatesWithAction(bookingAddress.getBooking().getId()).isEmpty()) {
                                            MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                                @Override
                                                public void onUpdate(DialogInterface dialog) {
                                                    dialog.dismiss();
                                                    try {
                                                        // The cast expects the last activity to be
                                                        // BookingDetailesActivityNew; if it is another class
                                                        // the cast throws and the catch records it.
                                                        if (MainApplication.sLastActivity != null) {
                                                            ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                                        }
                                                    } catch (Exception e) {
                                                        dialog.dismiss();
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                        } else {
                                            try {
                                                // NO_POSITION means the row is no longer laid out in
                                                // the adapter, for example after removal, so the
                                                // click is dropped.
                                                int clickPosition = detailsViewHolder.getAbsoluteAdapterPosition();
                                                if (clickPosition == RecyclerView.NO_POSITION) {
                                                    return;
                                                }
                                                Intent intent = new Intent(MainApplication.sLastActivity, AddEditBookingAddressActivity.class);
                                                // The editor reads these extras; the booking id and
                                                // the click position pick the address to open.
                                                intent.putExtra("booking_id", bookingAddress.getBooking().getId());
                                                intent.putExtra("isJobAddress", true);
                                                intent.putExtra("isAdd", false);
                                                // clickPosition is the position read at click time.
                                                // It tells the editor which address row to open.
                                                intent.putExtra("position", clickPosition);
                                                MainApplication.sLastActivity.startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    } else {
                                        // The booking id goes into the dialog's arguments Bundle;
                                        // offline, MsgInternetIsOfflineRequestAccess shows a
                                        // message instead.
                                        if (MainApplication.isConnected) {
                                            try {
                                                DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("booking_id", bookingAddress.getBooking().getId());
                                                dialogAccessRequestConfirm.setArguments(bundle);
                                                dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        } else {
                                            MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                        }
                                    }
                                } else {
                                    // The dialog states the address can't be edited, and its
                                    // positive button still reaches the constructor's callback.
                                    showAddressRuleDialog(MainApplication.getContext().getString(R.string.customer_address_can_not_edited));
                                }
                            } else {
                                try {
                                    // setDuration(4000) overrides LENGTH_LONG, and three lines let
                                    // a longer message show beyond the snackbar's default line
                                    // limit.
                                    Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                    TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                                    tv.setMaxLines(3);
                                    snackbar.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        } else {
                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                        }
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // Routing needs the full address, so when address rules fail a dialog explains it instead
        // of opening a map.
        detailsViewHolder.tv_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Utils.addressRules(bookingAddress.getBooking())) {
                        // Uri.encode escapes the spaces and commas of the address so it fits in
                        // the query.
                        Uri uri = Uri.parse("google.navigation:mode=d&q=" + Uri.encode(finalMAddress));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Tying the intent to the Google Maps package makes resolveActivity return
                        // null when Maps is absent, which selects the web fallback.
                        intent.setPackage("com.google.android.apps.maps");
                        if (intent.resolveActivity(MainApplication.sLastActivity.getPackageManager()) != null) {
                            MainApplication.sLastActivity.startActivity(intent);
                        } else {
                            // The fallback opens the maps website with the same address query in
                            // whatever app handles the link.
                            Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.google.com/maps?q=" + Uri.encode(finalMAddress)));
                            MainApplication.sLastActivity.startActivity(intent2);
                        }
                    } else {
                        showAddressRuleDialog(MainApplication.getContext().getString(R.string.can_not_route));
                    }
                } catch (Exception e) {
                    // Any failure, such as no app for the link, is recorded and the tap has no
                    // effect.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bookingAddresses.size();
    }


    /**
     * Looks up the row's views once, so binding does not repeat findViewById for each bind.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup ll_booking_address;
        private TextView tv_job_address, tv_address_label, tv_route;


        private DetailsViewHolder(View view) {
            super(view);
            ll_booking_address = view.findViewById(R.id.ll_booking_address);
            tv_job_address = view.findViewById(R.id.tv_job_address);
            tv_address_label = view.findViewById(R.id.tv_address_label);
            tv_route = view.findViewById(R.id.tv_route);

        }
    }

    /**
     * Builds and shows a two-button dialog with the given message; any exception is only printed,
     * not sent to Crashlytics.
     */
    private void showAddressRuleDialog(String msg) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface TheDialog, int which) {
                    TheDialog.dismiss();
                }
            });
            // The positive button carries the upper-cased on_the_way text and, after closing,
            // notifies the constructor's callback if one was given.
            alertDialogBuilder.setPositiveButton(MainApplication.sLastActivity.getString(R.string.on_the_way).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface TheDialog, int which) {
                    TheDialog.dismiss();
                    if (generalCallbackString != null) {
                        generalCallbackString.onSuccess("");
                    }

                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            // Button colors are set in the show listener because AlertDialog creates its buttons
            // only when shown, and getButton returns null before that.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
