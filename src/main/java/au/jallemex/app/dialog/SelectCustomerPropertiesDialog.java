package au.jallemex.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * New booking: ticks the customer's property values that the booking is for. The ticked values,
 * grouped by property, become the new booking's properties.
 */
public class SelectCustomerPropertiesDialog extends DialogFragment {
    private ArrayList<CustomerProperities> customerProperities;
    private OnSaveCustomerProperties onSaveCustomerProperties;
    private final List<CheckBox> checkBoxes = new ArrayList<>();
    private final List<CustomerProperitiesValues> values = new ArrayList<>();
    private final List<CustomerProperities> owners = new ArrayList<>();

    public static SelectCustomerPropertiesDialog getInstance(boolean isFromContractor, int bookingId, int customerId, ArrayList<CustomerProperities> customerProperities, OnSaveCustomerProperties onSaveCustomerProperties) {
        SelectCustomerPropertiesDialog dialog = new SelectCustomerPropertiesDialog();
        dialog.customerProperities = customerProperities;
        dialog.onSaveCustomerProperties = onSaveCustomerProperties;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.choice_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.select_properties);
        LinearLayout ll_options = view.findViewById(R.id.ll_options);
        checkBoxes.clear();
        values.clear();
        owners.clear();
        for (CustomerProperities property : customerProperities) {
            TextView tv_property = new TextView(getActivity());
            tv_property.setText(property.getProperty_name());
            tv_property.setPadding(0, 16, 0, 4);
            ll_options.addView(tv_property);
            if (property.getValues() == null) {
                continue;
            }
            for (CustomerProperitiesValues value : property.getValues()) {
                CheckBox checkBox = new CheckBox(getActivity());
                checkBox.setText(value.getCustomer_property_name());
                ll_options.addView(checkBox);
                checkBoxes.add(checkBox);
                values.add(value);
                owners.add(property);
            }
        }
        TextView tv_submit = view.findViewById(R.id.tv_submit);
        tv_submit.setText(R.string.save);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<CustomerProperities> selected = new ArrayList<>();
                for (CustomerProperities property : customerProperities) {
                    ArrayList<CustomerProperitiesValues> ticked = new ArrayList<>();
                    for (int i = 0; i < values.size(); i++) {
                        values.get(i).setChecked(checkBoxes.get(i).isChecked());
                        if (owners.get(i) == property && checkBoxes.get(i).isChecked()) {
                            ticked.add(values.get(i));
                        }
                    }
                    if (!ticked.isEmpty()) {
                        CustomerProperities chosen = new CustomerProperities();
                        chosen.setProperty_id(property.getProperty_id());
                        chosen.setProperty_name(property.getProperty_name());
                        chosen.setValues(ticked);
                        selected.add(chosen);
                    }
                }
                Utils.newBooking.setCustomerProperities(selected);
                onSaveCustomerProperties.onSuccess();
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
