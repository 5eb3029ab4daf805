package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.interfaces.OnSelectProducts;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable list of a service's products (by name or item code); the picked product goes back
 * to the caller.
 */
public class SearchProductsDialog extends DialogFragment {
    private List<ServicesProducts> products;
    private OnSelectProducts onSelectProducts;
    private final List<ServicesProducts> shown = new ArrayList<>();

    public static SearchProductsDialog newInstance(List<ServicesProducts> products, OnSelectProducts onSelectProducts) {
        SearchProductsDialog dialog = new SearchProductsDialog();
        dialog.products = products;
        dialog.onSelectProducts = onSelectProducts;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.search_list_dialog, null);
        EditText ed_search = view.findViewById(R.id.ed_search);
        ListView lv_items = view.findViewById(R.id.lv_items);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv_items.setAdapter(adapter);
        filter("", adapter);
        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString(), adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelectProducts.onSelectProducts(shown.get(position));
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

    private void filter(String query, ArrayAdapter<String> adapter) {
        String q = query.trim().toLowerCase();
        shown.clear();
        adapter.clear();
        if (products != null) {
            for (ServicesProducts product : products) {
                String name = product.getProduct() != null ? product.getProduct() : "";
                String code = product.getItemCode() != null ? product.getItemCode() : "";
                if (q.isEmpty() || name.toLowerCase().contains(q) || code.toLowerCase().contains(q)) {
                    shown.add(product);
                    adapter.add(code.isEmpty() ? name : name + " (" + code + ")");
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
