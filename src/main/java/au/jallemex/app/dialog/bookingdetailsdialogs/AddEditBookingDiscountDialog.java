/*
 * Shows a modal where the user enters a discount for a whole booking, then sends it to the server.
 * getInstance stores the booking and a total through setData rather than fragment arguments, so a
 * re-created instance has a null booking and onCreateDialog dismisses it at once. If the host
 * activity implements EditDiscountInterface, onAttach captures it so it can later receive the
 * refreshed booking. Saving checks the amount on the UI thread, calls the API on a new thread,
 * stores the returned bookings and then uses MainApplication.sLastActivity to get back onto the UI
 * thread, notify the host and close.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DecimalDigitsInputFilter;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

public class AddEditBookingDiscountDialog extends DialogFragment {
    private TextView tv_save;
    private TextView tv_error;
    private EditText ed_discount;
    private ProgressBar pb_save;
    private Booking booking;
    private EditDiscountInterface editDiscountInterface;
    /**
     * Booking total that, together with the booking's current discount, sets the upper limit for a
     * new discount.
     */
    private double total;

    public static DialogFragment getInstance(Booking booking, double total) {
        AddEditBookingDiscountDialog addEditDiscountDialog = new AddEditBookingDiscountDialog();
        addEditDiscountDialog.setData(booking, total);
        return addEditDiscountDialog;
    }

    public void setData(Booking booking, double total) {
        this.booking = booking;
        this.total = total;
    }

    /**
     * Both overloads register the host as the listener, one through the Activity callback and one
     * through the Context callback. If the host does not implement the interface, the field stays
     * null and a successful save skips the notification.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EditDiscountInterface) {
            editDiscountInterface = (EditDiscountInterface) activity;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof EditDiscountInterface) {
            editDiscountInterface = (EditDiscountInterface) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The window is neither resized nor panned when the keyboard opens, and its default
        // background is removed behind the inflated view.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With no booking there is nothing to edit, so the fragment dismisses itself; super's
        // dialog is returned only because the method must not return null.
        if (booking == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The dialog and the inflater come from MainApplication.sLastActivity, not from this
        // fragment's own context.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
        @SuppressLint("InflateParams") View theView = inflater.inflate(R.layout.dialog_discount_layout, null);
        TextView tv_cancel = theView.findViewById(R.id.tv_cancel);
        TextView tv_currency = theView.findViewById(R.id.dialog_discount_tvCurrency);
        tv_save = theView.findViewById(R.id.tv_save);
        ed_discount = theView.findViewById(R.id.ed_discount);
        tv_error = theView.findViewById(R.id.tv_error);
        pb_save = theView.findViewById(R.id.pb_save);
        ed_discount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        tv_currency.setText(Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()));
        // A positive discount is shown as plain double text, so 12.5 becomes "12.5". Zero or a
        // negative value becomes "0.00", which the check below treats as no discount and leaves
        // the field empty.
        String discount = booking.getTotal_discount() > 0 ? booking.getTotal_discount() + "" : "0.00";
        ed_discount.requestFocus();
        Utils.showMyKeyboard(ed_discount);
        if (!discount.trim().equalsIgnoreCase("0.00")) {
            ed_discount.setText(discount);
            // Places the cursor after the prefilled value.
            ed_discount.setSelection(ed_discount.getText().toString().length());
        }
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                dialog.dismiss();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                try {
                    // Empty or non-numeric text makes parseDouble throw, and the catch below only
                    // logs it, so nothing is saved and no error text appears.
                    double discount = Double.parseDouble(ed_discount.getText().toString());
                    // The limit adds the current discount back onto total and rounds to two
                    // decimals. Example: a total of 80.00 with an existing discount of 20.00
                    // allows up to 100.00, while 100.01 shows the error and keeps the dialog open.
                    if (discount <= Utils.roundTwoDecimals(total + booking.getTotal_discount())) {
                        tv_error.setVisibility(View.GONE);
                        saveDiscount(discount);
                    } else {
                        tv_error.setVisibility(View.VISIBLE);
                        tv_error.setText(getString(R.string.discount_cannot_be_larger_than_total));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        if (dialog.getWindow() != null) {
            // requestFeature has to run before setContentView, because Android rejects feature
            // requests once content has been set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setContentView(theView);
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        return dialog;

    }

    /**
     * Swaps the save button for a progress ring, then sends the request on a new thread. An error
     * response shows its message and closes the dialog. A null response or a thrown exception only
     * restores the button, so the user can try again.
     */
    private void saveDiscount(final double discount) {
        MsgWrapper.showRingProgress(pb_save, tv_save);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EditBookingResponse editBookingResponse = RequestWrapper.updateBookingDiscount(booking.getId(), discount);
                    if (editBookingResponse != null) {
                        switch (editBookingResponse.getType()) {
                            case error:
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), editBookingResponse.getMsg());

                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissAllowingStateLoss();
                                            Utils.hideMyKeyboard(ed_discount);
                                        }
                                    });
                                }
                                break;
                            case success:
                                // Stores the server's bookings first, so Booking.getByID on the UI
                                // thread hands the host the stored copy instead of the older
                                // booking field.
                                Booking.saveBookings(editBookingResponse.getResultAllBookingObject().getBookings());
                                MsgWrapper.MsgshowSuccessDialog(editBookingResponse.getMsg());

                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (editDiscountInterface != null) {
                                                editDiscountInterface.editDiscount(Booking.getByID(booking.getId()));
                                            }
                                            Utils.hideMyKeyboard(ed_discount);
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                }
                                break;
                        }

                    }

                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                } catch (Exception e) {
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                }
            }
        }).start();
    }

    /**
     * Implemented by the host activity to receive the updated booking after a successful save.
     */
    public interface EditDiscountInterface {
        void editDiscount(Booking booking);
    }
}
