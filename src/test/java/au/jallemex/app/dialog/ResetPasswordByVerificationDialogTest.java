/*
 * Walks the forgot-password dialog opened from the login screen through three steps that share one
 * save button: asking for a code for the typed email, entering the code, then setting a new
 * password. A wrong code must show the error view. The right code is read from the server's record
 * for the email. Success is judged by logging in again: the new password works and the old one is
 * refused.
 */
package au.jallemex.app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import au.jallemex.app.R;
import au.jallemex.app.ServerTestCase;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.customer.activity.LoginActivity;

public class ResetPasswordByVerificationDialogTest extends ServerTestCase {

    @Test
    public void thePasswordIsResetByEmailCodeAndNewPassword() throws Exception {
        awaitOnline();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_email)).setText(EMAIL);
        activity.findViewById(R.id.tv_forgot_password).performClick();
        // Runs the main looper so the fragment transaction that shows the dialog completes before
        // the dialog is looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ResetPasswordByVerificationDialog");
        Dialog dialog = fragment.getDialog();
        // The same save view advances every step, so what a click does depends on which step is
        // visible.
        View save = dialog.findViewById(R.id.tv_save);
        View error = dialog.findViewById(R.id.tv_error);
        EditText code = dialog.findViewById(R.id.ed_verification_code);

        save.performClick();
        await("the code step shows", () -> dialog.findViewById(R.id.tin_verification_code).getVisibility() == View.VISIBLE);
        code.setText("wrong");
        save.performClick();
        await("a wrong code is refused", () -> error.getVisibility() == View.VISIBLE);
        code.setText(server.verificationCode(EMAIL));
        save.performClick();
        await("the password step shows", () -> dialog.findViewById(R.id.ll_new_password).getVisibility() == View.VISIBLE);
        ((EditText) dialog.findViewById(R.id.ed_new_password)).setText("grout2025");
        ((EditText) dialog.findViewById(R.id.ed_confirm_new_password)).setText("grout2025");
        save.performClick();

        // Waits for the fragment to be removed; the logins below then go to the server directly,
        // without any UI.
        await("the dialog closes", () -> !fragment.isAdded());
        assertEquals(Utils.MessageType.success, RequestWrapper.login(EMAIL, "grout2025").getType());
        assertEquals(Utils.MessageType.error, RequestWrapper.login(EMAIL, PASSWORD).getType());
    }
}
