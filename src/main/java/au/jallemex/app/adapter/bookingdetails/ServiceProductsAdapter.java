/*
 * Lists the products attached to a booking service. Each row shows the product name and its
 * formatted quantity, and, when the login user may see billing, its subtotal. For services that
 * are taxed per product, the row also shows the tax rate and tax amount. Three constructors decide
 * which host activity, add-service, edit-service or neither, opens AddProductDialog when a row is
 * tapped. That dialog receives the product, the whole shared list and the row index; with neither
 * host, or with no contractor service, a tap does nothing visible.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddProductDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ServiceProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Service the products belong to; when null, row taps only log, and tax rows are never shown.
     */
    public ContractorServices contractorService;
    /**
     * Shared list that is both displayed here and handed to AddProductDialog along with the tapped
     * index.
     */
    private ArrayList<BookingServiceProducts> bookingServicesProductsArrayList;
    /**
     * At most one of the two host fields is set, depending on the constructor used.
     */
    private EditServiceActivity editServiceActivity = null;
    private AddServiceActivity addServiceActivity = null;

    public ServiceProductsAdapter(EditServiceActivity editServiceActivity, ArrayList<BookingServiceProducts> bookingServicesProductsArrayList, ContractorServices contractorService) {
        this.bookingServicesProductsArrayList = bookingServicesProductsArrayList;
        this.editServiceActivity = editServiceActivity;
        this.contractorService = contractorService;
    }

    /**
     * With this constructor, tapping a row opens no dialog.
     */
    public ServiceProductsAdapter(ArrayList<BookingServiceProducts> bookingServicesProductsArrayList, ContractorServices contractorService) {
        this.bookingServicesProductsArrayList = bookingServicesProductsArrayList;
        this.contractorService = contractorService;
    }

    public ServiceProductsAdapter(AddServiceActivity addServiceActivity, ArrayList<BookingServiceProducts> bookingServicesProductsArrayList, ContractorServices contractorService) {
        this.bookingServicesProductsArrayList = bookingServicesProductsArrayList;
        this.addServiceActivity = addServiceActivity;
        this.contractorService = contractorService;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View row = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recycleview_products_bookingservices, viewGroup, false);
        return new ServiceProductsListHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Position captured for the click listener and passed to the dialog as the product's index
        // in the list.
        int pos = viewHolder.getAdapterPosition();
        ServiceProductsListHolder holder = (ServiceProductsListHolder) viewHolder;
        final BookingServiceProducts bookingServiceProduct = bookingServicesProductsArrayList.get(pos);
        holder.tv_product_name.setText(bookingServiceProduct.getProduct());
        // Quantity is formatted with the shared Utils.precision formatter, the same one used for
        // the money amounts below.
        holder.tv_product_quantity.setText(String.format("%s", Utils.precision.format(bookingServiceProduct.getQuantity())));

        // Billing views are hidden only when a logged-in user exists and billing info is turned
        // off for field workers.
        if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            holder.tv_product_total.setVisibility(View.GONE);
            holder.tv_product_tax_amount.setVisibility(View.GONE);
            holder.tv_product_tax_rate.setVisibility(View.GONE);
        } else {
            holder.tv_product_total.setVisibility(View.VISIBLE);
            // Subtotal text is the HTML-decoded currency symbol followed by the formatted
            // subtotal.
            holder.tv_product_total.setText(Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision.format(bookingServiceProduct.getSubTotal()));
            // Tax rate and tax amount appear only for services marked as for products.
            if (contractorService != null && contractorService.isFor_products()) {

                holder.tv_product_tax_amount.setVisibility(View.VISIBLE);
                holder.tv_product_tax_rate.setVisibility(View.VISIBLE);

                // The label reads as tax-included or as a plain tax amount, depending on the
                // user's include-tax setting; the rate is then appended, for example a rate of 10
                // adds "(10%)".
                String mTaxText = MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax() ? MainApplication.sLastActivity.getString(R.string.include_tax)
                        : MainApplication.sLastActivity.getString(R.string.tax_amount);
                mTaxText = mTaxText + "(" + bookingServiceProduct.getTax_rate_value() + "%)";
                holder.tv_product_tax_rate.setText(mTaxText);

                String taxAmountString = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision.format(bookingServiceProduct.getProduct_tax());
                holder.tv_product_tax_amount.setText(String.valueOf(taxAmountString));

            }
        }

        holder.ll_products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception while building or showing the dialog is printed and sent to
                // Crashlytics instead of crashing the app.
                try {
                    if (contractorService == null) {
                        Log.i("tejvkdsvk", "Please select service");
                    } else {
                        // The add-service host is checked first; the edit-service host is used
                        // only when no add host exists.
                        if (addServiceActivity != null) {
                            AddProductDialog.getInstance(addServiceActivity, contractorService, true, bookingServiceProduct, bookingServicesProductsArrayList, pos)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "test");
                        } else if (editServiceActivity != null) {
                            AddProductDialog.getInstance(editServiceActivity, contractorService, true, bookingServiceProduct, bookingServicesProductsArrayList, pos)
                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "test");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per product in the shared list.
        return bookingServicesProductsArrayList.size();
    }

    /**
     * Holds the name, quantity, total and tax text views plus the clickable product container.
     */
    private class ServiceProductsListHolder extends RecyclerView.ViewHolder {

        private TextView tv_product_name, tv_product_quantity, tv_product_total, tv_product_tax_rate, tv_product_tax_amount;
        private LinearLayout ll_products;

        private ServiceProductsListHolder(View view) {
            super(view);
            tv_product_name = view.findViewById(R.id.tv_product_name);
            tv_product_quantity = view.findViewById(R.id.tv_product_quantity);
            tv_product_total = view.findViewById(R.id.tv_product_total);
            tv_product_tax_rate = view.findViewById(R.id.tv_product_tax_rate);
            tv_product_tax_amount = view.findViewById(R.id.tv_product_tax_amount);
            ll_products = view.findViewById(R.id.ll_products);
        }

    }
}
