/*
 * Shows a dialog that compares a recalculated price breakdown from a pricing response with the
 * price, discount and extra charge currently on a service, and asks whether to apply the
 * recalculated price or keep the current one. One of two factory methods stores the calling edit
 * or add screen along with the current values. onCreateDialog then parses the response amounts,
 * builds the recommendation text, and wires both buttons to call setNewPrice on the screen chosen
 * by `from`. Yes sends the calculated price with false, No sends the current price with true, and
 * both then dismiss the dialog.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

public class DialogPriceNewConfirmApply extends DialogFragment {
    CustomerAttributesPricesResponse response;
    /**
     * The calculate fields are filled only in onCreateDialog. If the response carries no price
     * attributes they keep their default 0.0, and 0 is then shown as the recommended price.
     */
    private double currentPrice, currentDiscount, currentExtraCharge, calculatePrice, calculateDiscount, calculateExtraCharge;
    private EditServiceActivity editServiceActivity;
    private AddServiceActivity addServiceActivity;
    /**
     * A value of 0 routes clicks to editServiceActivity and 1 to addServiceActivity; any other
     * value makes both buttons only dismiss. It must match the factory used, because the other
     * screen field stays null.
     */
    private int from;

    /**
     * State goes through a private setter instead of the fragment arguments, so these values exist
     * only in this instance's memory.
     */
    public static DialogFragment newInstance(EditServiceActivity activity, CustomerAttributesPricesResponse response, double currentPrice, double currentDiscount, double currentExtraCharge, int appliedPrice, int from) {
        DialogFragment dialog = new DialogPriceNewConfirmApply();
        ((DialogPriceNewConfirmApply) dialog).setDialogInfo(activity, response, currentPrice, currentDiscount, currentExtraCharge, appliedPrice, from);
        return dialog;
    }

    private void setDialogInfo(EditServiceActivity activity, CustomerAttributesPricesResponse response, double currentPrice, double currentDiscount, double currentExtraCharge, int appliedPrice, int from) {
        this.editServiceActivity = activity;
        this.from = from;
        this.response = response;
        this.currentPrice = currentPrice;
        this.currentDiscount = currentDiscount;
        this.currentExtraCharge = currentExtraCharge;
    }

    public static DialogFragment newInstance(AddServiceActivity activity, CustomerAttributesPricesResponse response, double currentPrice, double currentDiscount, double currentExtraCharge, int appliedPrice, int from) {
        DialogFragment dialog = new DialogPriceNewConfirmApply();
        ((DialogPriceNewConfirmApply) dialog).setDialogInfo(activity, response, currentPrice, currentDiscount, currentExtraCharge, appliedPrice, from);
        return dialog;
    }

    private void setDialogInfo(AddServiceActivity activity, CustomerAttributesPricesResponse response, double currentPrice, double currentDiscount, double currentExtraCharge, int appliedPrice, int from) {
        this.addServiceActivity = activity;
        this.from = from;
        this.response = response;
        this.currentPrice = currentPrice;
        this.currentDiscount = currentDiscount;
        this.currentExtraCharge = currentExtraCharge;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the fragment has lost what setDialogInfo set.
        if (editServiceActivity == null && addServiceActivity == null) {
            // A plain default dialog is still returned because onCreateDialog must return one, and
            // the state-loss variant of dismiss avoids an exception when state is already saved.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        View view = View.inflate(getActivity(), R.layout.new_price_confirm_dialog, null);
        TextView subTitle = view.findViewById(R.id.subTitle);
        TextView Yes = view.findViewById(R.id.Yes);
        TextView No = view.findViewById(R.id.No);

        if (response != null && response.getResult() != null && response.getResult().getPrice_attributes() != null) {
            // Commas are stripped so grouped amounts such as "1,250.00" parse as 1250.0. A null
            // amount string or other non-numeric text would throw here.
            calculatePrice = Double.parseDouble(response.getResult().getPrice_attributes().getPrice().replace(",", ""));
            calculateDiscount = Double.parseDouble(response.getResult().getPrice_attributes().getDiscount().replace(",", ""));
            calculateExtraCharge = Double.parseDouble(response.getResult().getPrice_attributes().getExtra_charge().replace(",", ""));
        }

        String recommendationText = "";

        // Exact double comparison decides which amounts are listed. For example, with a current
        // discount of 10 and extra charge of 0, and a calculated discount of 15 and extra charge
        // of 0, only the discount differs, so the second branch lists price and discount.
        if (calculateDiscount != currentDiscount && calculateExtraCharge != currentExtraCharge)
            recommendationText = getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ") " + getString(R.string.recommended_discount) + " (" + Utils.setCurrency() + Utils.precision.format(calculateDiscount) + ")" + getString(R.string.recommended_extra_charge) + " (" + Utils.setCurrency() + Utils.precision.format(calculateExtraCharge) + ")" + getString(R.string.apply_price);
        else if (calculateDiscount != currentDiscount)
            recommendationText = getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ") " + getString(R.string.recommended_discount) + " (" + Utils.setCurrency() + Utils.precision.format(calculateDiscount) + ")" + getString(R.string.apply_price);
        else if (calculateExtraCharge != currentExtraCharge)
            recommendationText = getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ") " + getString(R.string.recommended_extra_charge) + " (" + Utils.setCurrency() + Utils.precision.format(calculateExtraCharge) + ")" + getString(R.string.apply_price);
        else
            recommendationText = getString(R.string.recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ")" + getString(R.string.apply_price);

        // The Yes label always shows the calculated price, whichever branch built the subtitle.
        String strAppliedPrice = getString(R.string.apply_recommended_price) + " (" + Utils.setCurrency() + Utils.precision.format(calculatePrice) + ")";
        String strOriginalPrice = getString(R.string.keep_current) + " (" + Utils.setCurrency() + Utils.precision.format(currentPrice) + ")";

        subTitle.setText(recommendationText);
        Yes.setText(strAppliedPrice);
        No.setText(strOriginalPrice);

        Yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The calculated price is handed over as text via String.valueOf, so 1250.0
                // arrives as "1250.0", along with the same response object.
                if (from == 0) {
                    editServiceActivity.setNewPrice(String.valueOf(calculatePrice), false, response);
                } else if (from == 1) {
                    addServiceActivity.setNewPrice(String.valueOf(calculatePrice), false, response);
                }
                dismissAllowingStateLoss();
            }
        });
        No.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Keeping the current price passes true where applying passes false; the receiving
                // screen interprets that flag.
                if (from == 0) {
                    editServiceActivity.setNewPrice(String.valueOf(currentPrice), true, response);
                } else if (from == 1) {
                    addServiceActivity.setNewPrice(String.valueOf(currentPrice), true, response);
                }
                dismissAllowingStateLoss();
            }
        });

        // The dialog is built on MainApplication.sLastActivity rather than getActivity(), and its
        // window is styled before it is shown.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // requestFeature has to run before setContentView below, otherwise the platform throws
            // once content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);

        // setLayout is applied after the content is set so the window spans the full width while
        // its height wraps the inflated layout.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        return dialog;
    }

}
