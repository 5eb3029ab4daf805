/*
 * Each row holds a type spinner, a country-code field and a number field, and the holder writes
 * edits back into the ContactNumber it is bound to. The holder's bound field links the widgets to
 * the data. onBindViewHolder clears it while filling the widgets and sets it afterwards, so the
 * text watchers fired by setText don't write into any object while values are loaded. Spinner
 * positions map to ContactNumber.Type by ordinal, so the three spinner entries must stay in the
 * order of the first three enum constants.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.entities.ContactNumber;

import java.util.List;

/**
 * Editable list of contact numbers (type, country code, number). Edits go straight into the
 * ContactNumber objects; rows can be removed when the list is removable. The counts per type let
 * the screen enforce its limits.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.NumberHolder> {
    private final Activity activity;
    private final List<ContactNumber> numbers;
    private final boolean removable;

    public ContactsAdapter(Activity activity, List<ContactNumber> numbers, boolean removable) {
        this.activity = activity;
        this.numbers = numbers;
        this.removable = removable;
    }

    /**
     * Each count scans the list on every call, so it reflects rows removed or retyped since the
     * last bind.
     */
    public int getMobileCount() {
        return count(ContactNumber.Type.MOBILE);
    }

    public int getPhoneCount() {
        return count(ContactNumber.Type.PHONE);
    }

    public int getFaxCount() {
        return count(ContactNumber.Type.FAX);
    }

    /**
     * Identity comparison suits enum constants. A number whose type is null is counted under no
     * type.
     */
    private int count(ContactNumber.Type type) {
        int count = 0;
        for (ContactNumber number : numbers) {
            if (number.getType() == type) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    @NonNull
    @Override
    public NumberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NumberHolder(LayoutInflater.from(activity).inflate(R.layout.contact_number_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final NumberHolder holder, int position) {
        ContactNumber number = numbers.get(position);
        // setText fires the watchers synchronously. With bound cleared, they neither write the
        // loaded values back nor write into the number this recycled holder showed before.
        holder.bound = null;
        // A null type shows the first entry (mobile) but is not written to the object here.
        holder.sp_type.setSelection(number.getType() != null ? number.getType().ordinal() : 0);
        holder.ed_country_code.setText(number.getCountry_code());
        holder.ed_number.setText(number.getNumber());
        // The error is set or cleared from the number's own flag, so a recycled row never keeps
        // another row's error.
        holder.ed_number.setError(number.isError() ? activity.getString(R.string.invalid_number) : null);
        holder.bound = number;
        holder.tv_remove.setVisibility(removable ? View.VISIBLE : View.GONE);
        holder.tv_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time, because earlier removals shift it. NO_POSITION
                // means the row is already leaving or the adapter is mid-update.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    // Removes from the caller's list directly, so the screen and the type counts
                    // see the removal at once.
                    numbers.remove(index);
                    notifyItemRemoved(index);
                }
            }
        });
    }

    class NumberHolder extends RecyclerView.ViewHolder {
        final Spinner sp_type;
        final EditText ed_country_code;
        final EditText ed_number;
        final View tv_remove;
        /**
         * The number the widgets currently edit, or null while onBindViewHolder loads values.
         */
        ContactNumber bound;

        NumberHolder(View view) {
            super(view);
            sp_type = view.findViewById(R.id.sp_type);
            ed_country_code = view.findViewById(R.id.ed_country_code);
            ed_number = view.findViewById(R.id.ed_number);
            tv_remove = view.findViewById(R.id.tv_remove);
            // The order of these entries defines the ordinal mapping used in onItemSelected and
            // onBindViewHolder.
            sp_type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{activity.getString(R.string.mobile), activity.getString(R.string.phone), activity.getString(R.string.fax)}));
            sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (bound != null) {
                        // Position 0 maps to values()[0], 1 to values()[1], 2 to values()[2].
                        bound.setType(ContactNumber.Type.values()[position]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            ed_country_code.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (bound != null) {
                        // Stores the trimmed text, so spaces typed around the code never reach the
                        // object.
                        bound.setCountry_code(s.toString().trim());
                    }
                }
            });
            ed_number.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (bound != null) {
                        bound.setNumber(s.toString().trim());
                    }
                }
            });
        }
    }

    /**
     * Empty before and on-change callbacks, so the watchers above only implement afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int before) {
        }
    }
}
