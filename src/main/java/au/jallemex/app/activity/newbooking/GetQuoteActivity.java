/*
 * Runs a step-by-step quote screen for one service: the customer fills its attributes page by
 * page, the server returns a live price, and the finished quote goes into the shared booking list
 * held in Utils. onCreate reads the intent. It then calls getContractorAttributesIFAdd or
 * getContractorAttributesIFEdit, which split the attributes into three groups: fillable pages
 * taken from the service definition, attributesListFinal for hidden entries and descriptions, and
 * serviceAttributeHashMap for the saved values. Next snapshots the map into attributesForSaving,
 * and getPrice sends it with the booking location on a single-thread executor. showQuotePrice then
 * wires the save and book-now buttons. Those buttons merge the lists into bookingService, update
 * Utils.newBookingServicesList and Utils.UnfinishedQuote, and either finish or open
 * MakeBookingActivity.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.AttributeServiceAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.AttributeEstimateFragment;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.customeviewpager.UltraViewPager;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that hosts the attribute pages and the closing estimate page in one pager. It listens
 * to its own page changes so the progress bar, the back arrow and the shown fragment's refresh
 * stay in step with the current page.
 */
public class GetQuoteActivity extends BaseActivity implements ViewPager.OnPageChangeListener {


    /**
     * Price label in the price bar. setPrice fills it and hidePriceProgressError reveals it, but
     * both do so only when the logged-in user has show_billing_info_for_fieldworker set; otherwise
     * they blank its text.
     */
    public TextView tv_price;
    public TextView tv_title;
    ImageView iv_image;
    public UltraViewPager view_pager;
    LinearLayout ll_back;
    ViewGroup rl_toolbar_details;
    RelativeLayout rl_quote_price;
    RelativeLayout rl_book_now;
    /**
     * Book-now label. showQuotePrice gives it a click handler that stores the quote and hands
     * control to MakeBookingActivity through bookNow.
     */
    public TextView tv_book_now;
    private AttributeServiceAdapter adapter;
    /*
    pages: list of service attributes and estimate fragment as last tab
     */
    public List<Serializable> pages = new ArrayList<>();
    /*
    attributesForSaving:newly created list from serviceAttributeHashMap for saving into bookingService.
 */
    public List<ContractorAttribute> attributesForSaving = new ArrayList<>();
    /**
     * Attributes kept with the booking but never shown as pages: hidden attributes, the long_text
     * "Description", and a one-off "quantity" when the service has no rates. Save, book-now and
     * back each append attributesForSaving to it and store the combined list on bookingService.
     */
    public List<ContractorAttribute> attributesListFinal = new ArrayList<>();
    /*
    showInEstimateAttributeIds: this array list is used to add show in estimate ids which selected by customer during edit or quote mode
 */
    public ArrayList<Integer> showInEstimateAttributeIds = new ArrayList<>();
    /**
     * Service definition passed in the intent under "service". In add mode its attributes drive
     * the pages, and its service id is the key into Utils.UnfinishedQuote.
     */
    ContractorServices service;
    /**
     * Booking entry being built or edited. In add mode onCreate creates it, but
     * getContractorAttributesIFAdd may swap in the entry already stored for an unfinished quote.
     * The adapter is built afterwards, so it receives whichever object is left here.
     */
    public NewBookingServices bookingService;
    /**
     * Index in Utils.newBookingServicesList of the entry being edited. The edit-mode save removes
     * the element at this index and inserts bookingService in its place, so the list length stays
     * the same.
     */
    public int serviceIndex;
    /*
     0 for new add
1 for edit service
*/
    public int isAddEdit;
    /**
     * Currency prefix for price strings, read once in onCreate from the logged-in user and passed
     * through Utils.fromHtml when a total is formatted.
     */
    public String currency_symbol;
    public double total, subtotal, GST;
    public FloatingActionButton fb_next, fb_prev;
    public ProgressBar pg_bar_pages, pb_price, pb_add_more_service;
    public TextView btn_add_more_service;
    /**
     * Single-thread pool created in onCreate. Price requests queue on it in submission order, and
     * onDestroy shuts it down.
     */
    ExecutorService executor;
    /*
    serviceAttributeHashMap: fillable attributes of the service keyed by attribute id,
    attributesForSaving is rebuilt from its values.
 */
    public HashMap<Integer, ContractorAttribute> serviceAttributeHashMap = new HashMap<>();
    /**
     * Index of the page now shown. onPageSelected keeps it current, and the Prev and Next handlers
     * step from it.
     */
    public int position = 0;
    /**
     * isPriceFinishedCalculated starts true. While it is true, Next saves and moves forward. When
     * it is false, Next requests a price instead and the callback sets it back to true.
     * isEditFromEstimateFragment is a public flag for other screens to read.
     */
    public boolean isEditFromEstimateFragment = false,
            isPriceFinishedCalculated = true;
    /**
     * Server total formatted with the currency symbol before product subtotals are added. getPrice
     * resets it to an empty string when the response has no formatted total.
     */
    public String tempTotalPrice = "";
    /**
     * Its entry count sets the step size of the page progress bar in setProgressBar; no code in
     * this class puts entries into it.
     */
    public HashMap<String, ArrayList<ContractorAttribute>> groupAttributesListHashMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_get_quote);
        ll_back = findViewById(R.id.ll_back);
        rl_quote_price = findViewById(R.id.rl_quote_price);
        tv_book_now = findViewById(R.id.tv_book_now);
        rl_book_now = findViewById(R.id.rl_book_now);
        tv_price = findViewById(R.id.tv_price);
        tv_title = findViewById(R.id.tv_title);
        iv_image = findViewById(R.id.iv_image);
        fb_next = findViewById(R.id.fb_next);
        fb_prev = findViewById(R.id.fb_prev);
        pg_bar_pages = findViewById(R.id.pg_bar_pages);
        view_pager = findViewById(R.id.view_pager);
        rl_toolbar_details = findViewById(R.id.rl_toolbar_details);
        pb_price = findViewById(R.id.pb_price);
        btn_add_more_service = findViewById(R.id.btn_add_more_service);
        pb_add_more_service = findViewById(R.id.pb_add_more_service);
        // One worker thread, so price requests never overlap. A second getPrice call waits until
        // the first request and its bookkeeping are done.
        executor = Executors.newFixedThreadPool(1);
        if (getIntent() != null)
            try {
                // ActivityBridge unpacks the intent into a bundle. A failure only prints the stack
                // trace, leaving service and bookingService null and isAddEdit at 0, which sends
                // onCreate down the add path.
                Bundle bundle = new ActivityBridge(this).getData(getIntent());
                if (bundle != null) {
                    service = bundle.getParcelable("service");
                    isAddEdit = bundle.getInt("isAddEdit", 0);
                    bookingService = bundle.getParcelable("bookingService");
                    serviceIndex = bundle.getInt("serviceIndex", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        Utils.setHardwareAcceleratedON(getWindow());

        // Assumes a logged-in user; with none, this throws before any page is built.
        currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Converts 24 dp to pixels for the toolbar details' top margin. At a density of 2.0 this
        // gives 48 px; the cast drops any fraction.
        int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rl_toolbar_details.getLayoutParams();
        Utils.setMarginTop(layoutParams, padding_in_px);

        // isAddEdit 0 builds a fresh quote and 1 edits an existing booking entry. Any other value
        // builds no pages and sets no adapter.
        if (isAddEdit == 0) {
            // The new entry is created before getContractorAttributesIFAdd runs, because that
            // method copies the service's fields onto it.
            bookingService = new NewBookingServices();
            List pages1 = getContractorAttributesIFAdd();
            pages.addAll(pages1);
            // The string "estimate" marks the closing estimate page, so the pager always has one
            // more page than there are fillable attributes.
            pages.add("estimate");
            adapter = new AttributeServiceAdapter(getSupportFragmentManager(), this, pages, bookingService);
            setPagerAdapter();
        } else if (isAddEdit == 1) {

            // Uses the stored entry's name before the edit helper runs; that helper sets the same
            // title again inside its own try block.
            tv_title.setText(bookingService.getServiceName());
            List pages1 = getContractorAttributesIFEdit();
            pages.addAll(pages1);
            pages.add("estimate");
            adapter = new AttributeServiceAdapter(getSupportFragmentManager(), this, pages, bookingService);
            setPagerAdapter();
        }

        // Registered after the adapter is set, so building the pager does not call onPageSelected
        // through this listener.
        view_pager.setOnPageChangeListener(this);
        fb_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Utils.hideMyKeyboard(v);
                    // Staying put on page 0 keeps the pager index from going below zero.
                    if (position != 0) {
                        view_pager.setCurrentItem(position - 1);
                    }
                    // Any backward step hides the price bar; showQuotePrice has to be called again
                    // to reveal it.
                    hideQuotePrice();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        fb_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Utils.hideMyKeyboard(v);

                    if (isPriceFinishedCalculated) {

                        // Rebuilds the saved list from the map before moving. The map holds the
                        // current fillable attributes, while attributesForSaving is what the
                        // booking and the price request use.
                        attributesForSaving.clear();
                        attributesForSaving.addAll(serviceAttributeHashMap.values());
                        if (position != pages.size()) {
                            view_pager.setCurrentItem(position + 1);
                        }

                        // Only a new quote registers itself here. An edited entry is already in
                        // the shared list and is replaced only when saved.
                        if (isAddEdit == 0) {
                            Integer serviceUnfinishedPosition =
                                    Utils.UnfinishedQuote.get(service.getService_id());
                            if (serviceUnfinishedPosition == null) {
                                bookingService.setServiceAttributeList(attributesForSaving);
                                int size = Utils.newBookingServicesList.size();
                                Utils.newBookingServicesList.add(bookingService);
                                // Records the index this entry lands at. With two services already
                                // in the shared list, the entry goes to index 2 and its service id
                                // maps to 2. Later Next presses find the mapping and skip adding
                                // it again.
                                Utils.UnfinishedQuote.put(service.getService_id(), size);
                            }
                        }
                    } else {
                        // While the price is still pending, Next re-requests it instead of moving.
                        // The callback copies per-attribute costs onto the current page, and
                        // showCostOnInputTextCase sets the flag back to true, so the next press
                        // moves forward.
                        getPrice(bookingService,
                                attributesForSaving, new GetPriceValues() {
                                    @Override
                                    public void getPriceValues(CustomerAttributesPricesResponse response) {
                                        showCostOnInputTextCase(response);
                                    }
                                });
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        // Sets up the controls for page 0 before any page-change event: the back arrow hidden and
        // the first progress step shown.
        showHidePrevArrows();
        setProgressBar(position);
    }

    private void setPagerAdapter() {
        try {
            // A maximum of 100 lets setProgressBar work in percent. Values above it are limited to
            // the maximum by ProgressBar.
            pg_bar_pages.setMax(100);
            view_pager.setAdapter(adapter);
            view_pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
            // An offscreen limit below 1 is raised to 1 by ViewPager, so the pages next to the
            // current one are still kept alive.
            view_pager.setOffscreenPageLimit(0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /*
    Fills bookingService from the selected service and returns the attributes the customer can fill.
    Hidden attributes and the description go to attributesListFinal instead.
     */
    private List<ContractorAttribute> getContractorAttributesIFAdd() {
        // Pages for the pager, built only from the service definition in the loop further down.
        // The first loop fills only the map, the saved list and attributesListFinal.
        List<ContractorAttribute> attributesListFillable = new ArrayList<>();
        // The same button reads "save" in edit mode; this label marks the add path.
        btn_add_more_service.setText(R.string.add_more_services);
        if (service != null) {
            try {
                tv_title.setText(service.getContractor_service_name());
                bookingService.setCountable(service.isCountable());
                bookingService.setImagesPath(service.getImages());
                bookingService.setEstimate_hours(service.getEstimate_hours());
                bookingService.setServiceName(service.getContractor_service_name());
                bookingService.setServiceID(service.getService_id());
                bookingService.setMinPrice(service.getContractor_service_min_price());
                bookingService.setServicesObject(service);
                bookingService.setChargeBY(service.getCharge_by());
                bookingService.setQuantityImageCompressed(service.getQuantityImageCompressed());
                bookingService.setQuantityTitle(service.getQuantityTitle());
                bookingService.setQuantityDescription(service.getQuantityDescription());
                bookingService.setUnitLabel(service.getUnitLabel());
                bookingService.setCategoryID(service.getCategory_id());
                bookingService.setIs_free(service.getIs_free());
                bookingService.setAllow_recurring(service.isAllow_recurring());
                bookingService.setService_location(service.getService_location());
                // Builds a separate tax-rate object from the service's values instead of reusing
                // the service's own. getPrice later writes service_tax onto this object.
                ServicesTaxRate taxRate = new ServicesTaxRate();
                taxRate.setTaxRateId(service.getTax_rate().getTaxRateId());
                taxRate.setTaxRateValue(service.getTax_rate().getTaxRateValue());
                taxRate.setName(service.getTax_rate().getName());
                bookingService.setTaxRate(taxRate);
                // One-off services fix the quantity at 1 and ask the server to apply the minimum
                // price; other charge types send consider_min_price as 0.
                if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    bookingService.setSize(1);
                    bookingService.setConsiderMinPrice(true);
                } else {
                    bookingService.setConsiderMinPrice(false);
                }
                // The first service image becomes the booking's image. Edit mode later reloads it
                // through getServiceImage.
                if (!service.getImages().isEmpty()) {
                    bookingService.setServiceImage(service.getImages().get(0));
                }
                bookingService.setPrice_equation(service.getContractor_price_equasion());
                /*
                    when the service already has an unfinished quote, its bookingService is taken
                    from Utils.newBookingServicesList instead.
                 */
                bookingService.setServiceAttributeList(attributesForSaving);
                // A non-null value means Next already put an entry for this service into the
                // shared list. That entry, with the values entered before, replaces the fresh
                // object filled above.
                Integer serviceUnFinishedPosition = Utils.UnfinishedQuote.get(service.getService_id());
                if (serviceUnFinishedPosition != null) {
                    bookingService = Utils.newBookingServicesList.get(serviceUnFinishedPosition);
                    /*
                      we remove deleted attribute values and attributes
                      from bookingService attributes list and give it to bookingService.setServiceAttributeList.
                     */
                    if (bookingService.getServiceAttributeList() != null) {
                        List<ContractorAttribute> tempAttributesListFill = new ArrayList<>();
                        if (!bookingService.getServiceAttributeList().isEmpty()) {


                            for (ContractorAttribute contractorAttribute :
                                    bookingService.getServiceAttributeList()) {
                                // Each attribute's order becomes its index in the stored list, for
                                // example 0, 1 and 2 for three entries. Deleted attributes are
                                // numbered too before they are skipped.
                                int newOrder = bookingService.getServiceAttributeList().indexOf(contractorAttribute);
                                contractorAttribute.setOrder(newOrder);
                                if (contractorAttribute.is_deleted())
                                    continue;
                                // Deleted list values are dropped by giving the attribute a new
                                // list of only the remaining values. Empty or null value lists are
                                // left as they are.
                                if (contractorAttribute.getContractorAttributeListValue() != null) {
                                    if (!contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                        ArrayList<ContractorAttributeListValue> contractorAttributeListValuesList = new ArrayList<>();
                                        for (ContractorAttributeListValue contractorAttributeListValue :
                                                contractorAttribute.getContractorAttributeListValue()) {
                                            if (contractorAttributeListValue.is_deleted())
                                                continue;
                                            contractorAttributeListValuesList.add(contractorAttributeListValue);
                                        }
                                        contractorAttribute.setContractorAttributeListValue(contractorAttributeListValuesList);
                                    }
                                }
                                // Hidden attributes are kept for saving but never paged. A hidden
                                // "unit_price" whose default is "hour" sets the price unit to "per
                                // hour" and the size unit to "hour".
                                if (contractorAttribute.is_hidden()) {
                                    attributesListFinal.add(contractorAttribute);
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                        bookingService.setPriceUnit("per " + contractorAttribute.getContractor_attribute_default_value());
                                        bookingService.setSizeUnit(contractorAttribute.getContractor_attribute_default_value());
                                    }
                                } else
                                    switch (contractorAttribute.getContractor_attribute_type()) {
                                        // Only a long_text named "Description", in any case, is
                                        // held back from the pages; other long_text attributes go
                                        // into the map.
                                        case long_text:
                                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                                attributesListFinal.add(contractorAttribute);
                                            } else {
                                                tempAttributesListFill.add(contractorAttribute);
                                                // Non-description long_text attributes reach the
                                                // pages through the service loop below.
                                            }
                                            break;
                                        case checkbox:
                                            // Normalises checkbox defaults to "1" or "0": "1"
                                            // stays, any other text such as "true" becomes "0",
                                            // and null stays null.
                                            if (contractorAttribute.getContractor_attribute_default_value() != null) {
                                                if (!contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                                    contractorAttribute.setContractor_attribute_default_value("0");
                                                }
                                            }
                                            tempAttributesListFill.add(contractorAttribute);
                                            break;
                                        case text_input:
                                            // The discount attribute resets the booking discount
                                            // to 0 and then reads its default, if any. The
                                            // attribute is editable only when the user may see
                                            // billing information.
                                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                                bookingService.setDiscount(0.0);
                                                bookingService.setDiscount_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                                if (contractorAttribute.getContractor_attribute_default_value() != null)
                                                    if (!contractorAttribute.getContractor_attribute_default_value().equals("")) {
                                                        double discount = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                                                        bookingService.setDiscount(discount);
                                                    }
                                                if (MainApplication.getLoginUser() != null)
                                                    if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                        tempAttributesListFill.add(contractorAttribute);
                                                    }
                                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                                try {
                                                    // A blank price default becomes "0". A null default
                                                    // throws inside this small try and is left null,
                                                    // which the null check below then handles.
                                                    if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase(""))
                                                        contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                bookingService.setPrice_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                                bookingService.setPrice(0.0);
                                                // Free services keep a price of 0 and never show the
                                                // price attribute. Otherwise a one-off price below
                                                // the minimum is raised: a default of 40 with a
                                                // minimum of 50 sets both price and default price to
                                                // 50.
                                                if (!bookingService.getIs_free()) {
                                                    String price = contractorAttribute.getContractor_attribute_default_value();
                                                    if (price != null)

                                                        if (!price.isEmpty()) {
                                                            bookingService.setPrice(Utils.tokenizeNumber(price));
                                                            bookingService.setDefaultPrice(Utils.tokenizeNumber(price));
                                                        }
                                                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                        if (bookingService.getPrice() < bookingService.getMinPrice()) {
                                                            bookingService.setPrice(bookingService.getMinPrice());
                                                            bookingService.setDefaultPrice(bookingService.getMinPrice());
                                                        }
                                                    }
                                                    if (MainApplication.getLoginUser() != null)
                                                        if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                            tempAttributesListFill.add(contractorAttribute);
                                                        }
                                                }
                                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                                // A one-off quantity is forced to "1". It stays
                                                // editable only when the service has rates to choose
                                                // from; otherwise it is kept hidden in
                                                // attributesListFinal.
                                                if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                    contractorAttribute.setContractor_attribute_default_value("1");
                                                    List<ServiceRates> rates = bookingService.getServicesObject().getServiceRates();
                                                    if (rates != null && !rates.isEmpty()) {
                                                        tempAttributesListFill.add(contractorAttribute);
                                                    } else {
                                                        attributesListFinal.add(contractorAttribute);
                                                    }
                                                } else {
                                                    tempAttributesListFill.add(contractorAttribute);
                                                }
                                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                                // The extra-charge default is stored as the
                                                // booking's default extra charge unless the service
                                                // is free. The attribute itself is editable only for
                                                // users who may see billing information.
                                                if (!bookingService.getIs_free()) {
                                                    String extra_charge = contractorAttribute.getContractor_attribute_default_value();
                                                    if (extra_charge != null)
                                                        if (!extra_charge.isEmpty()) {
                                                            bookingService.setDefaultExtraCharge(Utils.tokenizeNumber(extra_charge));
                                                        }

                                                    if (MainApplication.getLoginUser() != null)
                                                        if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                            tempAttributesListFill.add(contractorAttribute);
                                                        }
                                                }
                                            } else {
                                                tempAttributesListFill.add(contractorAttribute);
                                            }
                                            break;
                                        case dropdown: {
                                            // For the discount-type dropdown, the default holds a
                                            // value id. The matching non-deleted list value
                                            // supplies the discount type text and id: a default of
                                            // "5" selects the value whose id is 5.
                                            if (!bookingService.getIs_free() && contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {

                                                if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty())
                                                    for (ContractorAttributeListValue contractorAttributeListValue :
                                                            contractorAttribute.getContractorAttributeListValue()) {
                                                        if (contractorAttributeListValue.is_deleted())
                                                            continue;
                                                        // A default that is not an integer throws here, and
                                                        // the method's outer catch ends processing of all
                                                        // remaining attributes.
                                                        int defaultValueId = Integer.parseInt(contractorAttribute.getContractor_attribute_default_value());
                                                        if (contractorAttributeListValue.getAttribute_value_id() == defaultValueId) {
                                                            bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                            bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                            break;
                                                        }
                                                    }
                                            }
                                        }
                                        // The dropdown block above has no break, so every dropdown
                                        // also runs this default case and goes into the map.
                                        default:
                                            tempAttributesListFill.add(contractorAttribute);
                                            break;
                                    }
                            }
                        }
                        // The map is keyed by attribute id, so if two attributes share an id, the
                        // later one replaces the earlier.
                        serviceAttributeHashMap.clear();
                        for (ContractorAttribute contractorAttribute : tempAttributesListFill) {
                            serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), contractorAttribute);
                        }
                        // Keeps attributesForSaving in the same order as the stored list, which
                        // the map's values would not guarantee.
                        attributesForSaving.clear();
                        attributesForSaving.addAll(tempAttributesListFill);
                    }
                }

                // For a fresh quote this method leaves serviceAttributeHashMap empty; only the
                // unfinished-quote branch above fills it.
                if (service.getContractor_attribute() != null) {
                    if (!service.getContractor_attribute().isEmpty()) {
                        int index1 = 0;
                        for (ContractorAttribute contractorAttribute : service.getContractor_attribute()) {
                            // Orders count every attribute in the service definition, including
                            // deleted ones. For attributes A, deleted B and C, the orders are 0, 1
                            // and 2, and C keeps 2.
                            contractorAttribute.setOrder(index1);
                            index1++;
                            // Deleted attributes get no page and are not added to
                            // attributesListFinal.
                            if (contractorAttribute.is_deleted())
                                continue;
                            if (contractorAttribute.getContractorAttributeListValue() != null) {
                                if (!contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> contractorAttributeListValuesList = new ArrayList<>();
                                    for (ContractorAttributeListValue contractorAttributeListValue :
                                            contractorAttribute.getContractorAttributeListValue()) {
                                        if (contractorAttributeListValue.is_deleted())
                                            continue;
                                        contractorAttributeListValuesList.add(contractorAttributeListValue);
                                    }
                                    contractorAttribute.setContractorAttributeListValue(contractorAttributeListValuesList);
                                }
                            }
                            if (contractorAttribute.is_hidden()) {
                                // When an unfinished quote was restored, its hidden attributes
                                // were already added from the stored list, so they are not added a
                                // second time from the service.
                                if (serviceUnFinishedPosition == null) {
                                    attributesListFinal.add(contractorAttribute);
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                        bookingService.setPriceUnit("per " + contractorAttribute.getContractor_attribute_default_value());
                                        bookingService.setSizeUnit(contractorAttribute.getContractor_attribute_default_value());
                                    }
                                }

                            } else
                                switch (contractorAttribute.getContractor_attribute_type()) {

                                    case long_text:
                                        if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                            // Same rule as above: a description from the service
                                            // is kept only for a fresh quote, because a restored
                                            // quote already holds its own.
                                            if (serviceUnFinishedPosition == null)
                                                attributesListFinal.add(contractorAttribute);
                                        } else {
                                            attributesListFillable.add(contractorAttribute);
                                        }
                                        break;
                                    case checkbox:
                                        if (contractorAttribute.getContractor_attribute_default_value() != null) {
                                            if (!contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                                contractorAttribute.setContractor_attribute_default_value("0");
                                            }
                                        }
                                        attributesListFillable.add(contractorAttribute);
                                        break;
                                    case text_input:
                                        if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                            // The discount value is taken from the service only
                                            // for a fresh quote; a restored quote keeps the
                                            // discount it already had. The attribute still becomes
                                            // a page for users who may see billing information.
                                            if (serviceUnFinishedPosition == null) {
                                                bookingService.setDiscount(0.0);
                                                bookingService.setDiscount_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                                if (contractorAttribute.getContractor_attribute_default_value() != null)
                                                    if (!contractorAttribute.getContractor_attribute_default_value().equals("")) {
                                                        double discount = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                                                        bookingService.setDiscount(discount);
                                                    }
                                            }
                                            if (MainApplication.getLoginUser() != null)
                                                if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                    attributesListFillable.add(contractorAttribute);
                                                }
                                        } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                            try {
                                                if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase(""))
                                                    contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // For a free service the price attribute gets no page
                                            // and the price is not touched. For a restored quote,
                                            // the stored price stays instead of being reset from
                                            // the service default.
                                            if (!bookingService.getIs_free()) {
                                                if (serviceUnFinishedPosition == null) {
                                                    bookingService.setPrice_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                                    bookingService.setPrice(0);
                                                    String price = contractorAttribute.getContractor_attribute_default_value();
                                                    if (price != null)

                                                        if (!price.isEmpty()) {
                                                            bookingService.setPrice(Utils.tokenizeNumber(price));
                                                            bookingService.setDefaultPrice(Utils.tokenizeNumber(price));
                                                        }
                                                    if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                        if (bookingService.getPrice() < bookingService.getMinPrice()) {
                                                            bookingService.setPrice(bookingService.getMinPrice());
                                                            bookingService.setDefaultPrice(bookingService.getMinPrice());
                                                        }
                                                    }
                                                }

                                                if (MainApplication.getLoginUser() != null)
                                                    if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                        attributesListFillable.add(contractorAttribute);
                                                    }
                                            }
                                        } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                            if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                contractorAttribute.setContractor_attribute_default_value("1");
                                                List<ServiceRates> rates = bookingService.getServicesObject().getServiceRates();
                                                if (rates != null && !rates.isEmpty()) {
                                                    attributesListFillable.add(contractorAttribute);
                                                } else {
                                                    // A one-off quantity with no rates gets no page. For
                                                    // a restored quote it is not added to
                                                    // attributesListFinal either, since the stored list
                                                    // already supplied it.
                                                    if (serviceUnFinishedPosition == null)
                                                        attributesListFinal.add(contractorAttribute);
                                                }
                                            } else {
                                                attributesListFillable.add(contractorAttribute);
                                            }
                                        } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.extra_charge_variable_name))) {
                                            if (!bookingService.getIs_free()) {
                                                String extra_charge = contractorAttribute.getContractor_attribute_default_value();
                                                if (extra_charge != null)
                                                    if (!extra_charge.isEmpty()) {
                                                        bookingService.setDefaultExtraCharge(Utils.tokenizeNumber(extra_charge));
                                                    }
                                                if (MainApplication.getLoginUser() != null)
                                                    if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                        attributesListFillable.add(contractorAttribute);
                                                    }
                                            }
                                        } else {
                                            attributesListFillable.add(contractorAttribute);
                                        }
                                        break;
                                    case dropdown: {
                                        // Unlike the restored-quote loop, a discount-type dropdown
                                        // becomes a page only if the service is not free and the
                                        // user may see billing information. Other dropdowns always
                                        // become pages.
                                        if ((contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_type_variable_name)))) {
                                            if (!bookingService.getIs_free()) {
                                                if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty())
                                                    for (ContractorAttributeListValue contractorAttributeListValue :
                                                            contractorAttribute.getContractorAttributeListValue()) {
                                                        if (contractorAttributeListValue.is_deleted())
                                                            continue;
                                                        int defaultValueId = Integer.parseInt(contractorAttribute.getContractor_attribute_default_value());
                                                        if (contractorAttributeListValue.getAttribute_value_id() == defaultValueId) {
                                                            bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                            bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                            break;
                                                        }
                                                    }
                                                if (MainApplication.getLoginUser() != null)
                                                    if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                        attributesListFillable.add(contractorAttribute);
                                                    }
                                            }
                                        } else {
                                            attributesListFillable.add(contractorAttribute);
                                        }
                                    }
                                    // This break keeps dropdowns from also reaching the default
                                    // case, so each one is added to the pages at most once.
                                    break;
                                    default:
                                        attributesListFillable.add(contractorAttribute);
                                        break;
                                }
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            // The image loads in its own try, so a failure in attribute processing above does not
            // stop the header image from loading.
            try {
                List<String> imagesPath = service.getImages();
                if (imagesPath != null && imagesPath.size() > 0) {
                    String url = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, imagesPath.get(0));
                    // Each whitespace character in the URL becomes %20, so "/img/my photo.png"
                    // loads as "/img/my%20photo.png".
                    url = url.replaceAll("\\s", "%20");
                    Picasso.get()
                            .load(url)
                            .placeholder(R.drawable.gradient_primary_color)
                            .error(R.drawable.gradient_primary_color)
                            .into(iv_image);

                } else {
                    Picasso.get()
                            .load(R.drawable.gradient_primary_color)
                            .placeholder(R.drawable.gradient_primary_color)
                            .error(R.drawable.gradient_primary_color)
                            .into(iv_image);
                }


            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }


        } else {
            // With no service, the activity finishes and an empty list is returned. onCreate still
            // appends the estimate page and sets the adapter.
            finish();
        }
        // onCreate adds these pages to the pager in the order of the service's attributes.
        return attributesListFillable;
    }


    /**
     * Edit counterpart of the add helper. The stored entry's attribute list fills the map, the
     * saved list and attributesListFinal, while the pages come from the service object kept on the
     * entry, so each page shows the service's attribute and the map holds the saved value.
     */
    private List<ContractorAttribute> getContractorAttributesIFEdit() {
        List<ContractorAttribute> attributesListFillable = new ArrayList<>();
        try {
            // The same button that reads "add more services" in add mode saves the edit here;
            // showQuotePrice picks the action from isAddEdit.
            btn_add_more_service.setText(R.string.save);
            tv_title.setText(bookingService.getServiceName());

            // A stored entry with a null attribute list leaves the map and saved list as they
            // were; only the page list below is built.
            if (bookingService.getServiceAttributeList() != null) {
                List<ContractorAttribute> tempAttributesListFill = new ArrayList<>();
                if (!bookingService.getServiceAttributeList().isEmpty()) {
                    for (ContractorAttribute contractorAttribute :
                            bookingService.getServiceAttributeList()) {
                        // Orders follow positions in the stored list, unlike the page loop, which
                        // numbers the service definition.
                        int newOrder = bookingService.getServiceAttributeList().indexOf(contractorAttribute);
                        contractorAttribute.setOrder(newOrder);
                        if (contractorAttribute.is_deleted())
                            continue;
                        if (contractorAttribute.getContractorAttributeListValue() != null) {
                            if (!contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                ArrayList<ContractorAttributeListValue> contractorAttributeListValuesList = new ArrayList<>();
                                for (ContractorAttributeListValue contractorAttributeListValue :
                                        contractorAttribute.getContractorAttributeListValue()) {
                                    if (contractorAttributeListValue.is_deleted())
                                        continue;
                                    contractorAttributeListValuesList.add(contractorAttributeListValue);
                                }
                                contractorAttribute.setContractorAttributeListValue(contractorAttributeListValuesList);
                            }
                        }
                        if (contractorAttribute.is_hidden()) {
                            attributesListFinal.add(contractorAttribute);
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("unit_price")) {
                                bookingService.setPriceUnit("per " + contractorAttribute.getContractor_attribute_default_value());
                                bookingService.setSizeUnit(contractorAttribute.getContractor_attribute_default_value());
                            }

                        } else
                            switch (contractorAttribute.getContractor_attribute_type()) {
                                case long_text:
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                        attributesListFinal.add(contractorAttribute);
                                    } else {
                                        tempAttributesListFill.add(contractorAttribute);
                                    }
                                    break;
                                case checkbox:
                                    if (contractorAttribute.getContractor_attribute_default_value() != null) {
                                        if (!contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                            contractorAttribute.setContractor_attribute_default_value("0");
                                        }
                                    }
                                    tempAttributesListFill.add(contractorAttribute);
                                    break;
                                case text_input:
                                    if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(getString(R.string.service_discount_variable_name))) {
                                        // In edit mode the discount attribute always goes into the
                                        // map, whatever the user's billing setting; the page loop
                                        // decides whether it is shown.
                                        bookingService.setDiscount(0.0);
                                        bookingService.setDiscount_variable_name(contractorAttribute.getContractor_attribute_variable_name());
                                        if (contractorAttribute.getContractor_attribute_default_value() != null)
                                            if (!contractorAttribute.getContractor_attribute_default_value().equals("")) {
                                                double discount = Utils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value());
                                                bookingService.setDiscount(discount);
                                            }
                                        // A stored discount of "10" sets the booking discount to
                                        // the number Utils.tokenizeNumber reads from it before the
                                        // attribute is kept.
                                        tempAttributesListFill.add(contractorAttribute);
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                        try {
                                            if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase(""))
                                                contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (!bookingService.getIs_free()) {
                                            // Edit mode records only which variable holds the
                                            // price. The stored price is kept as it is rather than
                                            // reset from the attribute default.
                                            bookingService.setPrice_variable_name(contractorAttribute.getContractor_attribute_variable_name());

                                            if (MainApplication.getLoginUser() != null)
                                                if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                    tempAttributesListFill.add(contractorAttribute);
                                                }
                                        }
                                    } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                        // The one-off quantity rule matches add mode: fixed at
                                        // "1", kept in the map when rates exist, and moved to
                                        // attributesListFinal when they do not.
                                        if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                            contractorAttribute.setContractor_attribute_default_value("1");
                                            List<ServiceRates> rates = bookingService.getServicesObject().getServiceRates();
                                            if (rates != null && !rates.isEmpty()) {
                                                tempAttributesListFill.add(contractorAttribute);
                                            } else {
                                                attributesListFinal.add(contractorAttribute);
                                            }
                                        } else {
                                            tempAttributesListFill.add(contractorAttribute);
                                        }
                                    } else {
                                        tempAttributesListFill.add(contractorAttribute);
                                    }
                                    break;
                                case dropdown: {
                                    if (!bookingService.getIs_free() && contractorAttribute.getContractor_attribute_variable_name().
                                            equalsIgnoreCase(getString(R.string.service_discount_type_variable_name))) {

                                        if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty())
                                            for (ContractorAttributeListValue contractorAttributeListValue :
                                                    contractorAttribute.getContractorAttributeListValue()) {
                                                if (contractorAttributeListValue.is_deleted())
                                                    continue;
                                                int defaultValueId = Integer.parseInt(contractorAttribute.getContractor_attribute_default_value());
                                                if (contractorAttributeListValue.getAttribute_value_id() == defaultValueId) {
                                                    bookingService.setDiscount_type(contractorAttributeListValue.getAttribute_value());
                                                    bookingService.setDiscount_id(contractorAttributeListValue.getAttribute_value_id());
                                                    break;
                                                }
                                            }
                                    }
                                    // Every non-hidden dropdown goes into the map, including the
                                    // discount type after its text and id are set.
                                    tempAttributesListFill.add(contractorAttribute);
                                }
                                break;
                                default:
                                    tempAttributesListFill.add(contractorAttribute);
                                    break;
                            }
                    }
                }
                // The map is cleared before refilling, so only the stored entry's non-hidden
                // attributes remain in it.
                serviceAttributeHashMap.clear();
                for (ContractorAttribute contractorAttribute : tempAttributesListFill) {
                    serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), contractorAttribute);
                }
                attributesForSaving.clear();
                attributesForSaving.addAll(tempAttributesListFill);
            }


            // An empty or null image path loads the gradient placeholder drawable instead of a
            // URL.
            if (bookingService.getServiceImage() != null && !bookingService.getServiceImage().equalsIgnoreCase("")) {
                String url = Utils.getLink(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE, bookingService.getServiceImage());
                url = url.replaceAll("\\s", "%20");
                Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.gradient_primary_color)
                        .error(R.drawable.gradient_primary_color)
                        .into(iv_image);
            } else {
                Picasso.get()
                        .load(R.drawable.gradient_primary_color)
                        .placeholder(R.drawable.gradient_primary_color)
                        .error(R.drawable.gradient_primary_color)
                        .into(iv_image);
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        // Runs outside the try above, so pages are still built from the service definition even if
        // reading the stored attributes failed.
        if (bookingService != null)
            if (bookingService.getServicesObject() != null)
                if (bookingService.getServicesObject().getContractor_attribute() != null)
                    if (!bookingService.getServicesObject().getContractor_attribute().isEmpty()) {
                        int index1 = 0;
                        for (ContractorAttribute contractorAttribute :
                                bookingService.getServicesObject().getContractor_attribute()) {
                            contractorAttribute.setOrder(index1);
                            index1++;
                            if (contractorAttribute.is_deleted())
                                continue;
                            if (contractorAttribute.getContractorAttributeListValue() != null) {
                                if (!contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> contractorAttributeListValuesList = new ArrayList<>();
                                    for (ContractorAttributeListValue contractorAttributeListValue :
                                            contractorAttribute.getContractorAttributeListValue()) {
                                        if (contractorAttributeListValue.is_deleted())
                                            continue;
                                        contractorAttributeListValuesList.add(contractorAttributeListValue);
                                    }
                                    contractorAttribute.setContractorAttributeListValue(contractorAttributeListValuesList);
                                }
                            }
                            // Hidden attributes and descriptions are skipped here without touching
                            // attributesListFinal; the first loop already placed the stored copies
                            // there.
                            if (!contractorAttribute.is_hidden())
                                switch (contractorAttribute.getContractor_attribute_type()) {
                                    case long_text:
                                        if (!contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("Description")) {
                                            attributesListFillable.add(contractorAttribute);
                                        }
                                        break;
                                    case checkbox:
                                        if (contractorAttribute.getContractor_attribute_default_value() != null) {
                                            if (!contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                                                contractorAttribute.setContractor_attribute_default_value("0");
                                            }
                                        }
                                        attributesListFillable.add(contractorAttribute);
                                        break;
                                    case dropdown:
                                        attributesListFillable.add(contractorAttribute);
                                        break;
                                    case text_input:

                                        // Only price and quantity are special-cased for pages in
                                        // edit mode. Discount and extra-charge inputs fall through
                                        // to the final else and always become pages.
                                        if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                            try {
                                                if (contractorAttribute.getContractor_attribute_default_value().trim().equalsIgnoreCase(""))
                                                    contractorAttribute.setContractor_attribute_default_value(String.valueOf(0));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (!bookingService.getIs_free()) {


                                                if (MainApplication.getLoginUser() != null)
                                                    if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                                        attributesListFillable.add(contractorAttribute);
                                                    }
                                            }
                                        } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                            // A one-off quantity becomes a page only when rates
                                            // exist; otherwise it gets no page here and stays in
                                            // attributesListFinal from the first loop.
                                            if (bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                                contractorAttribute.setContractor_attribute_default_value("1");
                                                List<ServiceRates> rates = bookingService.getServicesObject().getServiceRates();
                                                if (rates != null)
                                                    if (!rates.isEmpty()) {
                                                        attributesListFillable.add(contractorAttribute);
                                                    }
                                            } else {
                                                attributesListFillable.add(contractorAttribute);
                                            }
                                        } else {
                                            attributesListFillable.add(contractorAttribute);
                                        }
                                        break;
                                    default:
                                        attributesListFillable.add(contractorAttribute);
                                        break;

                                }

                        }
                    }
        // The returned list holds the service's attribute objects. The values shown are matched
        // through serviceAttributeHashMap by attribute id.
        return attributesListFillable;
    }

    /**
     * Page 0 has no back arrow. onPageSelected also hides it on the estimate page after this
     * method runs.
     */
    private void showHidePrevArrows() {
        try {
            if (position == 0) {
                //hide previous when first step of inputs
                fb_prev.setVisibility(View.GONE);
            } else {
                fb_prev.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Fills the bar in equal steps by page index; the step is 100 divided by the entry count of
     * groupAttributesListHashMap, rounded up.
     */
    private void setProgressBar(int position) {
        try {
            float total = 100;
            // With 3 groups, 100 / 3 gives 33.33, which rounds to 33. The remainder is not zero,
            // so the step becomes 34, and page indexes 0, 1 and 2 give 34, 68 and 102. The bar
            // limits 102 to its maximum of 100.
            float progressInPixels = total / groupAttributesListHashMap.size();
            int pixelAsInt = Math.round(progressInPixels);
            // A remainder always adds 1 to the rounded value. For 100 / 6 = 16.67, which rounds to
            // 17, the step becomes 18.
            if (progressInPixels - pixelAsInt != 0) {
                pixelAsInt = pixelAsInt + 1;
            }

            int progress = (position + 1) * pixelAsInt;
            pg_bar_pages.setProgress(progress);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Runs on each page change. It saves the index, updates the progress and the back arrow, and
     * refreshes the page now shown.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            this.position = position;
            setProgressBar(position);
            showHidePrevArrows();
            // Attribute pages refresh through NewAttributeFragment. Any other fragment is treated
            // as the estimate page.
            if (adapter.getFragment(position) instanceof NewAttributeFragment) {
                NewAttributeFragment newAttributeFragment = (NewAttributeFragment) adapter.getFragment(position);
                newAttributeFragment.refresh();
            } else {
                // The estimate page hides the back arrow even though showHidePrevArrows just
                // showed it for a non-zero position.
                fb_prev.setVisibility(View.GONE);
                AttributeEstimateFragment attributeEstimateFragment = (AttributeEstimateFragment) adapter.getFragment(position);
                attributeEstimateFragment.refresh();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Public hooks for the pages: they show or hide Next, with INVISIBLE keeping the button's
     * layout space.
     */
    public void showNextArrow() {
        try {
            fb_next.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void hideNextArrow() {
        try {
            fb_next.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Hides the price bar; the Prev handler calls this on every backward step.
     */
    public void hideQuotePrice() {
        try {
            rl_quote_price.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the price bar, hides Next, and sets fresh click handlers on the save and book-now
     * buttons. Handlers from an earlier call are replaced.
     */
    public void showQuotePrice() {
        try {
            rl_quote_price.setVisibility(View.VISIBLE);
            hideNextArrow();
            btn_add_more_service.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    try {
                        // Disabled first so a second tap cannot store the quote twice.
                        // Utils.enableClick at the end, or the catch, turns it back on.
                        btn_add_more_service.setEnabled(false);
                        // The fillable values are appended to the hidden ones, and that combined
                        // list becomes the booking's saved attributes together with the chosen
                        // show-in-estimate ids.
                        attributesListFinal.addAll(attributesForSaving);
                        bookingService.setServiceAttributeList(attributesListFinal);
                        bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                        // With no mapping, Next never registered this service, so the entry is
                        // appended now. With a mapping, the entry is already in the list, and
                        // removing the mapping marks the quote as finished.
                        if (isAddEdit == 0) {
                            if (Utils.UnfinishedQuote.get(service.getService_id()) == null
                            ) {
                                Utils.newBookingServicesList.add(bookingService);
                            } else {
                                Utils.UnfinishedQuote.remove(service.getService_id());
                            }
                            finishActivity();
                        } else if (isAddEdit == 1) {
                            // Replaces the edited entry at its original index. For a list of three
                            // entries edited at index 1, the list is still three long with the new
                            // entry at index 1.
                            Utils.newBookingServicesList.remove(serviceIndex);
                            Utils.newBookingServicesList.add(serviceIndex, bookingService);
                            finishActivity();
                        }
                        // finish only schedules the close, so the shared booking snapshot is still
                        // refreshed after finishActivity has been called.
                        setServicesListToNewBookingServices();
                        Utils.enableClick(btn_add_more_service);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        btn_add_more_service.setEnabled(true);
                    }
                }
            });
            // Book now is offered only for a new quote; an edit can only be saved.
            if (isAddEdit == 0) {
                rl_book_now.setVisibility(View.VISIBLE);
            } else {
                rl_book_now.setVisibility(View.GONE);
            }
            tv_book_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_book_now.setEnabled(false);
                    attributesListFinal.addAll(attributesForSaving);
                    bookingService.setServiceAttributeList(attributesListFinal);
                    bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                    // Runs before bookNow and removes this service's UnfinishedQuote mapping, so
                    // bookNow does not delete this entry from the shared list.
                    checkUnfinished();
                    bookNow(isAddEdit);
                    setServicesListToNewBookingServices();
                    Utils.enableClick(tv_book_now);
                }
            });
        } catch (Exception e) {
            tv_book_now.setEnabled(true);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Copies the shared list into a new ArrayList and gives that to Utils.newBooking, so later
     * adds and removes on the shared list do not change the booking's list.
     */
    private void setServicesListToNewBookingServices() {
        ArrayList<NewBookingServices> list = new ArrayList<>();
        if (Utils.newBookingServicesList != null)
            list.addAll(Utils.newBookingServicesList);
        Utils.newBooking.setNewBookingServices(list);
    }

    /**
     * Same registration rule as the save button but keyed by bookingService's service id. A new
     * quote is appended when unregistered; otherwise its mapping is dropped and the entry stays in
     * place.
     */
    public void checkUnfinished() {
        if (Utils.UnfinishedQuote.get(bookingService.getServiceID()) == null
        ) {
            if (isAddEdit == 0) {
                bookingService.setShowInEstimateAttributeIds(showInEstimateAttributeIds);
                Utils.newBookingServicesList.add(bookingService);
            }
        } else {
            // In edit mode this only removes a mapping, if one exists; the edited entry was
            // already placed at serviceIndex.
            Utils.UnfinishedQuote.remove(bookingService.getServiceID());
        }
    }

    private void bookNow(int isAddEdit1) {
        try {
            // Removes every unfinished-quote entry from the shared list before booking. Positions
            // are removed from highest to lowest, so each removal leaves the remaining stored
            // positions valid. The size check skips indexes that are out of range.
            Set<Map.Entry<Integer, Integer>> unfinishedQuote = Utils.UnfinishedQuote.entrySet();
            List<Integer> positions = new ArrayList<>();
            for (Map.Entry<Integer, Integer> quote : unfinishedQuote) {
                // Logs each service id and its list position to standard output.
                System.out.println(quote.getKey() + " = " + quote.getValue());
                positions.add(quote.getValue());
            }
            // For UnfinishedQuote {12→0, 30→2} on a list of four, the positions sort to [2, 0].
            // Index 2 is removed first and then index 0, which leaves the former entries 1 and 3.
            Collections.sort(positions, Collections.reverseOrder());
            for (int position : positions) {
                if (position < Utils.newBookingServicesList.size())
                    Utils.newBookingServicesList.remove(position);
            }
            // Clears every mapping after the removals, so no stored position refers to the
            // shortened list.
            Utils.UnfinishedQuote.clear();
            // MakeBookingActivity is launched from MainApplication.sLastActivity rather than from
            // this activity.
            startActivity(new Intent(MainApplication.sLastActivity, MakeBookingActivity.class));
            // This screen stays open only when isAddEdit1 is 2; otherwise it returns RESULT_OK and
            // closes.
            if (isAddEdit1 != 2)
                finishActivity();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Builds the "attributes" JSON array for the price request, with one object per attribute
     * holding attribute_id and value_id. An exception ends the loop and returns the objects built
     * so far, and a null or empty list gives an empty array.
     */
    public synchronized JSONArray attributesObject(List<ContractorAttribute> attributes) {
        JSONArray jsonArray = new JSONArray();
        if (attributes != null) {
            if (attributes.size() > 0) {
                try {
                    for (ContractorAttribute contractorServicesAttribute :
                            attributes) {
                        JSONObject attObject = new JSONObject();
                        // The attribute type decides the form of value_id: a list of ids, a single
                        // id, or the default value as text.
                        switch (contractorServicesAttribute.getContractor_attribute_type()) {
                            // Multi-choice types send every listed value id as an array, for
                            // example value_id [3, 7]. A null or empty list sends an empty array.
                            case multiselect:
                            case set:
                                Collection<ContractorAttributeListValue> contractorAttributeListValue = contractorServicesAttribute.getContractorAttributeListValue();

                                attObject.put("attribute_id", Utils.fixRequestObjects("" + contractorServicesAttribute.getAttribute_id()));

                                JSONArray value_idArray = new JSONArray();
                                if (contractorAttributeListValue != null) {
                                    if (!contractorAttributeListValue.isEmpty()) {
                                        for (ContractorAttributeListValue listValue :
                                                contractorAttributeListValue) {
                                            value_idArray.put(listValue.getAttribute_value_id());
                                        }
                                    }
                                }
                                attObject.put("value_id", value_idArray);
                                break;
                            // Single-choice types send one id. When several values are listed,
                            // each put replaces the previous one, so the last listed id is what is
                            // sent.
                            case dropdown:
                            case Enum: {
                                attObject.put("attribute_id", Utils.fixRequestObjects("" + contractorServicesAttribute.getAttribute_id()));
                                Collection<ContractorAttributeListValue> attributeListValues = contractorServicesAttribute.getContractorAttributeListValue();
                                if (attributeListValues != null && !attributeListValues.isEmpty()) {
                                    for (ContractorAttributeListValue value :
                                            attributeListValues) {
                                        attObject.put("value_id", Utils.fixRequestObjects("" + value.getAttribute_value_id()));
                                    }
                                } else {
                                    // A single-choice attribute with no values sends an empty
                                    // string instead of omitting value_id.
                                    attObject.put("value_id", "");
                                }
                            }
                            break;
                            default:
                                attObject.put("attribute_id", Utils.fixRequestObjects("" + contractorServicesAttribute.getAttribute_id()));
                                // Other types send their current default as the value. String
                                // concatenation turns a null default into the text "null" before
                                // Utils.fixRequestObjects sees it.
                                attObject.put("value_id", Utils.fixRequestObjects("" + contractorServicesAttribute.getContractor_attribute_default_value()));
                                break;
                        }
                        jsonArray.put(attObject);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Posts to this activity's UI thread, so it is safe to call from the executor thread. The
     * spinner replaces the price, and Next turns grey while the request runs.
     */
    public void showPriceProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_price.setVisibility(View.VISIBLE);
                    tv_price.setVisibility(View.INVISIBLE);
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this,
                            R.color.color_gray_ddd));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops the spinner after a failed or offline request and gives Next its primary colour back.
     * The old price returns only for users who may see billing information.
     */
    public void hidePriceProgressError() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_price.setVisibility(View.INVISIBLE);
                    // Users without billing visibility get a blank label instead of the last
                    // price.
                    if (MainApplication.getLoginUser() != null
                            && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        tv_price.setVisibility(View.VISIBLE);
                    } else {
                        tv_price.setText("");
                    }
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this,
                            R.color.colorPrimary));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the formatted total once a request succeeds; the price text is set only for users who
     * may see billing information.
     */
    public synchronized void setPrice(String priceString) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_price.setVisibility(View.INVISIBLE);
                    if (MainApplication.getLoginUser() != null
                            && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        tv_price.setVisibility(View.VISIBLE);
                        tv_price.setText(priceString);
                    } else
                        tv_price.setText("");
                    fb_next.setBackgroundTintList(ContextCompat.getColorStateList(GetQuoteActivity.this,
                            R.color.colorPrimary));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /*
    Gets the live price of the service for the selected attributes from the server
    and stores the results in the booking service.
     */


    public synchronized void getPrice(final NewBookingServices bookingServices, final List<ContractorAttribute> selectedAttributes, GetPriceValues getPriceValues) {


        // Calls run one at a time on the single-thread executor, so two requests never write to
        // bookingServices at once.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // A null booking service skips the request entirely: no spinner, no change to
                    // the flag.
                    if (bookingServices != null) {
                        showPriceProgress();
                        // Offline, the spinner is cleared but isPriceFinishedCalculated is left as
                        // it was.
                        if (MainApplication.isConnected) {
                            // The selected attributes are serialised with attributesObject and
                            // sent as one JSON string in the "attributes" field.
                            String contractor_attributes =
                                    attributesObject(selectedAttributes).toString();
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            // Form fields for the price endpoint: booleans are sent as "1" or "0",
                            // and the tax fields are empty strings when the booking has no tax
                            // rate. State, suburb, postcode and coordinates come from the shared
                            // Utils.newBooking.
                            formBuilder.
                                    add("booking_id", "").
                                    add("service_id", bookingServices.getServiceID() + "").
                                    add("clone", bookingServices.getClone() + "").
                                    add("rate_id", bookingServices.getSelectedServiceRateID() + "").
                                    add("quantity", bookingServices.getSize() + "").
                                    add("unit_price", bookingServices.getPrice() + "").
                                    add("consider_min_price", bookingServices.isConsiderMinPrice() ? "1" : "0").
                                    add("is_unit_price_changed", bookingServices.isIs_unit_price_changed() ? "1" : "0").
                                    add("is_extra_charge_changed", bookingServices.isIs_extra_charge_changed() ? "1" : "0").
                                    add("is_discount_changed", bookingServices.isIs_discount_changed() ? "1" : "0").
                                    add("is_discount_type_changed", !bookingServices.isIs_discount_type_changed() ? "0" : "1").
                                    add("tax_rate_id", bookingServices.getTaxRate() != null ? bookingServices.getTaxRate().getTaxRateId() + "" : "").
                                    add("tax_value", bookingServices.getTaxRate() != null ? bookingServices.getTaxRate().getTaxRateValue() + "" : "").
                                    add("state", Utils.newBooking.getBookingState() + "").
                                    add("suburb", Utils.newBooking.getBookingSubUrb() + "").
                                    add("postcode", Utils.newBooking.getBookingPostCode() + "").
                                    add("lat", Utils.newBooking.getBookingLatitude() + "").
                                    add("lon", Utils.newBooking.getBookingLongitude() + "").
                                    add("attributes", contractor_attributes + "");


                            // The request runs synchronously on the executor thread, so the next
                            // queued price request waits for it.
                            CustomerAttributesPricesResponse countServiceAndAttributesPricesResponse =
                                    RequestWrapper.countServiceAndAttributesPrices(formBuilder);
                            // A missing or unauthorised response counts as finished, so Next can
                            // move forward again without a new price.
                            if (countServiceAndAttributesPricesResponse == null
                                    || !countServiceAndAttributesPricesResponse.isAuthrezed()) {
                                hidePriceProgressError();
                                isPriceFinishedCalculated = true;
                            } else {
                                    // The server total excludes booking products; they are added
                                    // locally below.
                                    double total = countServiceAndAttributesPricesResponse.getResult().getTotal();
                                    double servicetax = countServiceAndAttributesPricesResponse.getResult().getService_tax();
                                    // The first formatted total uses only the server figure, and
                                    // tempTotalPrice keeps that version.
                                    String total_price = Utils.fromHtml(currency_symbol) + Utils.precision.format(total);
                                    countServiceAndAttributesPricesResponse.setTotal_price(total_price);


                                    if (countServiceAndAttributesPricesResponse.getTotal_price() != null)
                                        tempTotalPrice = countServiceAndAttributesPricesResponse.getTotal_price();
                                    else
                                        tempTotalPrice = "";
                                    // Sums the subtotals of the booking's products; two products
                                    // of 15 and 5 add 20.
                                    double productsTotal = 0.0;
                                    if (bookingServices.getBookingServiceProducts() != null)
                                        if (bookingServices.getBookingServiceProducts().size() > 0) {
                                            for (BookingServiceProducts item :
                                                    bookingServices.getBookingServiceProducts()) {
                                                productsTotal = productsTotal + item.getSubTotal();
                                            }
                                        }
                                    total = total + productsTotal;
                                    // With a server total of 100, products of 20 and service tax
                                    // of 12, an include-tax user gets a total of 120 and anyone
                                    // else 132. The subtotal is 120 either way.
                                    if (MainApplication.getLoginUser() != null
                                            && MainApplication.getLoginUser().isInclude_tax()) {
                                        bookingServices.setTotal(total);
                                    } else {
                                        bookingServices.setTotal(total + servicetax);
                                    }

                                    bookingServices.setSubTotal(total);
                                    // Tax is stored on the booking's tax-rate object. A null tax
                                    // rate throws here, and the catch then hides the spinner and
                                    // sets the flag.
                                    bookingServices.getTaxRate().setService_tax(servicetax);
                                    if (countServiceAndAttributesPricesResponse.getResult() != null) {


                                        // Discounts, quantity, unit price and extra charge from
                                        // the response are kept in the booking's temp fields.
                                        // Price attribute values are read through
                                        // Utils.tokenizeNumber and left at 0 when the response has
                                        // no price attributes.
                                        double discount = countServiceAndAttributesPricesResponse.getResult().getTotal_discount();
                                        double serviceDiscount = countServiceAndAttributesPricesResponse.getResult().getService_discount();
                                        double service_base_price = Utils.tokenizeNumber(countServiceAndAttributesPricesResponse.getResult().getService_price());

                                        double price_before_discount = countServiceAndAttributesPricesResponse.getResult().getPrice_before_discount();


                                        double price = 0.0,
                                                quantity = 0.0,
                                                extra_charge = 0.0;

                                        if (countServiceAndAttributesPricesResponse.getResult().getPrice_attributes() != null) {
                                            price = Utils.tokenizeNumber(countServiceAndAttributesPricesResponse.getResult().getPrice_attributes().getPrice());
                                            quantity = Utils.tokenizeNumber(countServiceAndAttributesPricesResponse.getResult().getPrice_attributes().getQuantity());
                                            extra_charge = Utils.tokenizeNumber(countServiceAndAttributesPricesResponse.getResult().getPrice_attributes().getExtra_charge());
                                        }

                                        bookingServices.setEstimate_hours(countServiceAndAttributesPricesResponse.getResult().getService_time());
                                        bookingServices.setTempPrice(price);
                                        bookingServices.setTempTotalDiscount(discount);
                                        bookingServices.setTempServiceDiscount(serviceDiscount);
                                        bookingServices.setTempSize(quantity);
                                        bookingServices.setTempExtraCharge(extra_charge);
                                        // The server's service price becomes the booking's unit
                                        // price, so the next request sends it as unit_price.
                                        bookingServices.setPrice(service_base_price);
                                        bookingServices.setPrice_before_discount(price_before_discount);
                                    }


                                    // The label shows the total including products: 120 in the
                                    // example above, while tempTotalPrice still holds the server's
                                    // 100.
                                    total_price = Utils.fromHtml(currency_symbol) + Utils.precision.format(total);

                                    countServiceAndAttributesPricesResponse.setTotal_price(total_price);


                                    // The callback runs on the executor thread, before setPrice
                                    // posts the label update to the UI thread.
                                    if (getPriceValues != null) {
                                        getPriceValues.getPriceValues(countServiceAndAttributesPricesResponse);
                                    }
                                    setPrice(total_price);

                                }
                        } else
                            hidePriceProgressError();
                    }

                } catch (Exception e) {
                    // Any exception while building the request or reading the response clears the
                    // spinner and marks the price as finished, so Next is not blocked.
                    hidePriceProgressError();
                    isPriceFinishedCalculated = true;
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Back keeps the entered values on bookingService and closes without setting a result. It does
     * not add the entry to the shared list or change Utils.UnfinishedQuote.
     */
    @Override
    public void onBackPressed() {
        try {
            Utils.hideMyKeyboard(view_pager);
            // The map is the current source, so the saved list is rebuilt from it before being
            // merged with attributesListFinal.
            attributesForSaving.clear();
            attributesForSaving.addAll(serviceAttributeHashMap.values());
            attributesListFinal.addAll(attributesForSaving);
            if (bookingService != null)
                bookingService.setServiceAttributeList(attributesListFinal);
            // Finishes directly, without finishActivity, so no RESULT_OK is set.
            finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Returns a new list value with the nine listed fields set from the old one.
     */
    public ContractorAttributeListValue getAttributeListValue(ContractorAttributeListValue contractorAttributeListValueOld) {
        ContractorAttributeListValue contractorAttributeListValueNew = new ContractorAttributeListValue();
        contractorAttributeListValueNew.setAttribute_id(contractorAttributeListValueOld.getAttribute_id());
        contractorAttributeListValueNew.setAttribute_value_id(contractorAttributeListValueOld.getAttribute_value_id());
        contractorAttributeListValueNew.setAttribute_value(contractorAttributeListValueOld.getAttribute_value());
        contractorAttributeListValueNew.setImages(contractorAttributeListValueOld.getImages());
        contractorAttributeListValueNew.setExtra_info(contractorAttributeListValueOld.getExtra_info());
        contractorAttributeListValueNew.setUnit_price(contractorAttributeListValueOld.getUnit_price());
        contractorAttributeListValueNew.setAdditional_time(contractorAttributeListValueOld.getAdditional_time());
        contractorAttributeListValueNew.setCost(contractorAttributeListValueOld.getCost());
        contractorAttributeListValueNew.setDependency(contractorAttributeListValueOld.getDependency());
        return contractorAttributeListValueNew;
    }

    /**
     * Returns a new attribute with the listed fields set from the old one. Its list of values is
     * not among them, so the copy keeps what a new ContractorAttribute starts with.
     */
    public ContractorAttribute getCopyOFAttribute(ContractorAttribute contractorAttributeOld) {
        ContractorAttribute contractorAttributeNew = new ContractorAttribute();
        contractorAttributeNew.setAttribute_id(contractorAttributeOld.getAttribute_id());
        contractorAttributeNew.setContractor_attribute_default_value(contractorAttributeOld.getContractor_attribute_default_value());
        contractorAttributeNew.setContractor_attribute_name(contractorAttributeOld.getContractor_attribute_name());
        contractorAttributeNew.setContractor_attribute_type(contractorAttributeOld.getContractor_attribute_type());
        contractorAttributeNew.setContractor_attribute_type_id(contractorAttributeOld.getContractor_attribute_type_id());
        contractorAttributeNew.setContractor_attribute_variable_name(contractorAttributeOld.getContractor_attribute_variable_name());
        contractorAttributeNew.setContractor_company_id(contractorAttributeOld.getContractor_company_id());
        contractorAttributeNew.setContractor_extra_info(contractorAttributeOld.getContractor_extra_info());
        contractorAttributeNew.setContractor_is_list(contractorAttributeOld.getContractor_is_list());
        contractorAttributeNew.setContractor_is_price_attribute(contractorAttributeOld.getContractor_is_price_attribute());
        contractorAttributeNew.setContractor_is_readonly(contractorAttributeOld.getContractor_is_readonly());
        contractorAttributeNew.setContractorServices(contractorAttributeOld.getContractorServices());
        contractorAttributeNew.setDefaultImage(contractorAttributeOld.getDefaultImage());
        contractorAttributeNew.setDefaultImageCompressed(contractorAttributeOld.getDefaultImageCompressed());
        contractorAttributeNew.setDefaultImageLarge(contractorAttributeOld.getDefaultImageLarge());
        contractorAttributeNew.setId(contractorAttributeOld.getId());
        contractorAttributeNew.setIs_hidden(contractorAttributeOld.is_hidden());
        contractorAttributeNew.setIs_hidden_customer(contractorAttributeOld.isIs_hidden_customer());
        contractorAttributeNew.setService_id(contractorAttributeOld.getService_id());
        contractorAttributeNew.setCost(contractorAttributeOld.getCost());
        contractorAttributeNew.setOrder(contractorAttributeOld.getOrder());
        contractorAttributeNew.setIsMandatory(contractorAttributeOld.getIsMandatory());
        contractorAttributeNew.setNew(contractorAttributeOld.isNew());
        contractorAttributeNew.setMax(contractorAttributeOld.getMax());
        contractorAttributeNew.setMin(contractorAttributeOld.getMin());
        contractorAttributeNew.setTitle(contractorAttributeOld.getTitle());
        contractorAttributeNew.setPosition_in_pager(contractorAttributeOld.getPosition_in_pager());
        return contractorAttributeNew;
    }

    /**
     * Sets RESULT_OK on the parent activity when this one is embedded in one, otherwise on itself,
     * and then finishes.
     */
    public void finishActivity() {
        Intent returnIntent = new Intent();
        if (getParent() == null) {
            setResult(RESULT_OK, returnIntent);
        } else {
            getParent().setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * shutdownNow interrupts a running price request and drops queued ones, so no callback starts
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    /**
     * Lets other code block both save buttons while something is pending; the change is posted to
     * the UI thread through MainApplication.sLastActivity.
     */
    public void disableSaveAndBookNowButton() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_book_now.setEnabled(false);
                btn_add_more_service.setEnabled(false);
            }
        });

    }

    /**
     * Turns both save buttons back on, also through MainApplication.sLastActivity's UI thread.
     */
    public void enableSaveAndBookNowButton() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_book_now.setEnabled(true);
                btn_add_more_service.setEnabled(true);
            }
        });

    }

    /**
     * Copies per-attribute prices from a price response onto matching text attributes of the
     * current page, then marks the price as finished. It runs from the Next callback on the
     * executor thread.
     */
    public void showCostOnInputTextCase(CustomerAttributesPricesResponse response) {
        try {
            if (view_pager != null && adapter != null) {
                // Only the visible page is updated; the estimate page and empty positions are
                // skipped.
                int currentPosition = view_pager.getCurrentItem();
                if (adapter.getFragment(currentPosition) != null
                        && adapter.getFragment(currentPosition) instanceof NewAttributeFragment) {

                    // A response without a result still reaches the last line, so the flag is set
                    // even when nothing is copied.
                    if (response.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPricesApp = response.getResult().getAttributes_prices_app();
                        if (attributesPricesApp != null && !attributesPricesApp.isEmpty()) {
                            // Each priced attribute is matched by attribute id against every
                            // attribute of the current page. For two prices and five page
                            // attributes, this checks ten pairs.
                            for (int i = 0; i < attributesPricesApp.size(); i++) {
                                NewAttributeFragment attributeFragment =
                                        (NewAttributeFragment) adapter.getFragment(currentPosition);
                                List<ContractorAttribute> contractorAttributes = attributeFragment.contractorAttributes;
                                for (int j = 0; j < contractorAttributes.size(); j++) {
                                    ContractorAttribute contractorAttribute = contractorAttributes.get(j);
                                    if (contractorAttribute != null)
                                        if (contractorAttribute.getAttribute_id() == (attributesPricesApp.get(i).getAttribute_id()))

                                            switch (attributesPricesApp.get(i).getViewTypeContractor()) {
                                                // long_text falls through to text_input, so both
                                                // text types take a cost; other types are left
                                                // unchanged.
                                                case long_text:

                                                case text_input:
                                                    ArrayList<CustomerAttributesPricesResponse.Values> values =
                                                            attributesPricesApp.get(i).getValues();
                                                    try {
                                                        // Each listed value writes its price to the map's
                                                        // copy of the attribute, so when several values are
                                                        // listed, the last price stays.
                                                        for (int k = 0; k < values.size(); k++) {
                                                            ContractorAttribute contractorAttribute1 = serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                                                            if (contractorAttribute1 != null)
                                                                contractorAttribute1.setCost(values.get(k).getPrice());
                                                            serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), contractorAttribute1);
                                                            // The saved list is rebuilt after each cost update
                                                            // so that the next save or price request sends the
                                                            // new cost.
                                                            attributesForSaving.clear();
                                                            attributesForSaving.addAll(serviceAttributeHashMap.values());
                                                            NewAttributeFragment attributeFragment1 =
                                                                    (NewAttributeFragment) adapter.getFragment(currentPosition);
                                                            // The page redraws its cost field after each update.
                                                            attributeFragment1.refreshCostInputText();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                    break;
                                            }

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Runs after any outcome, including a caught exception, so Next moves forward on its next
        // press.
        isPriceFinishedCalculated = true;
    }
}
