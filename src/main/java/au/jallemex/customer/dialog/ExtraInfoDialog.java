/*
 * getInstance stores the message both in a field and in the arguments Bundle. onCreateDialog reads
 * it back from the arguments, which the framework restores when the fragment is recreated, when
 * the field would be null.
 */
package au.jallemex.customer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;

/**
 * Shows a piece of extra information about a visit (for example why it was missed) with an OK
 * button.
 */
public class ExtraInfoDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    private String message;

    public static ExtraInfoDialog getInstance(String message) {
        ExtraInfoDialog dialog = new ExtraInfoDialog();
        dialog.message = message;
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        // The arguments survive recreation of the fragment; the message field does not.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            message = getArguments().getString(ARG_MESSAGE);
        }
        // The OK button has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.Ok, null)
                .create();
    }
}
