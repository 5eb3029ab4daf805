/*
 * Each edit of the search field calls search on the UI thread. search clears and refills the one
 * results list that the adapter was built over, then tells the adapter to refresh. The list object
 * is never replaced, only changed in place.
 */
package au.jallemex.app.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.adapter.bookingdetails.BookingsRepeatedAdapter;
import au.jallemex.app.db.table.Booking;

import java.util.ArrayList;

/**
 * Searches the worker's bookings in the database by customer name, booking number or address as
 * the text is typed, opened from the dashboard's action bar and the bookings list. A result opens
 * the booking's details; nothing typed shows nothing.
 */
public class SearchActivity extends BaseActivity {

    /**
     * The adapter keeps this exact list, so the list must stay the same object.
     */
    private final ArrayList<Booking> results = new ArrayList<>();
    private BookingsRepeatedAdapter adapter;
    TextView tv_no_results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        tv_no_results = findViewById(R.id.tv_no_results);
        RecyclerView rv_results = findViewById(R.id.rv_results);
        rv_results.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookingsRepeatedAdapter(results, this);
        rv_results.setAdapter(adapter);
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so input made only of spaces counts as empty and clears the
                // list.
                search(s.toString().trim());
            }
        });
    }

    private void search(String text) {
        results.clear();
        if (!text.isEmpty()) {
            // The database search runs on the UI thread on every keystroke.
            results.addAll(Booking.searchBookings(text));
        }
        // The empty message shows only when something was typed and nothing matched, so an empty
        // field shows neither rows nor the message.
        tv_no_results.setVisibility(!text.isEmpty() && results.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
