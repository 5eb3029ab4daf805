/*
 * Builds its page from the ContractorAttribute in the "page" argument: a radio group, checkboxes
 * or a text field, depending on the attribute type. Any earlier answer in the activity's
 * serviceAttributeHashMap pre-fills the page. Every change goes through store, which replaces the
 * map entry, rebuilds attributesForSaving from the map and calls refresh to show or hide the next
 * arrow. List changes also pass the rebuilt list to activity.getPrice and show the result through
 * showCostOnInputTextCase. Typed changes instead set isPriceFinishedCalculated to false. The host
 * must be a GetQuoteActivity.
 */
package au.jallemex.app.fragment.newbooking;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of the quote wizard: a service attribute answered by text, by one value or by several
 * values. The answer is stored in the activity's serviceAttributeHashMap as a copy of the
 * attribute holding only the chosen values (or the typed text as its default value); list answers
 * ask for the price at once, typed answers when the worker moves on.
 */
public class NewAttributeFragment extends Fragment {
    /**
     * Reset on each view creation to hold only this page's attribute.
     */
    public List<ContractorAttribute> contractorAttributes = new ArrayList<>();
    private ContractorAttribute attribute;
    private GetQuoteActivity activity;
    private TextView tv_cost;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attribute_fragment, container, false);
        activity = (GetQuoteActivity) getActivity();
        // requireArguments throws when no arguments were given.
        attribute = (ContractorAttribute) requireArguments().getSerializable("page");
        contractorAttributes.clear();
        contractorAttributes.add(attribute);
        ((TextView) view.findViewById(R.id.tv_title)).setText(attribute.getContractor_attribute_name());
        ((TextView) view.findViewById(R.id.tv_extra_info)).setText(attribute.getContractor_extra_info());
        tv_cost = view.findViewById(R.id.tv_cost);
        LinearLayout ll_values = view.findViewById(R.id.ll_values);
        // The earlier answer is keyed by attribute id, which lets the page restore itself after
        // its view is recreated.
        ContractorAttribute answer = activity.serviceAttributeHashMap.get(attribute.getAttribute_id());
        // Ids of earlier chosen values, used to re-tick the matching options.
        List<Integer> chosen = new ArrayList<>();
        if (answer != null && answer.getContractorAttributeListValue() != null) {
            for (ContractorAttributeListValue value : answer.getContractorAttributeListValue()) {
                chosen.add(value.getAttribute_value_id());
            }
        }
        // A null list becomes empty, so list types then show no options.
        Collection<ContractorAttributeListValue> values = attribute.getContractorAttributeListValue() != null
                ? attribute.getContractorAttributeListValue() : new ArrayList<ContractorAttributeListValue>();
        ContractorAttribute.ViewTypeContractor type = attribute.getContractor_attribute_type();
        if (type == ContractorAttribute.ViewTypeContractor.dropdown || type == ContractorAttribute.ViewTypeContractor.Enum) {
            RadioGroup radioGroup = new RadioGroup(getContext());
            for (final ContractorAttributeListValue value : values) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setText(value.getAttribute_value());
                // The checked state is set before the listener is attached, so restoring an answer
                // does not save it again or ask for a price.
                radioButton.setChecked(chosen.contains(value.getAttribute_value_id()));
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the newly checked button saves; buttons being unchecked are
                        // ignored.
                        if (isChecked) {
                            List<ContractorAttributeListValue> one = new ArrayList<>();
                            one.add(value);
                            saveValues(one);
                        }
                    }
                });
                radioGroup.addView(radioButton);
            }
            ll_values.addView(radioGroup);
        } else if (type == ContractorAttribute.ViewTypeContractor.multiselect || type == ContractorAttribute.ViewTypeContractor.set
                || type == ContractorAttribute.ViewTypeContractor.checkbox) {
            final List<CheckBox> checkBoxes = new ArrayList<>();
            // Copied into an indexed list so index i of checkBoxes pairs with index i of listed.
            final List<ContractorAttributeListValue> listed = new ArrayList<>(values);
            for (ContractorAttributeListValue value : listed) {
                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setText(value.getAttribute_value());
                // As with the radio buttons, the listeners are added only after every box is
                // restored, in the loop below.
                checkBox.setChecked(chosen.contains(value.getAttribute_value_id()));
                checkBoxes.add(checkBox);
                ll_values.addView(checkBox);
            }
            for (CheckBox checkBox : checkBoxes) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The whole set is rebuilt from all the boxes. With boxes 0 and 2 ticked,
                        // values 0 and 2 are saved. Unticking all saves an empty list, which
                        // refresh treats as unanswered.
                        List<ContractorAttributeListValue> ticked = new ArrayList<>();
                        for (int i = 0; i < checkBoxes.size(); i++) {
                            if (checkBoxes.get(i).isChecked()) {
                                ticked.add(listed.get(i));
                            }
                        }
                        saveValues(ticked);
                    }
                });
            }
        } else {
            EditText ed_value = new EditText(getContext());
            if (type == ContractorAttribute.ViewTypeContractor.long_text) {
                ed_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                ed_value.setMinLines(3);
            }
            // Text set before the watcher is added is not stored; an earlier answer's text wins
            // over the attribute default.
            ed_value.setText(answer != null ? answer.getContractor_attribute_default_value() : attribute.getContractor_attribute_default_value());
            ed_value.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit stores a fresh copy holding the trimmed text.
                    ContractorAttribute copy = activity.getCopyOFAttribute(attribute);
                    copy.setContractor_attribute_default_value(s.toString().trim());
                    store(copy);
                    // Marks the price as out of date without asking for a new one.
                    activity.isPriceFinishedCalculated = false;
                }
            });
            ll_values.addView(ed_value);
        }
        refreshCostInputText();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows or hides the next arrow again each time the page resumes.
        refresh();
    }

    private void saveValues(List<ContractorAttributeListValue> chosenValues) {
        // The stored copy holds copies of only the chosen values.
        ContractorAttribute copy = activity.getCopyOFAttribute(attribute);
        List<ContractorAttributeListValue> copies = new ArrayList<>();
        for (ContractorAttributeListValue value : chosenValues) {
            copies.add(activity.getAttributeListValue(value));
        }
        copy.setContractorAttributeListValue(copies);
        store(copy);
        // Runs after store, so the price request includes this answer.
        activity.getPrice(activity.bookingService, activity.attributesForSaving, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse response) {
                activity.showCostOnInputTextCase(response);
            }
        });
    }

    private void store(ContractorAttribute copy) {
        activity.serviceAttributeHashMap.put(attribute.getAttribute_id(), copy);
        // Rebuilt from the map, which holds one entry per attribute id, so answering again
        // replaces the earlier answer.
        activity.attributesForSaving.clear();
        activity.attributesForSaving.addAll(activity.serviceAttributeHashMap.values());
        refresh();
    }

    /**
     * Next is offered once a mandatory attribute has an answer.
     */
    public void refresh() {
        if (activity == null || attribute == null) {
            return;
        }
        ContractorAttribute answer = activity.serviceAttributeHashMap.get(attribute.getAttribute_id());
        // A non-empty list or non-empty text counts as answered. An empty list with text "" does
        // not.
        boolean answered = answer != null && ((answer.getContractorAttributeListValue() != null && !answer.getContractorAttributeListValue().isEmpty())
                || (answer.getContractor_attribute_default_value() != null && !answer.getContractor_attribute_default_value().isEmpty()));
        // A non-mandatory page always shows the arrow.
        if (attribute.getIsMandatory() && !answered) {
            activity.hideNextArrow();
        } else {
            activity.showNextArrow();
        }
    }

    public void refreshCostInputText() {
        if (tv_cost == null || activity == null) {
            return;
        }
        ContractorAttribute answer = activity.serviceAttributeHashMap.get(attribute.getAttribute_id());
        // The answer's cost is preferred over the attribute's own cost.
        String cost = answer != null ? answer.getCost() : attribute.getCost();
        // With no cost the field is blank; a null currency symbol is shown as nothing.
        tv_cost.setText(cost != null && !cost.isEmpty() ? getString(R.string.cost, activity.currency_symbol != null ? activity.currency_symbol : "", cost) : "");
    }
}
