package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.api.respone.PaymentTerms;

/**
 * Shows the business's payment terms when they are given as text.
 */
public class PaymentTermsDialog extends DialogFragment {
    private static final String ARG_PAYMENT_TERMS = "payment_terms";

    private PaymentTerms paymentTerms;

    public static DialogFragment getInstance(PaymentTerms paymentTerms) {
        PaymentTermsDialog dialog = new PaymentTermsDialog();
        dialog.paymentTerms = paymentTerms;
        Bundle args = new Bundle();
        args.putCharSequence(ARG_PAYMENT_TERMS, paymentTerms != null ? paymentTerms.getPaymentTerms() : "");
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_terms)
                .setMessage(getArguments() != null ? getArguments().getCharSequence(ARG_PAYMENT_TERMS) : "")
                .setPositiveButton(R.string.Ok, null)
                .create();
    }
}
