package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.DialogAction;

/**
 * Result message after sending an e-mail, an SMS or a customer signature. The arguments give the
 * "message" and whether it is a success ("isSuccess"); OK on a success tells the host screen
 * (a DialogAction) that it is done.
 */
public class General_dialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        final boolean isSuccess = arguments.getBoolean("isSuccess", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(isSuccess ? R.string.success : R.string.Error);
        builder.setMessage(arguments.getString("message", ""));
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isSuccess && getActivity() instanceof DialogAction) {
                    ((DialogAction) getActivity()).okLister();
                }
            }
        });
        setCancelable(false);
        return builder.create();
    }
}
