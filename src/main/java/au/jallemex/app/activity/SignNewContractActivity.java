package au.jallemex.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.ContractorAgreements;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.singleton.ProfileSignelton;

import java.util.List;

/**
 * Signs the company's new contract, opened from the dashboard after a contractor agreement change:
 * the profile is downloaded again and its newest agreement shown; once the server has it signed,
 * the change flag that makes the dashboard ask is cleared and the screen closes. An agreement the
 * server already holds signed clears the flag at once and can't be signed again.
 */
public class SignNewContractActivity extends BaseActivity {

    private TextView tv_sign;
    private ProgressBar pb_sign;
    private ContractorAgreements agreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_new_contract);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_sign = findViewById(R.id.tv_sign);
        pb_sign = findViewById(R.id.pb_sign);
        tv_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                HelloActivity.saveProfileData();
                ProfileResponse profile = ProfileSignelton.INSTANCE.getProfileResponse();
                final List<ContractorAgreements> agreements = profile == null ? null : profile.getContractorAgreements();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (agreements != null && !agreements.isEmpty()) {
                            agreement = agreements.get(agreements.size() - 1);
                            ((TextView) findViewById(R.id.tv_title)).setText(agreement.getName());
                            ((TextView) findViewById(R.id.tv_agreement)).setText(Utils.fromHtml(agreement.getAgreement()));
                            if (TextUtils.isEmpty(agreement.getSigned_date())) {
                                tv_sign.setEnabled(true);
                            } else {
                                getSharedPreferences("contractor_agreement_change", Context.MODE_PRIVATE).edit().clear().apply();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private void sign() {
        sendRequest(pb_sign, tv_sign, () -> RequestWrapper.signContractorAgreement(agreement.getAgreement_id()), response -> {
            getSharedPreferences("contractor_agreement_change", Context.MODE_PRIVATE).edit().clear().apply();
            finish();
        });
    }
}
