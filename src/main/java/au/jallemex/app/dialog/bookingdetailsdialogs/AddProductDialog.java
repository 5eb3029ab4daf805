/*
 * A full-screen dialog lets the user pick a product for a contractor service, or describe a custom
 * one, and then enter its quantity, cost, sale price, markup, discount and tax rate. Every edit to
 * these fields runs calculateProductCost, which derives the markup, the subtotal and the tax, and
 * then runs productValidation to flag a zero markup or a cost above the subtotal. On save, a
 * BookingServiceProducts is built from the current field text and passed to whichever host
 * activity setData stored. In edit mode, the cancel button removes the existing item instead. The
 * dialog's state lives in instance fields set by setData before it is shown.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.interfaces.OnSelectProducts;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The search dialog opened from the product label calls back into onSelectProducts through the
 * OnSelectProducts interface, which is how a selection reaches these fields.
 */
public class AddProductDialog extends DialogFragment implements
        OnSelectProducts {
    private final String TAG = AddProductDialog.class.getSimpleName();
    TextInputEditText ed_sale_price_per_unit;
    TextInputEditText ed_new_sub_total;
    private ScrollView scrollView;
    /**
     * Holds the candidate products shown by the search dialog. It starts as the service's products
     * minus those already booked, plus an optional custom entry at the front, and gains the edited
     * product in edit mode.
     */
    private List<ServicesProducts> serviceProducts = new ArrayList<>();
    private ArrayAdapter<String> productDiscountTypeArrayAdapter;
    private Spinner spProductDiscountType;
    private TextView tv_product_selected;
    /**
     * The markup list below has the same two entries: "%" at index 0 and the currency string at
     * index 1. The spinners compare their selected text against "%" to choose between a percentage
     * and an amount.
     */
    private ArrayList<String> productDiscountTypeList = new ArrayList<>();
    private EditText etQuantity, etUnitPrice, etMarkup, etDiscount, etCustomDescription;
    private ArrayAdapter<String> productMarkupTypeArrayAdapter;
    private Spinner sp_product_markup_type;
    private ArrayList<String> productMarkupTypeList = new ArrayList<>();
    private LinearLayout llProductDetails;

    /**
     * At most one of the two hosts is set. If neither is set, saving and removing only dismiss the
     * dialog without passing any result back.
     */
    private AddServiceActivity addServiceActivity = null;
    private EditServiceActivity editServiceActivity = null;
    /**
     * Stays null until onSelectProducts runs. While it is null, calculateProductCost does nothing,
     * so field edits made before a selection change no derived values.
     */
    private ServicesProducts selectedServicesProduct;
    private TextInputLayout tilQuantity;
    boolean isEdit = false;
    /**
     * Reused by calculateProductCost and saveProduct. After a calculation with a "%" discount
     * type, it holds the converted amount, not the typed percentage.
     */
    private Double discount = 0.0;
    private BookingServiceProducts bookingServiceProductEditable;
    private LinearLayout llDiscountHint;
    /**
     * Starts as an empty rate object. prepareServiceProductTax, the tax spinner listener or the
     * edit path replace it, and calculateServiceTax and saveProduct read its id and value.
     */
    private ServicesTaxRate selectedServiceTaxRate = new ServicesTaxRate();
    private List<ServicesTaxRate> servicesTaxRateList = new ArrayList<>();
    private ArrayAdapter<ServicesTaxRate> servicesTaxRateArrayAdapter;
    private Spinner spServiceTax;
    /**
     * Written by calculateProductCost only when the service is for products. saveProduct stores
     * whatever value was last computed.
     */
    private double serviceTax = 0;
    TextInputLayout til_sale_price_per_unit;
    private ViewGroup ll_service_tax, ll_discount, ll_sub_total, ll_markup;
    TextInputLayout til_unit_price;
    int is_custom = -1; //0 For booked service_products, 1 for custom product, -1 for empty selected product
    TextInputLayout til_description;
    ArrayList<BookingServiceProducts> bookingServiceProductsArrayList;
    /**
     * Index of the item within the host's list, passed back unchanged so the host can replace or
     * remove that entry.
     */
    int selectedProductPosition;
    private ContractorServices contractorService;

    public AddProductDialog() {

    }

    /**
     * Generic overload: setData keeps the activity only when it is an EditServiceActivity, so any
     * other activity type gets no save or remove callbacks.
     */
    public static DialogFragment getInstance(Activity mActivity, ContractorServices selectedService, boolean isEdit, BookingServiceProducts bookingServiceProductEditable, ArrayList<BookingServiceProducts> bookingServiceProductsArrayList, int selectedPosition) {
        DialogFragment frag = new AddProductDialog();
        ((AddProductDialog) frag).setData(mActivity, selectedService, isEdit, bookingServiceProductEditable, bookingServiceProductsArrayList, selectedPosition);
        return frag;
    }
    /**
     * Overload for AddServiceActivity, which is always stored as the host that receives saves and
     * removals.
     */
    public static DialogFragment getInstance(AddServiceActivity addServiceActivity, ContractorServices selectedService, boolean isEdit, BookingServiceProducts bookingServiceProductEditable, ArrayList<BookingServiceProducts> bookingServiceProductsArrayList, int selectedPosition) {
        DialogFragment frag = new AddProductDialog();
        ((AddProductDialog) frag).setData(addServiceActivity, selectedService, isEdit, bookingServiceProductEditable, bookingServiceProductsArrayList, selectedPosition);
        return frag;
    }


    /**
     * Must be called before the dialog is created. onCreateDialog reads isEdit and the booking
     * list, and onSelectProducts reads contractorService, which must not be null.
     */
    public void setData(Activity mActivity, ContractorServices selectedService, boolean isEdit, BookingServiceProducts bookingServiceProductEditable, ArrayList<BookingServiceProducts> bookingServiceProductsArrayList, int selectedPosition) {
        if (mActivity instanceof EditServiceActivity) {
            this.editServiceActivity = (EditServiceActivity) mActivity;
        }
        this.contractorService = selectedService;
        this.isEdit = isEdit;
        this.bookingServiceProductEditable = bookingServiceProductEditable;
        this.bookingServiceProductsArrayList = bookingServiceProductsArrayList;
        this.selectedProductPosition = selectedPosition;
    }

    public void setData(AddServiceActivity mActivity, ContractorServices selectedService, boolean isEdit, BookingServiceProducts bookingServiceProductEditable, ArrayList<BookingServiceProducts> bookingServiceProductsArrayList, int selectedPosition) {
        this.addServiceActivity = mActivity;
        this.contractorService = selectedService;
        this.isEdit = isEdit;
        this.bookingServiceProductEditable = bookingServiceProductEditable;
        this.bookingServiceProductsArrayList = bookingServiceProductsArrayList;
        this.selectedProductPosition = selectedPosition;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * onCreateDialog has already built the dialog by this point, so getDialog() returns it. The
     * transparent window background keeps the layout's own background visible, and the view
     * returned from super leaves the content set in onCreateDialog in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the dialog by hand instead of using a layout from onCreateView. The order matters:
     * the type lists and product list are filled before their adapters and the edit data, and the
     * listeners are attached before setProductEditableData so that its setText calls trigger
     * recalculation.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.activity_add_service_product, null);

        Toolbar my_toolbar = view.findViewById(R.id.my_toolbar);
        scrollView = view.findViewById(R.id.scrollView);

        tv_product_selected = view.findViewById(R.id.tv_product_selected);
        spProductDiscountType = view.findViewById(R.id.sp_product_discount_type);
        sp_product_markup_type = view.findViewById(R.id.sp_product_markup_type);

        etQuantity = view.findViewById(R.id.et_quantity);
        etUnitPrice = view.findViewById(R.id.et_unit_price);
        etMarkup = view.findViewById(R.id.et_markup);
        etDiscount = view.findViewById(R.id.et_discount);
        llProductDetails = view.findViewById(R.id.ll_product_details);

        TextView tv_cancel = view.findViewById(R.id.tv_cancel);


        ed_sale_price_per_unit = view.findViewById(R.id.ed_sale_price_per_unit);
        tilQuantity = view.findViewById(R.id.til_quantity);
        llDiscountHint = view.findViewById(R.id.ll_discount_hint);
        til_sale_price_per_unit = view.findViewById(R.id.til_sale_price_per_unit);
        til_description = view.findViewById(R.id.til_description);
        etCustomDescription = view.findViewById(R.id.et_custom_description);
        ll_sub_total = view.findViewById(R.id.ll_sub_total);
        ll_discount = view.findViewById(R.id.ll_discount);
        ll_markup = view.findViewById(R.id.ll_markup);
        til_unit_price = view.findViewById(R.id.til_unit_price);
        spServiceTax = view.findViewById(R.id.sp_service_tax);
        ll_service_tax = view.findViewById(R.id.ll_service_tax);
        ed_new_sub_total = view.findViewById(R.id.ed_new_sub_total);

        my_toolbar.setElevation(2);

        LinearLayout actionBarFinishJobAddService = view.findViewById(R.id.action_bar_finish_job_add_service);
        ViewGroup actionBarFinishJob = view.findViewById(R.id.action_bar_finish_job);
        TextView tv_save = view.findViewById(R.id.tv_save);
        TextView tv_back_add_service = view.findViewById(R.id.tv_back_add_service);
        RelativeLayout llBackAddService = view.findViewById(R.id.ll_back_add_service);
        actionBarFinishJob.setVisibility(View.GONE);
        actionBarFinishJobAddService.setVisibility(View.VISIBLE);
        til_description.setVisibility(View.GONE);
        // In edit mode the product cannot be changed, and the cancel button becomes a remove
        // button. Its click handler below branches on the same flag.
        try {
            if (isEdit) {
                tv_cancel.setText(getString(R.string.remove));
                tv_product_selected.setEnabled(false);
                tv_back_add_service.setText(getString(R.string.edit_product));
            } else {
                tv_product_selected.setEnabled(true);
                tv_cancel.setText(getString(R.string.cancel));
                tv_back_add_service.setText(getString(R.string.add_products));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These must run before the spinner adapters are created, because calculateProductCost
        // reads getSelectedItem(), and an empty adapter would make that null and the calculation
        // fail inside its catch.
        getAllProductDiscountType();
        getAllProductMarkupType();

        // Must come before setProductEditableData, which searches serviceProducts for the product
        // being edited.
        getAllServiceProducts();

        // The search dialog receives the shared serviceProducts list and this dialog as its
        // listener. It is shown on the fragment manager of the last tracked activity.
        tv_product_selected.setOnClickListener(view1 -> SearchProductsDialog.newInstance(serviceProducts, this).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SearchProductsDialog"));
        productDiscountTypeArrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, productDiscountTypeList) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            public int getCount() {
                return super.getCount();
            }
        };

        productDiscountTypeArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        spProductDiscountType.setAdapter(productDiscountTypeArrayAdapter);
        // Switching between "%" and a currency amount changes how the discount and the markup are
        // interpreted, so the derived fields are recalculated right away.
        spProductDiscountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculateProductCost();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        productMarkupTypeArrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, productMarkupTypeList) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            public int getCount() {
                return super.getCount();
            }
        };
        productMarkupTypeArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
        sp_product_markup_type.setAdapter(productMarkupTypeArrayAdapter);
        sp_product_markup_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calculateProductCost();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Quantity, discount and unit price changes all go through the same recalculation. Text
        // set by code fires these watchers too.
        etQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                calculateProductCost();
            }
        });
        etDiscount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)   {
                try {
                    calculateProductCost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            public void  beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count)  {
            }
        });
        etUnitPrice.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)   {
                try {
                    calculateProductCost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            public void  beforeTextChanged(CharSequence s, int start,int count, int after)   {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Besides recalculating, this watcher updates the discount hint that blocks saving. The
        // hint is only re-evaluated when the sale price text changes, not when the discount
        // changes.
        ed_sale_price_per_unit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)   {
                try {
                    double salePricePerUnit = 0;
                    String savedSalePricePerUnit = s.toString().trim();
                    if (!savedSalePricePerUnit.equalsIgnoreCase("") && !savedSalePricePerUnit.isEmpty()) {
                        salePricePerUnit =  Utils.tokenizeNumber(s.toString().trim());
                    }

                    //Check discount must less than sale price per unit.
                    double savedDiscount = etDiscount.getText().toString().isEmpty() ? Utils.tokenizeNumber("0") : Utils.tokenizeNumber(etDiscount.getText().toString());
                    // Compares the raw discount number against the single-unit sale price whatever
                    // discount type is chosen. For example, a discount of 15 against a sale price
                    // of 12.5 shows the hint, whether the 15 is meant as a percent or an amount.
                    if (savedDiscount > salePricePerUnit) {
                        llDiscountHint.setVisibility(View.VISIBLE);
                    } else {
                        llDiscountHint.setVisibility(View.GONE);
                    }
                    calculateProductCost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            public void  beforeTextChanged(CharSequence s, int start,int count, int after)   {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Runs after all watchers and adapters exist, so filling the stored values also
        // recalculates the derived fields.
        setProductEditableData();

        // The checks run in a fixed order, and only the first failure is shown: missing product,
        // then a non-positive quantity for a booked product, then the visible discount hint.
        // saveProduct is reached only when all three pass.
        tv_save.setOnClickListener(v -> {
            try {
                Utils.hideMyKeyboard(v);
                if (isProductNotSelected()) {
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getResources().getString(R.string.please_select_product), Snackbar.LENGTH_LONG).show();
                } else if (isQuantityNotZero()) {
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getResources().getString(R.string.size_required), Snackbar.LENGTH_LONG).show();
                } else if (llDiscountHint.getVisibility() == View.VISIBLE) {
                    Snackbar.make(scrollView, MainApplication.sLastActivity.getResources().getString(R.string.discount_error), Snackbar.LENGTH_LONG).show();
                } else {
                    saveProduct();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        llBackAddService.setOnClickListener(this::onBackPressed);
        // In edit mode this button removes the stored item through the host. Otherwise it closes
        // the dialog like the back row does.
        tv_cancel.setOnClickListener(v -> {
            if (isEdit) {
                removeProduct();
            } else {
                onBackPressed(v);
            }
        });
        // The keyboard is hidden before the default back handling closes the dialog, so it does
        // not stay open over the host activity.
        Dialog builder = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(scrollView);
                super.onBackPressed();
            }
        };
        builder.setCanceledOnTouchOutside(true);
        // Android requires window features to be requested before the content view is set, so the
        // no-title request has to stay ahead of setContentView.
        if (builder.getWindow() != null) builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setGravity(Gravity.CENTER);
        builder.getWindow().setContentView(view);
        builder.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return builder;
    }

    private void onBackPressed(View view) {
        Utils.hideMyKeyboard(view);
        dismiss();
    }

    /**
     * Filters the service's products so that any product already in the booking list is left out.
     * If the lookup returns null, only the optional custom entry is added. Any exception leaves
     * the list as it was when the exception happened.
     */
    private void getAllServiceProducts() {

        try {
            List<ServicesProducts> servicesProductsList = ServicesProducts.getServiceProducts(contractorService);
            List<ServicesProducts> servicesProducts = new ArrayList<>();
            if (servicesProductsList != null) {
                for (int i = 0; i < servicesProductsList.size(); i++) {
                    boolean hasProduct = false;
                    if (bookingServiceProductsArrayList != null) {
                        for (int j = 0; j < bookingServiceProductsArrayList.size(); j++) {
                            // Matches a booked product's id against each catalogue product's copy
                            // product id. One match anywhere in the booking list excludes that
                            // catalogue product.
                            if (bookingServiceProductsArrayList.get(j).getProductID() == servicesProductsList.get(i).getCopy_product_id()) {
                                hasProduct = true;
                            }
                        }
                    }
                    if (!hasProduct) {
                        servicesProducts.add(servicesProductsList.get(i));
                    }
                }
            }
            serviceProducts.addAll(servicesProducts);
            // When billing info is shown to the user, an entry labelled as a custom product, with
            // m_id "-2" and copy id -2, is placed at index 0 so it appears first in the search
            // dialog.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                ServicesProducts servicesProduct = new ServicesProducts();
                servicesProduct.setM_id("-2");
                servicesProduct.setCopy_id(-2);
                servicesProduct.setProduct(getString(R.string.custom_product));
                serviceProducts.add(0, servicesProduct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each setText fires a watcher, and because selectedServicesProduct is already set, each one
     * recalculates with partly updated fields. onSelectProducts runs calculateProductCost again
     * afterwards on the complete values.
     */
    private void setProduct(ServicesProducts servicesProduct) {
        try {
            if (servicesProduct != null) {
                etMarkup.setText(String.format("%s", servicesProduct.getMarkup()));
                sp_product_markup_type.setSelection(productMarkupTypeList.indexOf(servicesProduct.getMarkup_type()));
                tv_product_selected.setText(servicesProduct.getProduct());
                // A newly selected catalogue product always starts at quantity 1. Its cost fills
                // the unit price, and its subtotal value fills the sale price per unit.
                etQuantity.setText("1");
                etUnitPrice.setText(Utils.precision5.format(servicesProduct.getProductCost()));
                ed_sale_price_per_unit.setText(Utils.precision5.format(servicesProduct.getSub_total()));
            }
            hidePrice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the price-related sections only when a logged-in user exists and billing info is
     * turned off for that user. With no logged-in user, the sections stay visible.
     */
    private void hidePrice() {
        try {
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                ll_sub_total.setVisibility(View.GONE);
                ll_discount.setVisibility(View.GONE);
                ll_markup.setVisibility(View.GONE);
                til_unit_price.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The entries are added to the end of the list, so calling this more than once would leave
     * duplicate entries in the spinner.
     */
    private void getAllProductDiscountType() {
        try {
            String currency = Utils.setCurrency().toString();
            productDiscountTypeList.add("%");
            productDiscountTypeList.add(currency);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getAllProductMarkupType() {
        try {
            String currency = Utils.setCurrency().toString();
            productMarkupTypeList.add("%");
            productMarkupTypeList.add(currency);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the four inputs with empty text treated as "0". It derives the markup from the cost
     * and sale price, turns a percentage discount into an amount, and computes the subtotal and,
     * for product services, the tax. It then writes the markup and subtotal back and runs
     * productValidation.
     */
    private void calculateProductCost() {
        try {
            if (selectedServicesProduct != null) {
                String markupDefaultValue = "0";
                String quantityStr = etQuantity.getText().toString();
                quantityStr = quantityStr.isEmpty() || quantityStr.equals("") ? markupDefaultValue : quantityStr;
                double quantity = Utils.tokenizeNumber(quantityStr);

                String unitPriceStr = etUnitPrice.getText().toString();
                unitPriceStr = unitPriceStr.isEmpty() || unitPriceStr.equals("") ? markupDefaultValue : unitPriceStr;
                double unitPrice = Utils.tokenizeNumber(unitPriceStr);

                String salePricePerUnitStr = ed_sale_price_per_unit.getText().toString();
                salePricePerUnitStr = salePricePerUnitStr.isEmpty() || salePricePerUnitStr.equals("") ? markupDefaultValue : salePricePerUnitStr;
                double salePricePerUnit = Utils.tokenizeNumber(salePricePerUnitStr);

                String discountStr = etDiscount.getText().toString();
                discountStr = discountStr.isEmpty() || discountStr.equals("") ? markupDefaultValue : discountStr;
                discount = Utils.tokenizeNumber(discountStr);

                double subTotal;
                double markup;
                // In percent mode the markup is the gain over cost as a percentage of cost. For
                // example, a cost of 10 and a sale price of 12.5 give (2.5 × 100) / 10 = 25. A
                // cost of 0 yields 0 rather than a division by zero. In amount mode, the same
                // inputs give 2.5.
                if (sp_product_markup_type.getSelectedItem().toString().equals("%")) {
                    markup = 0;
                    if (unitPrice != 0) {
                        markup = ((salePricePerUnit - unitPrice) * (double) 100) / unitPrice;
                    }
                } else {
                    markup = salePricePerUnit - unitPrice;
                }

                // A percentage discount is taken from the single-unit sale price, not from the
                // line total. For example, 10% with a sale price of 12.5 becomes 1.25, whatever
                // the quantity.
                if (spProductDiscountType.getSelectedItem().toString().equals("%")) {
                    discount = ((discount * salePricePerUnit) / 100);
                }

                // For example, a quantity of 4, a sale price of 12.5 and a discount amount of 1.25
                // give 50 − 1.25 = 48.75.
                subTotal = (quantity * salePricePerUnit) - discount;
                if (contractorService.isFor_products()) {
                    serviceTax = calculateServiceTax(subTotal);
                }

                // etMarkup has no watcher, so writing it here does not start another
                // recalculation. Any markup typed or loaded earlier is replaced by the derived
                // value.
                etMarkup.setText(Utils.precision5.format(markup));
                ed_new_sub_total.setText(Utils.precision5.format(subTotal));
                productValidation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the values as currently displayed, including the derived markup and subtotal, rather
     * than recalculating them. Any parse failure is caught and leaves the dialog open without
     * saving.
     */
    private void saveProduct() {
        try {
            BookingServiceProducts bookingServiceProducts = new BookingServiceProducts();
            String markupDefaultValue = "0";

            String quantityStr = etQuantity.getText().toString();
            quantityStr = quantityStr.isEmpty() || quantityStr.equals("") ? markupDefaultValue : quantityStr;
            double quantity = Utils.tokenizeNumber(quantityStr);

            String unitPriceStr = etUnitPrice.getText().toString();
            unitPriceStr = unitPriceStr.isEmpty() || unitPriceStr.equals("") ? markupDefaultValue : unitPriceStr;
            double unitPrice = Utils.tokenizeNumber(unitPriceStr);

            String markupStr = etMarkup.getText().toString();
            markupStr = markupStr.isEmpty() || markupStr.equals("") ? markupDefaultValue : markupStr;
            double markup = Utils.tokenizeNumber(markupStr);

            // The stored type is "%" or "$". setProductEditableData maps any value other than "%"
            // back to the currency entry when loading.
            String markupType = "%";
            if (sp_product_markup_type.getSelectedItem().toString().equals("%")) {
                markupType = "%";
            } else {
                markupType = "$";
            }

            String salePricePerUnitStr = ed_sale_price_per_unit.getText().toString();
            salePricePerUnitStr = salePricePerUnitStr.isEmpty() || salePricePerUnitStr.equals("") ? markupDefaultValue : salePricePerUnitStr;
            double salePricePerUnit = Utils.tokenizeNumber(salePricePerUnitStr);

            String subTotalStr = ed_new_sub_total.getText().toString();
            subTotalStr = subTotalStr.isEmpty() || subTotalStr.equals("") ? markupDefaultValue : subTotalStr;
            double subTotal = Utils.tokenizeNumber(subTotalStr);

            String discountStr = etDiscount.getText().toString();
            discountStr = discountStr.isEmpty() || discountStr.equals("") ? markupDefaultValue : discountStr;
            discount = Utils.tokenizeNumber(discountStr);

            String discountType = spProductDiscountType.getSelectedItem().toString().equals("%") ? "%" : "$";

            bookingServiceProducts.setQuantity(quantity);
            bookingServiceProducts.setDiscount(discount);
            bookingServiceProducts.setDiscountType(discountType);
            bookingServiceProducts.setSubTotal(subTotal);
            bookingServiceProducts.setSale_price(salePricePerUnit);
            bookingServiceProducts.setProductCost(unitPrice);
            bookingServiceProducts.setMarkup(markup);
            bookingServiceProducts.setMarkup_type(markupType);

            // Tax fields are filled only for product services. serviceTax comes from the last
            // calculateProductCost run, so it reflects whatever rate was selected at that time.
            if (contractorService.isFor_products()) {
                bookingServiceProducts.setTax_rate_id(selectedServiceTaxRate.getTaxRateId());
                bookingServiceProducts.setTax_rate_value(selectedServiceTaxRate.getTaxRateValue());
                bookingServiceProducts.setProduct_tax(serviceTax);
            }
            // When is_custom is -1, neither branch runs, and the item is saved without a product
            // name, product id or custom flag set here.
            if (is_custom == 0) {
                bookingServiceProducts.setIs_custom(0);
                bookingServiceProducts.setProduct(selectedServicesProduct.getProduct());
                bookingServiceProducts.setProductID(selectedServicesProduct.getCopy_product_id());
            } else if (is_custom == 1) {
                bookingServiceProducts.setIs_custom(1);
                bookingServiceProducts.setProduct(etCustomDescription.getText().toString());
            }

            // The add host takes precedence if both hosts were somehow set. isEdit and the
            // position tell the host whether to append the item or replace the entry at that
            // index.
            if (addServiceActivity != null) {
                addServiceActivity.saveNewEditAddedProducts(bookingServiceProducts, isEdit, selectedProductPosition);
            } else if (editServiceActivity != null) {
                editServiceActivity.saveNewEditAddedProducts(bookingServiceProducts, isEdit, selectedProductPosition);
            }
            // The state-loss variant lets the dismissal go ahead even if the host's state has
            // already been saved.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the logged-in user's prices include tax, the tax is taken out of the subtotal: 110 at a
     * rate of 10 gives 110 − 110 / 1.1 = 10. Otherwise it is added on top: 100 at a rate of 10
     * gives 10. With no logged-in user, the second formula is used.
     */
    private double calculateServiceTax(double subTotal) {
        return MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax() ? subTotal - (subTotal / (1 + (selectedServiceTaxRate.getTaxRateValue() / 100))) : subTotal * (selectedServiceTaxRate.getTaxRateValue() / 100);
    }

    /**
     * Passes the original item and its position to the host, then closes the dialog. With no host
     * set, it only closes.
     */
    private void removeProduct() {
        try {
            if (addServiceActivity != null) {
                addServiceActivity.removeProducts(bookingServiceProductEditable, selectedProductPosition);
            } else if (editServiceActivity != null) {
                editServiceActivity.removeProducts(bookingServiceProductEditable, selectedProductPosition);
            }
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the product label is blank, which is the case until a product has been
     * chosen or loaded.
     */
    public boolean isProductNotSelected() {
        return tv_product_selected.getText().toString().trim().isEmpty();
    }

    /**
     * Preloads the dialog from bookingServiceProductEditable. It first selects the matching
     * product through onSelectProducts, then, in edit mode, overwrites the fields with the stored
     * values. Each setText fires the watchers, so derived fields can be rewritten after they are
     * set here.
     */
    private void setProductEditableData() {
        try {
            if (bookingServiceProductEditable != null) {
                if (bookingServiceProductEditable.getIs_custom() == 1) {
                    // A custom item has no catalogue entry, so one is built from the stored values
                    // with the -2 ids and added to the candidates before it is selected.
                    ServicesProducts servicesProduct = new ServicesProducts();
                    servicesProduct.setDescription(bookingServiceProductEditable.getProduct());
                    servicesProduct.setProduct(bookingServiceProductEditable.getProduct());
                    servicesProduct.setMarkup(bookingServiceProductEditable.getMarkup());
                    servicesProduct.setSub_total(bookingServiceProductEditable.getSubTotal());
                    servicesProduct.setProductCost(bookingServiceProductEditable.getProductCost());
                    servicesProduct.setM_id("-2");
                    servicesProduct.setCopy_id(-2);
                    serviceProducts.add(servicesProduct);
                    onSelectProducts(servicesProduct);
                } else {
                    // The lookup id is the booked product id and the service id joined by a
                    // hyphen, formatted with Locale.US so that digits do not vary by device
                    // locale. The fetched product is added because getAllServiceProducts leaves
                    // out products already in the booking list.
                    String copyProductID = String.format(Locale.US, "%s-%d", bookingServiceProductEditable.getProductID(), contractorService.getService_id());
                    ServicesProducts servicesProduct = ServicesProducts.getServiceProductByID(copyProductID);
                    if (servicesProduct != null) {
                        serviceProducts.add(servicesProduct);
                    }

                    // Selects the first candidate whose copy product id equals the stored product
                    // id. If none matches, no product is selected and the fields stay empty.
                    for (int i = 0; i < serviceProducts.size(); i++) {
                        if (serviceProducts.get(i).getCopy_product_id() == bookingServiceProductEditable.getProductID()) {
                            onSelectProducts(serviceProducts.get(i));
                            break;
                        }
                    }
                }
            }
            // This step comes after the selection, because onSelectProducts resets the unit and
            // sale price fields, and these stored values have to replace them.
            if (isEdit && bookingServiceProductEditable != null) {
                if (bookingServiceProductEditable.getIs_custom() == 1) {
                    etCustomDescription.setText(bookingServiceProductEditable.getProduct());
                    etMarkup.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getMarkup())));
                    ed_sale_price_per_unit.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getSale_price())));
                    ed_new_sub_total.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getSubTotal())));
                    etUnitPrice.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getProductCost())));
                    // A stored "%" selects the percent entry. Any other stored type selects the
                    // currency entry, which is at index 1.
                    String productMarkupType = bookingServiceProductEditable.getMarkup_type().equalsIgnoreCase("%") ? "%" : Utils.setCurrency().toString();
                    sp_product_markup_type.setSelection(productMarkupTypeList.indexOf(productMarkupType));
                    ServicesTaxRate servicesTaxRate = ServicesTaxRate.getServicesTaxRatesValueById(bookingServiceProductEditable.getTax_rate_id());
                    if (servicesTaxRate != null) {
                        for (int i = 0; i < servicesTaxRateList.size(); i++) {
                            if (servicesTaxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                                spServiceTax.setSelection(i);
                                selectedServiceTaxRate = servicesTaxRateList.get(i);
                                break;
                            }
                        }
                    }
                } else {
                    // The same product may be selected again here, which reapplies its catalogue
                    // prices and tax defaults before the stored values overwrite them.
                    ServicesProducts servicesProduct = null;
                    for (int i = 0; i < serviceProducts.size(); i++) {
                        if (serviceProducts.get(i).getCopy_product_id() == bookingServiceProductEditable.getProductID()) {
                            servicesProduct = serviceProducts.get(i);
                            break;
                        }
                    }
                    if (servicesProduct != null) {
                        onSelectProducts(servicesProduct);
                    }
                    etMarkup.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getMarkup())));
                    ed_sale_price_per_unit.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getSale_price())));
                    etDiscount.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getDiscount())));
                    etUnitPrice.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getProductCost())));
                    etQuantity.setText(String.format("%s", bookingServiceProductEditable.getQuantity()));
                    String discountType = bookingServiceProductEditable.getDiscountType().equalsIgnoreCase("%") ? "%" : Utils.setCurrency().toString();
                    spProductDiscountType.setSelection(productDiscountTypeList.indexOf(discountType));
                    String productMarkupType = bookingServiceProductEditable.getMarkup_type().equalsIgnoreCase("%") ? "%" : Utils.setCurrency().toString();
                    sp_product_markup_type.setSelection(productMarkupTypeList.indexOf(productMarkupType));
                    ed_new_sub_total.setText(String.format("%s", Utils.precision5.format(bookingServiceProductEditable.getSubTotal())));
                    ServicesTaxRate servicesTaxRate = ServicesTaxRate.getServicesTaxRatesValueById(bookingServiceProductEditable.getTax_rate_id());
                    if (servicesTaxRate != null) {
                        for (int i = 0; i < servicesTaxRateList.size(); i++) {
                            if (servicesTaxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                                spServiceTax.setSelection(i);
                                selectedServiceTaxRate = servicesTaxRateList.get(i);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets or clears the sale price error. It never blocks saving by itself, since the save
     * button checks only the product, the quantity and the discount hint.
     */
    public void productValidation() {
        String defaultValue = "0";
        try {
            String subTotalStr = ed_new_sub_total.getText().toString();
            subTotalStr = subTotalStr.isEmpty() || subTotalStr.equals("") ? defaultValue : subTotalStr;
            double subTotalValue = Utils.tokenizeNumber(subTotalStr);

            String costPriceStr = etUnitPrice.getText().toString();
            costPriceStr = costPriceStr.isEmpty() || costPriceStr.equals("") ? defaultValue : costPriceStr;
            double costPriceValue = Utils.tokenizeNumber(costPriceStr);

            String quantityStr = etQuantity.getText().toString();
            quantityStr = quantityStr.isEmpty() || quantityStr.equals("") ? defaultValue : quantityStr;
            double quantityValue = Utils.tokenizeNumber(quantityStr);

            String markupStr = etMarkup.getText().toString();
            markupStr = markupStr.isEmpty() || markupStr.equals("") ? defaultValue : markupStr;
            double markupValue = Utils.tokenizeNumber(markupStr);

            // The cost is compared as a whole-line amount. For example, a quantity of 2 at a unit
            // price of 10 gives 20.
            double costValue = quantityValue * costPriceValue;

            //Markup must be positive and the total cost must not exceed the sub total.
            boolean isMarkupZero = (markupValue * 100) <= 0;
            if (isMarkupZero) {
                Log.i(TAG, "isMarkupZero: " + true);

                til_sale_price_per_unit.setErrorEnabled(true);
                til_sale_price_per_unit.setError(getString(R.string.total_markup_of_this_product_is_0));
            } else {
                // For example, a cost of 20 against a subtotal of 18 shows the error, and a
                // subtotal of 20 or more clears it. Both sides are multiplied by 100, so the
                // outcome is the same as comparing the plain values.
                boolean isCostLargerThanSalePricePerUnit = (costValue * 100) > (subTotalValue * 100);
                if (isCostLargerThanSalePricePerUnit) {
                    til_sale_price_per_unit.setErrorEnabled(true);
                    til_sale_price_per_unit.setError(getString(R.string.cost_of_this_product_is_larger_than_sale_price));
                } else {
                    til_sale_price_per_unit.setError(null);
                    til_sale_price_per_unit.setErrorEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a booked catalogue product has an empty, zero or negative quantity, after
     * setting the field error. Custom and empty selections always return false, and a quantity
     * that fails to parse counts as 0.
     */
    public boolean isQuantityNotZero() {
        try {
            if (is_custom == 0) {
                double quantity = 0;
                try {
                    if (!etQuantity.getText().toString().equalsIgnoreCase("")) {
                        quantity = Utils.tokenizeNumber(etQuantity.getText().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (quantity <= 0) {
                    if (etQuantity.getText().toString().equalsIgnoreCase("")) {
                        etQuantity.setError(MainApplication.sLastActivity.getString(R.string.size_required));
                    } else {
                        etQuantity.setError(MainApplication.sLastActivity.getString(R.string.size_required) + " " + etQuantity.getText().toString());
                    }
                    tilQuantity.setErrorEnabled(true);
                    return true;
                } else {
                    tilQuantity.setErrorEnabled(false);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decides the mode from the product's m_id and resets the fields for that mode: empty hides
     * the details, custom shows a description with no quantity or discount, and catalogue products
     * are filled from the product. Any exception, including a null contractorService, is caught
     * and logged.
     */
    @Override
    public void onSelectProducts(ServicesProducts selectedServiceProducts) {
        try {
            selectedServicesProduct = selectedServiceProducts;
            selectedServiceProducts.setContractorServices(contractorService);
            // Both comparison ids end with the service id. For example, a service id of 7 gives
            // "-1-7" for the empty entry and "-2-7" for the custom one.
            String emptyProductID = String.format(Locale.US, "%s-%d", "-1", contractorService.getService_id());
            String customProductID = String.format(Locale.US, "%s-%d", "-2", contractorService.getService_id());
            if (selectedServicesProduct.getM_id().equalsIgnoreCase(emptyProductID)) {
                llProductDetails.setVisibility(View.GONE);
                is_custom = -1;
            } else if (selectedServicesProduct.getM_id().equalsIgnoreCase(customProductID)) {
                is_custom = 1;
                llProductDetails.setVisibility(View.VISIBLE);
                til_description.setVisibility(View.VISIBLE);
                ll_discount.setVisibility(View.GONE);
                tilQuantity.setVisibility(View.GONE);
                tv_product_selected.setText(selectedServiceProducts.getProduct());
                if (contractorService.isFor_products()) {
                    ll_service_tax.setVisibility(View.VISIBLE);
                    prepareServiceProductTax();
                } else {
                    ll_service_tax.setVisibility(View.GONE);
                }
                // The quantity is fixed at 1 and hidden, and the prices are cleared, so the user
                // types the cost and sale price. Clearing them fires the watchers, which
                // recalculate with zeros.
                etQuantity.setText("1");
                etUnitPrice.setText("");
                ed_sale_price_per_unit.setText("");

            } else {
                // The selected field is set before setProduct, so every watcher fired by
                // setProduct already sees a product and recalculates.
                is_custom = 0;
                llProductDetails.setVisibility(View.VISIBLE);
                til_description.setVisibility(View.GONE);
                setProduct(selectedServicesProduct);
                calculateProductCost();
                if (contractorService.isFor_products()) {
                    ll_service_tax.setVisibility(View.VISIBLE);
                    prepareServiceProductTax();
                } else {
                    ll_service_tax.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the tax rates on each call, so repeated selections do not pile up entries. The
     * default position is 0 unless the service's own rate id is found in the list.
     */
    private void prepareServiceProductTax() {
        try {
            if (!servicesTaxRateList.isEmpty()) {
                servicesTaxRateList.clear();
            }
            servicesTaxRateList.addAll(ServicesTaxRate.getServicesTaxRates());
            int defaultTaxPosition = 0;
            // If the service's rate is not found, selectedServiceTaxRate keeps its previous value,
            // even though the spinner shows position 0.
            ServicesTaxRate taxRate = ServicesTaxRate.getServicesTaxRatesValueById(contractorService.getTax_rate_id());
            if (taxRate != null) {
                for (int i = 0; i < servicesTaxRateList.size(); i++) {
                    if (taxRate.getTaxRateId().compareTo(servicesTaxRateList.get(i).getTaxRateId()) == 0) {
                        defaultTaxPosition = i;
                        selectedServiceTaxRate = servicesTaxRateList.get(i);
                        break;
                    }
                }
            }
            servicesTaxRateArrayAdapter = new ArrayAdapter<ServicesTaxRate>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, servicesTaxRateList) {
                @Override
                @NonNull
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }

                public int getCount() {
                    return super.getCount();
                }

                @Override
                public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                    return super.getDropDownView(position, convertView, parent);
                }
            };
            servicesTaxRateArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
            spServiceTax.setAdapter(servicesTaxRateArrayAdapter);
            spServiceTax.setSelection(defaultTaxPosition);
            spServiceTax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Utils.hideMyKeyboard(view);
                    // Updates the rate used by calculateServiceTax and saveProduct. A change
                    // normally recalculates the tax at once, but the -2 entry is skipped, which
                    // leaves serviceTax at its last value.
                    selectedServiceTaxRate = servicesTaxRateList.get(position);
                    Log.i(TAG, "Services TaxRateId " + selectedServiceTaxRate.getTaxRateId() + " - Services TaxRateName " + selectedServiceTaxRate.getName());
                    if (selectedServiceTaxRate.getTaxRateId() == -2) {//This is empty product tax
                        Log.i(TAG, "Empty service tax rate");
                    } else {
                        calculateProductCost();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
