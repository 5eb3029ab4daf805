// Stand-in for the CountryCodePicker widget (library not served by any registry here): a field that
// holds the international dialling code, shown as "+NN", and reports changes to a listener.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CountryCodePicker extends LinearLayout {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private final EditText codeView;
    private OnCountryChangeListener listener;
    private int code = 61;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeView = new EditText(context);
        addView(codeView);
        codeView.setText("+" + code);
        codeView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String digits = s.toString().replaceAll("[^0-9]", "");
                if (!digits.isEmpty() && Integer.parseInt(digits) != code) {
                    code = Integer.parseInt(digits);
                    if (listener != null) {
                        listener.onCountrySelected(new Country(code));
                    }
                }
            }
        });
    }

    /**
     * This is empty in the stub, while the real picker ties the text view to the chosen country
     * for formatting and checking the number.
     */
    public void registerPhoneNumberTextView(TextView textView) {
    }

    public void setCountryForPhoneCode(int phoneCode) {
        code = phoneCode;
        codeView.setText("+" + phoneCode);
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    public int getSelectedCountryCodeAsInt() {
        return code;
    }
}
