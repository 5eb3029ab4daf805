/*
 * Builds one text row for each attribute in the host GetQuoteActivity's attributesForSaving,
 * showing its name and answer, then asks the activity to show the price. Rows appear only when
 * refresh is called; before onCreateView or while detached it does nothing.
 */
package au.jallemex.app.fragment.newbooking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;

/**
 * Last page of the quote wizard: the answers given on the attribute pages, with the quote price
 * and the add-service / book-now actions of the activity.
 */
public class AttributeEstimateFragment extends Fragment {
    private LinearLayout ll_values;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attribute_fragment, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.estimate);
        ll_values = view.findViewById(R.id.ll_values);
        return view;
    }

    public void refresh() {
        // The host is cast to GetQuoteActivity, so any other host activity throws here.
        GetQuoteActivity activity = (GetQuoteActivity) getActivity();
        if (activity == null || ll_values == null) {
            return;
        }
        // Cleared first so repeated refreshes do not stack duplicate rows.
        ll_values.removeAllViews();
        for (ContractorAttribute attribute : activity.attributesForSaving) {
            StringBuilder answer = new StringBuilder();
            // Chosen list values win over typed text. Values Small and Blue give "Small, Blue".
            // With neither, the row reads as the name followed by ": " and nothing more.
            if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                for (ContractorAttributeListValue value : attribute.getContractorAttributeListValue()) {
                    if (answer.length() > 0) {
                        answer.append(", ");
                    }
                    answer.append(value.getAttribute_value());
                }
            } else if (attribute.getContractor_attribute_default_value() != null) {
                answer.append(attribute.getContractor_attribute_default_value());
            }
            TextView row = new TextView(getContext());
            row.setText(attribute.getContractor_attribute_name() + ": " + answer);
            row.setPadding(0, 8, 0, 8);
            ll_values.addView(row);
        }
        // Called even when there are no attributes.
        activity.showQuotePrice();
    }
}
