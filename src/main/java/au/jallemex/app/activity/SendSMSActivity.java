/*
 * Sends an SMS to a booking's customer through the server, falling back to the device's messaging
 * app when the server does not report success. onCreate reads booking, customer and contact ids
 * plus an optional number and prefilled message from the intent, and sets the country code picker
 * from the logged-in user. The done button validates the message and any typed number, then
 * sendSMS posts the form on a background thread. A success reply shows a dialog; any other
 * authorised reply hands the server's sms text to an smsto: intent and closes this screen.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import okhttp3.FormBody;

public class SendSMSActivity extends BaseActivity implements DialogAction {
    private TextView  tv_done;
    /**
     * Disables the button before starting the thread; mobileNumber must already be set, either
     * from the intent or by the done handler.
     */
    private void sendSMS() {
        tv_done.setEnabled(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    MsgWrapper.showRingProgress(pb_done, tv_done);
                    changeSubmitButtonState(false);
                    FormBody.Builder params = new FormBody.Builder();
                    // Both ids are 0 when their extras were absent.
                    params.add("booking_id", booking_id + "");
                    params.add("customer_id", customer_id + "");
                    // Only -1 marks a missing contact, which is also the intent default, so an
                    // absent extra sends no contact_id.
                    if (customer_contact_id != -1) {
                        params.add("contact_id", customer_contact_id + "");
                    }

                    // to_mobile is the intent number, or the number built from the country code
                    // and typed digits.
                    params.add("to_mobile", mobileNumber);
                    params.add("msg", edMsg.getText().toString());

                    MsgResponse response = RequestWrapper.sendSMSToCustomer(params);
                    // A null response or one without the authorisation field only restores the
                    // button and progress ring.
                    if (response != null && response.getAuthrezed() != null) {
                        if (response.isSuccess()) {
                            showSuccessMessage(response.getMsg());
                        } else {
                            // Non-success replies fall back to the device SMS app, passing the
                            // server-provided sms text rather than the typed message.
                            sendUsingRegularSMS(response.getSms(), mobileNumber);

                        }
                    }
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_done, tv_done);
                } catch (Exception e) {
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_done, tv_done);
                }
            }
        });

        thread.start();

    }

    /**
     * Runs on the UI thread and does nothing while the activity is finishing. Pending transactions
     * are flushed first so findFragmentByTag sees a dialog shown just before, and no second dialog
     * is added under the same tag.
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
                    if (!isFinishing()) {
                        FragmentManager sfm = getSupportFragmentManager();
                        sfm.executePendingTransactions();
                        Fragment prev = sfm.findFragmentByTag("MsgshowSuccessDialog");
                        if (prev != null && prev.isAdded()) {
                        } else {
                            // Show the dialog only if it is not already shown
                            if (prev == null && !userListDialog.isAdded() && !userListDialog.isVisible()) {
                                userListDialog.setArguments(bundle);
                                userListDialog.show(sfm, "MsgshowSuccessDialog");
                            }
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }


        });
    }

    // change button state according to isEnable value
    private void changeSubmitButtonState(final boolean isEnable) {
        // Posts the enable change to the UI thread so the background send thread can call it.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_done.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds an smsto: intent with the text as sms_body, starts it from
     * MainApplication.sLastActivity, then closes this screen.
     */
    private void sendUsingRegularSMS(String sms, String mobileNumber) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobileNumber));
        intent.putExtra("sms_body", sms);
        MainApplication.sLastActivity.startActivity(intent);

        finish();
    }

    @Override
    public void okLister() {
        finish();
    }

    private ImageView iv_clear_customer;

    private EditText edTo, edMsg;
    private LinearLayout llnumber;
    private String to_name, mobileNumber;
    /**
     * Dialling code as an int, seeded from the user's country_key and updated by the picker;
     * prefixed to a typed number at send time.
     */
    private int countryCodeSelected;
    /**
     * customer_contact_id is -1 when the intent gives no contact.
     */
    private int booking_id, customer_id, customer_contact_id;
    /**
     * msg prefills the message box only for invoice items.
     */
    private String msg, item_type;
    private ProgressBar pb_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        TextView tv_to_name = findViewById(R.id.tv_to_name);
        tv_done = findViewById(R.id.tv_done);
        TextView ta_back = findViewById(R.id.ta_back);
        llnumber = findViewById(R.id.llnumber);
        edTo = findViewById(R.id.edTo);
        edMsg = findViewById(R.id.ed_msg);
        pb_done = findViewById(R.id.pb_done);
        iv_clear_customer = findViewById(R.id.iv_clear_customer);
        CountryCodePicker ccp = findViewById(R.id.ccp);
        TextView tv_title = findViewById(R.id.tv_title);
        // Without a logged-in user the picker is not bound to edTo and countryCodeSelected stays 0
        // until a country is picked.
        User user = MainApplication.getLoginUser();
        if (user != null) {
            countryCodeSelected = user.getCountry_key();
            ccp.registerPhoneNumberTextView(edTo);
            ccp.setCountryForPhoneCode(countryCodeSelected);
        }

        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                countryCodeSelected = ccp.getSelectedCountryCodeAsInt();
            }
        });


        if (getIntent() != null) {
            try {
                booking_id = getIntent().getIntExtra("booking_id", 0);
                customer_id = getIntent().getIntExtra("customer_id", 0);
                customer_contact_id = getIntent().getIntExtra("customer_contact_id", -1);

                to_name = getIntent().getStringExtra("customer_Name");
                mobileNumber = getIntent().getStringExtra("mobileNumber");
                item_type = getIntent().getStringExtra("item_type");
                msg = getIntent().getStringExtra("msg");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // A blank number shows the number entry row; otherwise the customer name is shown and
            // sends go to the intent number.
            if (mobileNumber == null || mobileNumber.trim().equalsIgnoreCase("")) {
                tv_to_name.setVisibility(View.GONE);
                llnumber.setVisibility(View.VISIBLE);

            } else {
                tv_to_name.setVisibility(View.VISIBLE);
                llnumber.setVisibility(View.GONE);
                tv_to_name.setText(String.format("%s", to_name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only invoice items get the invoice title and the prefilled msg; other types keep the
        // title and message the layout gives them.
        if (item_type != null && item_type.equalsIgnoreCase("invoice")) {
            tv_title.setText(getString(R.string.sms_invoice));
            edMsg.setText(msg);
        }


        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                // An empty message is rejected first; a typed number is required only while the
                // entry row is visible, and is combined with the country code by
                // Utils.saveMobileNumber.
                if (edMsg.getText().length() > 0) {
                    edMsg.setError(null);
                    if (llnumber.getVisibility() == View.VISIBLE) {
                        if (edTo.getText().toString().equalsIgnoreCase("")) {
                            edTo.setError(getString(R.string.required));
                        } else {
                            edTo.setError(null);
                            mobileNumber = Utils.saveMobileNumber(countryCodeSelected + "", edTo.getText().toString());
                            sendSMS();

                        }
                    } else {
                        sendSMS();
                    }
                } else {
                    edMsg.setError(getString(R.string.please_type_message));
                }
            }
        });

        iv_clear_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing switches to manual entry, so the next send builds mobileNumber from
                // edTo.
                tv_to_name.setVisibility(View.GONE);
                llnumber.setVisibility(View.VISIBLE);
                iv_clear_customer.setVisibility(View.GONE);
                to_name = "";
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without checking whether a send is still running.
                finish();
            }
        });
    }
}
