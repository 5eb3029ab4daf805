/*
 * Lets the user email an invoice, estimate or booking document. onCreate reads the recipient,
 * subject, HTML body and record ids from the launching intent, shows either the given recipient
 * name or an editable address field, and names the PDF from the stored record. Pressing send
 * validates any typed address and calls SendEmailWithAttachment, which posts the form on a
 * background thread and routes the server reply to a success or plain message dialog. The isSaving
 * flag is shared between that thread, the send method and onBackPressed, so repeat sends and back
 * navigation are refused while a request is in flight.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.joanzapata.iconify.widget.IconTextView;

import okhttp3.FormBody;

public class SendEmailActivity extends BaseActivity implements DialogAction {

    WebView wv_body;
    TextView tvFileName, txtTo;
    EditText etCc;
    CheckBox cbAttachment;
    LinearLayout llTo, llBodySendEmail;
    Toolbar myToolbar;
    /**
     * Record ids taken from the intent, each 0 when its extra is absent; type decides which one is
     * sent.
     */
    int invoiceID, booking_id, estimate_id;
    EditText edTo;
    /**
     * to is null or empty when the caller gave no recipient, and is then filled from edTo at send
     * time; body is raw HTML that is both displayed in wv_body and sent to the server.
     */
    String to, cc, subject, body, path;
    String toName, fullPath;
    TextView txtTitle;
    private ImageView iv_clear_customer;
    EditText etSubject;
    /**
     * Document kind, matched ignoring case: "invoice", "estimate", "forms", and any other
     * non-empty value is treated as a booking.
     */
    String type;
    ProgressBar pb_save;
    TextView tv_send_email;
    IconTextView ta_back;
    /**
     * Set on the first send tap and cleared when the request finishes or fails; checked to drop
     * repeat taps and to block back navigation.
     */
    boolean isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        etCc = findViewById(R.id.edtCc);
        edTo = findViewById(R.id.edTo);
        etSubject = findViewById(R.id.edtSubject);
        wv_body = findViewById(R.id.wv_body);
        cbAttachment = findViewById(R.id.chAttachment);
        tvFileName = findViewById(R.id.txtFileName);
        llBodySendEmail = findViewById(R.id.llBodySendEmail);
        myToolbar = findViewById(R.id.my_toolbar);
        llTo = findViewById(R.id.llTo);
        txtTitle = findViewById(R.id.txtTitle);
        txtTo = findViewById(R.id.txtTo);
        pb_save = findViewById(R.id.pb_save);
        setSupportActionBar(myToolbar);
        ta_back = findViewById(R.id.ta_back);
        tv_send_email = findViewById(R.id.tv_send_email);
        iv_clear_customer = findViewById(R.id.iv_clear_customer);


        // Missing extras leave the string fields null and the ids at their defaults, which the
        // checks below rely on.
        if (getIntent() != null) {
            try {
                this.invoiceID = getIntent().getIntExtra("invoiceID", 0);
                this.to = getIntent().getStringExtra("to");
                this.cc = getIntent().getStringExtra("cc");
                this.toName = getIntent().getStringExtra("toName");
                this.subject = getIntent().getStringExtra("subject");
                this.body = getIntent().getStringExtra("body");
                this.path = getIntent().getStringExtra("path");
                this.fullPath = getIntent().getStringExtra("fullPath");
                this.estimate_id = getIntent().getIntExtra("estimate_id", 0);
                this.booking_id = getIntent().getIntExtra("booking_id", 0);
                this.type = getIntent().getStringExtra("type");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no recipient the editable address field is shown; the send handler later checks
        // edTo's visibility to decide whether to validate and read it.
        if (to == null || to.equalsIgnoreCase("")) {
            txtTo.setVisibility(View.GONE);
            edTo.setVisibility(View.VISIBLE);

        } else {
            txtTo.setVisibility(View.VISIBLE);
            edTo.setVisibility(View.GONE);
            // Formatting with %s yields the text "null" instead of throwing when toName is absent.
            txtTo.setText(String.format("%s", toName));
        }

        // A blank or whitespace-only cc leaves the field empty.
        if (cc != null && !cc.trim().equalsIgnoreCase("")) {
            etCc.setText(cc);
        }
        etSubject.setText(subject);


        // The file name comes from the stored record's number, e.g. invoice number 1042 gives
        // "1042.pdf" and a forms booking numbered B77 gives "B77-FORMS.pdf". A failed lookup is
        // caught here, leaving the title and file name as the layout sets them.
        try {
            if (type != null && !type.equalsIgnoreCase("")) {
                String fileName;
                if (type.equalsIgnoreCase("invoice")) {
                    Invoice invoice = Invoice.getInvoiceByID(invoiceID);
                    fileName = invoice.getInvoice_number() + ".pdf";
                    txtTitle.setText(getString(R.string.email_invoice));

                } else if (type.equalsIgnoreCase("estimate")) {
                    Estimate estimate = Estimate.getEstimateByID(estimate_id);
                    fileName = estimate.getEstimate_number() + ".pdf";
                    txtTitle.setText(getString(R.string.email_quote));
                } else if (type.equalsIgnoreCase("forms")) {
                    Booking booking = Booking.getByID(booking_id);
                    fileName = booking.getBooking_num() + "-FORMS.pdf";
                    txtTitle.setText(getString(R.string.email_forms));

                } else {
                    // Any other type, including "booking", uses the booking record and the plain
                    // booking title.
                    Booking booking = Booking.getByID(booking_id);
                    fileName = booking.getBooking_num() + ".pdf";
                    txtTitle.setText(getString(R.string.email_booking));

                }
                tvFileName.setText(fileName);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings webSettings = wv_body.getSettings();
        webSettings.setDefaultFontSize(15);
        webSettings.setJavaScriptEnabled(true);
        if (body != null) {
            String mimeType = "text/html";
            String encoding = "UTF-8";
            // Wraps the HTML in a white-background body tag; a null base URL with UTF-8 encoding
            // loads it as inline data.
            String scriptContent = "<body style=\"background-color:#ffffff;\" color: #696d6e;>" + body + "</body>";
            wv_body.loadDataWithBaseURL(null, scriptContent, mimeType, encoding, null);
        }


        tvFileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the attachment by joining the server file path with path and handing the
                // URL to whichever app handles ACTION_VIEW.
                String link = Utils.getLink(RequestWrapper.FILE_PATH, path);
                final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
                startActivity(intent);
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        iv_clear_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing the recipient empties to and shows edTo, so the next send requires and
                // validates a typed address.
                txtTo.setVisibility(View.GONE);
                edTo.setVisibility(View.VISIBLE);
                iv_clear_customer.setVisibility(View.GONE);
                to = "";
            }
        });

        tv_send_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);

                // cc is re-read from the field on every tap, so user edits replace the intent
                // value.
                cc = etCc.getText().toString();
                // A typed address must be non-empty and pass Utils.isValidEmail before sending; a
                // recipient supplied by the intent is sent without validation.
                if (edTo.getVisibility() == View.VISIBLE) {

                    if (edTo.getText().toString().equalsIgnoreCase("")) {
                        edTo.setError(getString(R.string.required));

                    } else if (!Utils.isValidEmail(edTo.getText().toString())) {
                        edTo.setError(getString(R.string.invalid_email_address));
                    } else {
                        edTo.setError(null);
                        to = edTo.getText().toString();


                        SendEmailWithAttachment();
                    }
                } else {
                    SendEmailWithAttachment();
                }


            }
        });
        llBodySendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
            }
        });


    }


    /**
     * Returns at once while a send is running. Otherwise disables the button and runs the request
     * on a new thread, because RequestWrapper.sendEmailContent is called directly and its result
     * is used inline.
     */
    public void SendEmailWithAttachment() {

        if (isSaving) {
            return;
        }
        isSaving = true;
        tv_send_email.setEnabled(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_save, tv_send_email);
                    changeSubmitButtonState(false);

                    FormBody.Builder params = new FormBody.Builder();

                    // The server receives one of three types: "forms" and every other non-invoice,
                    // non-estimate type go as "booking" with booking_id. With a null type neither
                    // id nor type is added.
                    if (type != null) {
                        if (type.equalsIgnoreCase("invoice")) {
                            params.add("id", invoiceID + "");
                            params.add("type", "invoice");

                        } else if (type.equalsIgnoreCase("estimate")) {
                            params.add("id", estimate_id + "");
                            params.add("type", "estimate");
                        } else {
                            params.add("id", booking_id + "");
                            params.add("type", "booking");
                        }
                    }

                    params.add("to", to);
                    params.add("cc", cc);
                    // Subject is read from the field, so edits override the intent value; the body
                    // sent is the original intent HTML.
                    params.add("subject", Utils.fixRequestObjects(etSubject.getText().toString()) + "");
                    params.add("body", Utils.fixRequestObjects(body) + "");
                    // The checkbox state goes as the integer form from Utils.boolToInt, and a
                    // missing fullPath is sent as an empty string.
                    params.add("pdf_attachment", Utils.boolToInt(cbAttachment.isChecked()) + "");
                    params.add("attachment_full_path", fullPath != null ? fullPath : "");

                    MsgResponse message = RequestWrapper.sendEmailContent(params);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);

                    // Only the text "Sent Successfully", compared ignoring case and surrounding
                    // spaces, counts as success; any other authorised reply is shown as a plain
                    // message. A null response or one without the authorisation field shows no
                    // dialog.
                    if (message != null && message.getAuthrezed() != null) {
                        if (message.getMsg().trim().equalsIgnoreCase("Sent Successfully")) {
                            showSuccessMessage(message.getMsg());
                        } else {
                            showMessage(message.getMsg());
                        }
                    }
                } catch (JsonSyntaxException jsonSyntaxException) {
                    FirebaseCrashlytics.getInstance().recordException(jsonSyntaxException);
                    jsonSyntaxException.printStackTrace();
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);
                    showMsg();
                } catch (Exception e) {
                    changeSubmitButtonState(true);
                    showMsg();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tv_send_email);

                }
                // Reached after success and after both catch blocks, so the button is re-enabled
                // and the progress ring hidden in every case.
                changeSubmitButtonState(true);
                isSaving = false;
                MsgWrapper.dismissRingProgress(pb_save, tv_send_email);

            }
        });
        thread.start();


    }

    public void showMsg() {

        MsgWrapper.MsgWrongFromServer();

    }

    /**
     * Runs on the UI thread because it is called from the send thread; the bundle carries
     * isSendEmail and the server text but no isSuccess flag.
     */
    public void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSendEmail", true);
                    bundle.putString("message", msg);
                    General_dialog userListDialog = new General_dialog();
                    userListDialog.show(getSupportFragmentManager(), "checkout");
                    userListDialog.setArguments(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }


        });
    }

    /**
     * Same dialog as showMessage, with isSuccess also set to true in the arguments.
     */
    public void showSuccessMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSendEmail", true);
                    bundle.putBoolean("isSuccess", true);
                    bundle.putString("message", msg);
                    General_dialog userListDialog = new General_dialog();
                    userListDialog.show(getSupportFragmentManager(), "checkout");
                    userListDialog.setArguments(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }


        });
    }


    /**
     * Posts the enable change to the UI thread so the background send thread can call it.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    tv_send_email.setEnabled(isEnable);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void okLister() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While a send is running a snackbar asks the user to wait instead of closing; the toolbar
        // back icon routes here too.
        if (isSaving) {
            Snackbar.make(tv_send_email, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
