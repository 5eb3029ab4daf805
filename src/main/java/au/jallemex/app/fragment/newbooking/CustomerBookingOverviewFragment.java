/*
 * Builds the last page of a booking wizard hosted by MakeBookingActivity. It shows the booking
 * held in the shared Utils.newBooking and Utils.newBookingServicesList (time, addresses,
 * instructions, contacts, chosen customer properties, services and price totals) and, on request,
 * sends it to the server. onViewCreated looks up every view and then calls the set* methods, each
 * of which renders one section; refresh repeats those calls, and the edit links move the
 * activity's pager back to the matching page. setServices must run before setPrice, because
 * setPrice and checkIsFreeService read mDataSet, which setServices points at the shared service
 * list. prepareBookingObject first uploads any instruction photos that are not yet on the server,
 * calls itself again once they are, and then turns the shared booking into JSON that
 * sendObjectToServer posts on a worker thread.
 */
package au.jallemex.app.fragment.newbooking;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.bookingdetails.CustomerBookingPropertiesAdapter;
import au.jallemex.app.adapter.newbooking.BookingOverviewServiceAdapter;
import au.jallemex.app.adapter.newbooking.InstructionsImagesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.dialog.SelectCustomerPropertiesDialog;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IOnNextClickListener, but both onNextClick methods here either do nothing or return
 * true, so this page never holds back the next step on its own.
 */
public class CustomerBookingOverviewFragment extends Fragment implements IOnNextClickListener {

    /**
     * Root view inflated in onCreateView. onViewCreated finds every child view through it, so it
     * must be set before any set* method runs.
     */
    View viewLayout;
    /**
     * Taken from the login user in setData and placed, through Utils.fromHtml, in front of every
     * amount that setPrice writes.
     */
    private String currency_symbol;
    TextView tv_date_time_selected, tv_address_selected, tv_sub_total, tv_gst, tv_estimate_total, tv_edit_service;
    TextView tv_instructions_choices, tv_primary_contacts, tv_s_contacts, tv_ss_contacts;
    TextView tv_gst_label;
    RecyclerView rv_services, rl_instructions_image;
    ViewGroup rl_sub_total, rl_payments;
    AppCompatEditText ed_promo_code;
    TextInputLayout til_promo_code;
    TextView tv_promo_label, tv_promo;
    ProgressBar pb_confirm, pb_promo_code;
    TextView tv_availability_edit, tv_address_edit, tv_payments_edit, tv_instructions_edit, tv_contact_edit;
    ViewGroup rl_availability, rl_address, rl_free_parking;
    TextView tv_yes_parking, tv_no_parking, tv_note;


    TextView tv_total_discount_label, tv_total_discount;

    /**
     * Both are built in setData from the login user's date and time patterns. The date formatter
     * uses Locale.ENGLISH and the time formatter Locale.US, so month names and AM/PM markers stay
     * in English whatever the device language.
     */
    private SimpleDateFormat sdfTimeFormat;
    private SimpleDateFormat sdfDateFormat;
    private String vatName;
    private double vatValue;
    private double discValue;

    /**
     * Starts as an empty list. setServices replaces it with the shared
     * Utils.newBookingServicesList itself, as a reference and not a copy, so changes made to that
     * list elsewhere show up on the next setPrice call.
     */
    ArrayList<NewBookingServices> mDataSet = new ArrayList<>();

    /**
     * Set by setPrice to the total after tax has been added (when prices exclude tax) and before
     * the promo discount is subtracted.
     */
    double subTotalBeforeGSTAdded;
    double total;
    /**
     * Public flag for a submission in progress. prepareBookingObject sets it, and it is cleared on
     * that method's failures and at the end of sendObjectToServer, which runs on a worker thread.
     */
    public boolean isConfirm = false;
    /**
     * The promo code field is added to the request as promo_code only while this is true; it
     * starts false.
     */
    boolean isValidPromo;

    /**
     * Both flags are copied from the login user in setData. setInstructions uses the first to show
     * the free parking chooser and the second to show the instructions edit link.
     */
    boolean isShow_free_parking;
    boolean isUpload_image_forms;
    ViewGroup rl_price_details;
    TextView tv_properities_edit;
    RecyclerView rv_properities;
    ViewGroup rl_properities;
    ProgressBar pb_properities_edit;

    /**
     * The currency, the formatters and the feature flags are filled in only here, through setData.
     * A fragment built any other way keeps those fields at their Java defaults: null formatters, a
     * null symbol and false flags.
     */
    public static CustomerBookingOverviewFragment newInstance(Context context) {
        CustomerBookingOverviewFragment fragment = new CustomerBookingOverviewFragment();
        fragment.setData(context);
        return fragment;
    }

    /**
     * Reads everything from MainApplication.getLoginUser(); the context argument is not used. The
     * date and time patterns come from the user's settings, so a pattern SimpleDateFormat rejects
     * makes it throw here.
     */
    private void setData(Context context) {
        currency_symbol = MainApplication.getLoginUser().getCurrency_symbol();

        vatName = MainApplication.getLoginUser().getVatName();
        vatValue = MainApplication.getLoginUser().getVatValue();
        discValue = 0.0;
        String date_format = MainApplication.getLoginUser().getDate_format();
        String time_format = MainApplication.getLoginUser().getTime_format();
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(time_format, Locale.US);

        if (MainApplication.getLoginUser() != null) {
            isShow_free_parking = MainApplication.getLoginUser().isShow_free_parking();
            isUpload_image_forms = MainApplication.getLoginUser().isUpload_image_forms();
        }
    }


    /**
     * Keeps the inflated root in viewLayout as well as returning it. attachToRoot is false because
     * the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return viewLayout = inflater.inflate(R.layout.customer_fragment_booking_overview, container, false);
    }

    /**
     * Wires the views, renders each section from the shared booking state and installs the click
     * handlers. Among the renderers, order matters only in that setServices must come before
     * setPrice.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Process-wide AppCompat switch that lets vector drawables load from resources. It affects
        // every later inflation, not just this fragment.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Skipped when no last activity is recorded, since there is then no window to change.
        if (MainApplication.sLastActivity != null) {
            Utils.setHardwareAcceleratedON(MainApplication.sLastActivity.getWindow());
        }

        // viewLayout is the same view passed in as view here; onCreateView set it just before this
        // callback.
        tv_date_time_selected = viewLayout.findViewById(R.id.tv_date_time_selected);
        tv_address_selected = viewLayout.findViewById(R.id.tv_address_selected);
        tv_instructions_choices = viewLayout.findViewById(R.id.tv_instructions_choices);
        tv_sub_total = viewLayout.findViewById(R.id.tv_sub_total);
        tv_gst = viewLayout.findViewById(R.id.tv_gst);
        tv_estimate_total = viewLayout.findViewById(R.id.tv_estimate_total);
        ed_promo_code = viewLayout.findViewById(R.id.ed_promo_code);
        tv_primary_contacts = viewLayout.findViewById(R.id.tv_primary_contacts);
        tv_s_contacts = viewLayout.findViewById(R.id.tv_s_contacts);
        tv_ss_contacts = viewLayout.findViewById(R.id.tv_ss_contacts);
        rv_services = viewLayout.findViewById(R.id.rv_services);
        rl_instructions_image = viewLayout.findViewById(R.id.rl_instructions_image);
        tv_gst_label = viewLayout.findViewById(R.id.tv_gst_label);
        til_promo_code = viewLayout.findViewById(R.id.til_promo_code);
        tv_promo_label = viewLayout.findViewById(R.id.tv_promo_label);
        tv_promo = viewLayout.findViewById(R.id.tv_promo);
        pb_confirm = viewLayout.findViewById(R.id.pb_confirm);
        pb_promo_code = viewLayout.findViewById(R.id.pb_promo_code);
        tv_total_discount_label = viewLayout.findViewById(R.id.tv_total_discount_label);
        tv_total_discount = viewLayout.findViewById(R.id.tv_total_discount);
        rl_payments = viewLayout.findViewById(R.id.rl_payments);
        rl_sub_total = viewLayout.findViewById(R.id.rl_sub_total);
        rl_price_details = viewLayout.findViewById(R.id.rl_price_details);


        tv_availability_edit = viewLayout.findViewById(R.id.tv_availability_edit);
        tv_address_edit = viewLayout.findViewById(R.id.tv_address_edit);
        tv_instructions_edit = viewLayout.findViewById(R.id.tv_instructions_edit);

        tv_contact_edit = viewLayout.findViewById(R.id.tv_contact_edit);
        tv_payments_edit = viewLayout.findViewById(R.id.tv_payments_edit);


        rl_properities = viewLayout.findViewById(R.id.rl_properities);
        rv_properities = viewLayout.findViewById(R.id.rv_properities);
        tv_properities_edit = viewLayout.findViewById(R.id.tv_properities_edit);
        pb_properities_edit = viewLayout.findViewById(R.id.pb_properities_edit);

        rl_availability = viewLayout.findViewById(R.id.rl_availability);
        rl_address = viewLayout.findViewById(R.id.rl_address);
        tv_edit_service = viewLayout.findViewById(R.id.tv_edit_service);
        rl_free_parking = viewLayout.findViewById(R.id.rl_free_parking);
        tv_no_parking = viewLayout.findViewById(R.id.tv_no_parking);
        tv_yes_parking = viewLayout.findViewById(R.id.tv_yes_parking);
        tv_note = viewLayout.findViewById(R.id.tv_note);


        // Payment, promo code and contact edit controls are hidden on this page. The total
        // discount row starts visible, and setPrice later shows or hides it from the actual
        // figures.
        rl_payments.setVisibility(View.GONE);


        til_promo_code.setVisibility(View.GONE);
        tv_promo_label.setVisibility(View.GONE);
        tv_payments_edit.setVisibility(View.GONE);
        tv_contact_edit.setVisibility(View.GONE);
        tv_total_discount_label.setVisibility(View.VISIBLE);
        tv_total_discount.setVisibility(View.VISIBLE);

        // The case-insensitive test against "estimate" picks the branch. For an estimate, a window
        // from now to three hours later is written into the shared booking and the availability
        // section is hidden. For example, at 14:37:25.480 the start becomes 14:37:00.000 and the
        // end 17:37:00.000. Any other item type shows the chosen window.
        if (Utils.newBooking.getIsBookingInvoiceEstimate().equalsIgnoreCase("estimate")) {
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.set(Calendar.SECOND, 0);
            todayCalendar.set(Calendar.MILLISECOND, 0);
            Calendar nextHourCalendar = Calendar.getInstance();
            nextHourCalendar.set(Calendar.SECOND, 0);
            nextHourCalendar.set(Calendar.MILLISECOND, 0);
            // Adding to HOUR_OF_DAY rolls the date over when needed, so a start at 23:10 gets an
            // end at 02:10 on the next day.
            nextHourCalendar.add(Calendar.HOUR_OF_DAY, 3);
            long start = todayCalendar.getTimeInMillis();
            long end = nextHourCalendar.getTimeInMillis();
            Utils.newBooking.setStartTime(start);
            Utils.newBooking.setEndTime(end);
            rl_availability.setVisibility(View.GONE);
        } else {
            rl_availability.setVisibility(View.VISIBLE);
            // Formats the start and end already stored on the shared booking by the earlier wizard
            // pages.
            setAvailability();
        }
        // Each renderer catches and logs its own exceptions, so a failure in one section does not
        // stop the others from filling in.
        setAddress();
        setInstructions();
        setPrimaryContacts();

        // Must run before setPrice: it points mDataSet at the shared service list that setPrice
        // sums. Until then mDataSet is the empty initial list.
        setServices();
        setProperities();
        // Zero means no promo discount, so the total shown is the subtotal plus any tax that has
        // to be added.
        setPrice(0);

        // Each of the four edit links below moves the activity's pager to the page whose name it
        // passes to getFragmentPosition. A link does nothing when the fragment is detached or
        // hosted by another activity.
        tv_availability_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerAvailabilityFragment"));
                }
            }
        });
        tv_address_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerLocationFragment"));
                }
            }
        });

        tv_instructions_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerInstructionsFragment"));
                }
            }
        });

        tv_edit_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("ConfirmServicesFragment"));
                }
            }
        });

        // Opens the property picker with the booking's current choices ticked. The server call
        // runs on a new thread, and every view change is posted back through
        // sLastActivity.runOnUiThread.
        tv_properities_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A new thread is started on every click, so two quick taps can start two
                    // fetches and open the dialog twice.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When offline, only the no-connection message is shown. The spinner
                            // was never shown in that case, so there is nothing to swap back.
                            if (MainApplication.isConnected) {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pb_properities_edit.setVisibility(View.VISIBLE);
                                            tv_properities_edit.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                // A blocking call, which is why it sits on the worker thread.
                                // "contractor" and the trailing 0 are passed as they are, and the
                                // customer id comes from Utils.response. On a null, failed or
                                // empty result no dialog opens, but the spinner is still swapped
                                // back below.
                                GetCustomerProperties getCustomerProperties = RequestWrapper.getCustomerProperties("contractor",
                                        MainApplication.getLoginUser().getAccess_token(), Utils.response.getCustomerId(), 0);
                                if (getCustomerProperties != null && getCustomerProperties.isSuccess()) {
                                    if (getCustomerProperties.getCustomerProperities() != null && !getCustomerProperties.getCustomerProperities().isEmpty()) {

                                        // Collects the ids of every value already chosen on the
                                        // booking, across all properties, so that the fresh server
                                        // list can be ticked to match. For example, chosen ids 4
                                        // and 9 tick exactly the server values with ids 4 and 9
                                        // and leave all the others unticked.
                                        ArrayList<Integer> selectedPropertyValueIds = new ArrayList<>();
                                        if (Utils.newBooking.getCustomerProperities() != null && !Utils.newBooking.getCustomerProperities().isEmpty()) {
                                            for (int i = 0; i < Utils.newBooking.getCustomerProperities().size(); i++) {
                                                if (Utils.newBooking.getCustomerProperities().get(i).getValues() != null && !Utils.newBooking.getCustomerProperities().get(i).getValues().isEmpty()) {
                                                    for (int j = 0; j < Utils.newBooking.getCustomerProperities().get(i).getValues().size(); j++) {
                                                        selectedPropertyValueIds.add(Utils.newBooking.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_id());
                                                    }
                                                }
                                            }
                                        }
                                        // Rebuilds each property and its values as new objects
                                        // rather than handing the server objects to the dialog.
                                        // Property name and id, value id and name, and the tick
                                        // are set on each copy.
                                        ArrayList<CustomerProperities> customerProperities = new ArrayList<>();
                                        if (getCustomerProperties.getCustomerProperities() != null && !getCustomerProperties.getCustomerProperities().isEmpty()) {
                                            for (int i = 0; i < getCustomerProperties.getCustomerProperities().size(); i++) {
                                                CustomerProperities customerProperities1 = new CustomerProperities();
                                                customerProperities1.setProperty_name(getCustomerProperties.getCustomerProperities().get(i).getProperty_name());
                                                customerProperities1.setProperty_id(getCustomerProperties.getCustomerProperities().get(i).getProperty_id());
                                                customerProperities1.setValues(new ArrayList<>());
                                                if (getCustomerProperties.getCustomerProperities().get(i).getValues() != null && !getCustomerProperties.getCustomerProperities().get(i).getValues().isEmpty()) {
                                                    for (int j = 0; j < getCustomerProperties.getCustomerProperities().get(i).getValues().size(); j++) {
                                                        CustomerProperitiesValues customerProperitiesValues = new CustomerProperitiesValues();
                                                        // A plain contains on the id list, so a value is
                                                        // ticked if its id was chosen under any property.
                                                        if (selectedPropertyValueIds.contains(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_id())) {
                                                            customerProperitiesValues.setChecked(true);
                                                        } else {
                                                            customerProperitiesValues.setChecked(false);
                                                        }
                                                        customerProperitiesValues.setCustomer_property_id(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_id());
                                                        customerProperitiesValues.setCustomer_property_name(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_name());
                                                        // A null, empty or whitespace-only extra detail is
                                                        // left unset on the copy rather than copied as it
                                                        // is.
                                                        if (getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getValue_extra_details() != null && !getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getValue_extra_details().trim().equalsIgnoreCase("")) {
                                                            customerProperitiesValues.setValue_extra_details(getCustomerProperties.getCustomerProperities().get(i).getValues().get(j).getValue_extra_details());
                                                        }
                                                        customerProperities1.getValues().add(customerProperitiesValues);
                                                    }

                                                }
                                                customerProperities.add(customerProperities1);
                                            }
                                        }

                                        // The dialog must be shown on the UI thread and through
                                        // the activity's fragment manager, hence the post through
                                        // sLastActivity.
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        boolean isContractor = false;
                                                        if (Utils.newBooking.getUser_role() != null) {
                                                            isContractor = Utils.newBooking.getUser_role().equalsIgnoreCase("1");
                                                        }
                                                        // The dialog receives the rebuilt list with its
                                                        // ticks. Only onSuccess is acted on here: it
                                                        // re-renders the properties section from
                                                        // Utils.newBooking. The other two callbacks do
                                                        // nothing on this page.
                                                        SelectCustomerPropertiesDialog.getInstance(true, 0, Utils.response.getCustomerId(), customerProperities, new OnSaveCustomerProperties() {
                                                            @Override
                                                            public void onSuccess() {
                                                                setProperities();
                                                            }

                                                            @Override
                                                            public void onEditFromBookingDetails(int editPosition, String isEditPosition, int booking_id, int customerId) {

                                                            }

                                                            @Override
                                                            public void onSuccessFromBooking(Booking newBooking) {

                                                            }
                                                        })
                                                                .show(MainApplication.sLastActivity.getSupportFragmentManager(), "SelectCustomerPropertiesDialog");
                                                    } catch (Exception ex) {
                                                        // Any failure while showing the dialog is logged and
                                                        // recorded, and the spinner is still restored by the
                                                        // post further down.
                                                        ex.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                // Posted after the dialog post from the same thread, so on the UI
                                // thread the dialog shows first and then the edit link comes back.
                                // This runs after every online attempt, whatever the fetch
                                // returned.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pb_properities_edit.setVisibility(View.GONE);
                                            tv_properities_edit.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } else {
                                // Offline path: no request is made and the edit link stays as it
                                // was.
                                MsgWrapper.MsgNoInternetConnection();
                            }

                        }
                    });
                    // The surrounding try only catches failures in creating or starting the
                    // thread. Exceptions thrown inside run() are not caught by it.
                    thread.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

        });

    }

    /**
     * Renders one row per customer property on the booking, in the booking's order, each with its
     * chosen value names joined by ", ". The section is hidden when the booking has no properties.
     */
    private void setProperities() {
        try {
            if (Utils.newBooking.getCustomerProperities() != null && !Utils.newBooking.getCustomerProperities().isEmpty()) {
                rl_properities.setVisibility(View.VISIBLE);
                ArrayList<BookingSelectedProperties> bookingSelectedPropertiesArray = new ArrayList<>();
                for (int i = 0; i < Utils.newBooking.getCustomerProperities().size(); i++) {
                    BookingSelectedProperties bookingSelectedProperties = new BookingSelectedProperties();
                    bookingSelectedProperties.setName(Utils.newBooking.getCustomerProperities().get(i).getProperty_name());
                    // A property with no chosen values still gets a row, with only its name set.
                    if (Utils.newBooking.getCustomerProperities().get(i).getValues() != null && !Utils.newBooking.getCustomerProperities().get(i).getValues().isEmpty()) {
                        StringBuilder selectedValues = new StringBuilder();
                        for (int j = 0; j < Utils.newBooking.getCustomerProperities().get(i).getValues().size(); j++) {
                            selectedValues.append(Utils.newBooking.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_name());
                            // The separator goes after every value except the last, so values X, Y
                            // and Z give "X, Y, Z".
                            if ((Utils.newBooking.getCustomerProperities().get(i).getValues().size() - 1) != j) {
                                selectedValues.append(", ");
                            }
                        }
                        bookingSelectedProperties.setValue(selectedValues.toString());
                    }
                    bookingSelectedPropertiesArray.add(bookingSelectedProperties);
                }

                if (!bookingSelectedPropertiesArray.isEmpty()) {
                    rv_properities.setLayoutManager(new LinearLayoutManager(getActivity()));
                    // The adapter is built fresh on every call with the current rows, so calling
                    // this again after the picker saves, or from refresh, replaces what was shown.
                    // The 0, true and null arguments are passed as they are.
                    CustomerBookingPropertiesAdapter customerBookingPropertiesAdapter = new CustomerBookingPropertiesAdapter(getActivity(), bookingSelectedPropertiesArray, Utils.response.getCustomerId(), 0, true, null);
                    rv_properities.setAdapter(customerBookingPropertiesAdapter);
                } else {
                    rl_properities.setVisibility(View.GONE);
                }

            } else {
                // Hides the whole section when the booking's property list is null or empty.
                rl_properities.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the start date on one line and the start and end times on the next, in the user's
     * formats. For virtual work, the booking's timezone follows in parentheses on a third line.
     */
    private void setAvailability() {
        try {
            Calendar startTime = Calendar.getInstance();
            // Start and end are epoch milliseconds from the shared booking and are read in the
            // device's default time zone, which is what Calendar.getInstance uses.
            startTime.setTimeInMillis(Utils.newBooking.getStartTime());
            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(Utils.newBooking.getEndTime());

            StringBuilder date_time = new StringBuilder();
            date_time.append(sdfDateFormat.format(startTime.getTime()));
            date_time.append("\n");
            date_time.append(sdfTimeFormat.format(startTime.getTime()));
            date_time.append(" - ");
            date_time.append(sdfTimeFormat.format(endTime.getTime()));
            if (Utils.newBooking.getWork_type() != null && Utils.newBooking.getWork_type() == NewBooking.WorkType.virtual) {
                date_time.append("\n");
                date_time.append("(");
                date_time.append(Utils.newBooking.getTimezone());
                date_time.append(")");
            }

            tv_date_time_selected.setText(date_time);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The section is hidden for virtual work. Otherwise each booking address is built from its
     * parts in the order unit lot, street number, street, suburb, postcode and state, and parts
     * that are null or only spaces are skipped.
     */
    private void setAddress() {
        try {
            if (Utils.newBooking.getWork_type() != null && Utils.newBooking.getWork_type() == NewBooking.WorkType.virtual) {
                rl_address.setVisibility(View.GONE);
            } else {
                rl_address.setVisibility(View.VISIBLE);
                List<BookingAddress> bookingAddresses = Utils.newBooking.getBookingAddresses();
                if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
                    StringBuilder addressBuilder = new StringBuilder();
                    for (int i = 0; i < bookingAddresses.size(); i++) {
                        StringBuilder address = new StringBuilder();
                        // The unit lot number is followed by ", " and every other part by a space,
                        // so unit A, number B, street C and suburb D give "A, B C D " with a
                        // trailing space.
                        if (bookingAddresses.get(i).getUnit_lot_number() != null && !bookingAddresses.get(i).getUnit_lot_number().trim().equalsIgnoreCase("")) {
                            address.append(bookingAddresses.get(i).getUnit_lot_number()).append(", ");

                        }
                        if (bookingAddresses.get(i).getStreet_number() != null && !bookingAddresses.get(i).getStreet_number().trim().equalsIgnoreCase("")) {
                            address.append(bookingAddresses.get(i).getStreet_number()).append(" ");

                        }
                        if (bookingAddresses.get(i).getStreet_address() != null && !bookingAddresses.get(i).getStreet_address().trim().equalsIgnoreCase("")) {
                            address.append(bookingAddresses.get(i).getStreet_address()).append(" ");

                        }
                        if (bookingAddresses.get(i).getSuburb() != null && !bookingAddresses.get(i).getSuburb().trim().equalsIgnoreCase("")) {
                            address.append(bookingAddresses.get(i).getSuburb()).append(" ");

                        }
                        if (bookingAddresses.get(i).getPostcode() != null && !bookingAddresses.get(i).getPostcode().trim().equalsIgnoreCase("")) {
                            address.append(bookingAddresses.get(i).getPostcode()).append(" ");

                        }
                        if (bookingAddresses.get(i).getState() != null && !bookingAddresses.get(i).getState().trim().equalsIgnoreCase("")) {
                            address.append(bookingAddresses.get(i).getState()).append(" ");
                        }
                        addressBuilder.append(address.toString());
                        // size minus i equals 1 only for the last address, so "\n\n" goes between
                        // addresses and never after the last one.
                        if ((bookingAddresses.size() - i) != 1) {
                            addressBuilder.append("\n\n");
                        }
                    }
                    // With no addresses, the text view keeps whatever it already showed.
                    tv_address_selected.setText(addressBuilder.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Makes the given button the only highlighted one of the yes/no parking pair. Both buttons are
     * first reset to gray text, unselected and a gray border; then the given one is selected,
     * turned white and given the blue background. Passing either button leaves exactly one of the
     * two highlighted.
     */
    private void setEnableButton(TextView textView) {
        try {
            tv_yes_parking.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
            tv_no_parking.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
            tv_yes_parking.setSelected(false);
            tv_no_parking.setSelected(false);
            tv_yes_parking.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
            tv_no_parking.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));

            textView.setSelected(true);
            textView.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
            textView.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens a dialog for the booking's free-text note. It reuses the dialog_change_bio layout with
     * a new title and hint, and is pre-filled with the existing note.
     */
    private void leaveNoteDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // Inflated with a null parent because the layout is placed into the dialog through
            // setView.
            final View layoutView = View.inflate(getActivity(), R.layout.dialog_change_bio, null);
            EditText ed_bio = layoutView.findViewById(R.id.ed_bio);
            TextView tv_save = layoutView.findViewById(R.id.tv_save);
            TextView tv_cancel = layoutView.findViewById(R.id.tv_cancel);
            TextView tv_title = layoutView.findViewById(R.id.tv_title);
            tv_title.setText(getString(R.string.leave_a_note));
            ed_bio.setHint(getString(R.string.anything_you_like_us_to_know));
            final AlertDialog dialog = dialogBuilder.create();
            dialog.setView(layoutView);
            ed_bio.requestFocus();
            // The keyboard is requested while the dialog is still being built; ed_bio already has
            // focus when the dialog appears.
            Utils.showMyKeyboard();

            // The stored note goes through Utils.fromHtml before being put into the editor, the
            // same way it is shown on the page.
            if (Utils.newBooking.getInstructions_note() != null && !Utils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                ed_bio.setText(Utils.fromHtml(Utils.newBooking.getInstructions_note()));
            }
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Utils.hideMyKeyboard(view);
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Saving stores the text as typed in Utils.newBooking, where prepareBookingObject
            // later sends it as description. The on-page note text is updated only when the saved
            // note is not empty.
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Utils.hideMyKeyboard(view);
                        String noted = ed_bio.getText().toString();
                        Utils.newBooking.setInstructions_note(noted);
                        if (Utils.newBooking.getInstructions_note() != null && !Utils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                            tv_note.setText(Utils.fromHtml(Utils.newBooking.getInstructions_note()));
                        }
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Renders the instructions section: the edit link and free parking chooser according to the
     * login user's flags, the saved note, and a horizontal strip of every service's locally held
     * photos.
     */
    private void setInstructions() {
        try {

            if (isUpload_image_forms) {
                tv_instructions_edit.setVisibility(View.VISIBLE);
            } else {
                tv_instructions_edit.setVisibility(View.GONE);
            }

            if (isShow_free_parking) {
                rl_free_parking.setVisibility(View.VISIBLE);
                // The first highlight follows the booking's free parking value. The two click
                // handlers below then keep the highlight and that value in step.
                if (Utils.newBooking.is_free_parking()) {
                    tv_yes_parking.setSelected(true);
                    setEnableButton(tv_yes_parking);
                } else {
                    tv_no_parking.setSelected(true);
                    setEnableButton(tv_no_parking);
                }

                tv_yes_parking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setEnableButton(tv_yes_parking);
                        Utils.newBooking.setIs_free_parking(true);
                    }
                });

                tv_no_parking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setEnableButton(tv_no_parking);
                        Utils.newBooking.setIs_free_parking(false);
                    }
                });

            } else {
                rl_free_parking.setVisibility(View.GONE);
            }


            // Tapping the note text is the only way to open the note dialog on this page.
            tv_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    leaveNoteDialog();
                }
            });

            if (Utils.newBooking.getInstructions_note() != null && !Utils.newBooking.getInstructions_note().equalsIgnoreCase("")) {
                tv_note.setText(Utils.fromHtml(Utils.newBooking.getInstructions_note()));
            }

            LinearLayoutManager linearLayoutManagerImages = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            rl_instructions_image.setLayoutManager(linearLayoutManagerImages);

            // Gathers getTempImagesPath from every service in list order, so the photos appear
            // grouped by service. The strip is hidden when there are none.
            ArrayList<String> tempImagesPathArray = new ArrayList<>();
            for (NewBookingServices newBookingServices : Utils.newBookingServicesList) {
                tempImagesPathArray.addAll(newBookingServices.getTempImagesPath());
            }
            if (!tempImagesPathArray.isEmpty()) {
                rl_instructions_image.setVisibility(View.VISIBLE);
                InstructionsImagesAdapter instructionsImagesAdapter = new InstructionsImagesAdapter(tempImagesPathArray, getActivity());
                rl_instructions_image.setAdapter(instructionsImagesAdapter);
            } else {
                rl_instructions_image.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Builds the primary contact block: first and last name, the business name for a "Commercial"
     * contact type, then each non-empty mobile, phone and email on its own line, in that fixed
     * order. Mobiles and phones go through Utils.fixViewMobilePhoneNumberString; emails are shown
     * as stored.
     */
    private void setPrimaryContacts() {
        try {
            StringBuilder contact = new StringBuilder();
            contact.append(Utils.newBooking.getFirstName()).append(" ").append(Utils.newBooking.getLastName());
            // The contact type is compared case-insensitively, and an empty business name adds no
            // line.
            if (Utils.newBooking.getContactType() != null && Utils.newBooking.getContactType().equalsIgnoreCase("Commercial")) {
                if (Utils.newBooking.getBusinessName() != null && !Utils.newBooking.getBusinessName().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getBusinessName());
                }
            }
            if (Utils.newBooking.getMobile1() != null && !Utils.newBooking.getMobile1().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getMobile1()));
            }
            if (Utils.newBooking.getMobile2() != null && !Utils.newBooking.getMobile2().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getMobile2()));
            }
            if (Utils.newBooking.getMobile3() != null && !Utils.newBooking.getMobile3().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getMobile3()));
            }
            if (Utils.newBooking.getPhone1() != null && !Utils.newBooking.getPhone1().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getPhone1()));
            }
            if (Utils.newBooking.getPhone2() != null && !Utils.newBooking.getPhone2().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getPhone2()));
            }
            if (Utils.newBooking.getPhone3() != null && !Utils.newBooking.getPhone3().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getPhone3()));
            }
            if (Utils.newBooking.getEmail1() != null && !Utils.newBooking.getEmail1().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.newBooking.getEmail1());
            }
            if (Utils.newBooking.getEmail2() != null && !Utils.newBooking.getEmail2().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.newBooking.getEmail2());
            }
            if (Utils.newBooking.getEmail3() != null && !Utils.newBooking.getEmail3().equalsIgnoreCase("")) {
                contact.append("\n").append(Utils.newBooking.getEmail3());
            }
            tv_primary_contacts.setText(contact.toString());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the second contact block with the same layout as the primary one, without a business
     * name. The view is shown only when a first name exists and the text is not blank, and it is
     * hidden if building the text throws.
     */
    private void setSContacts() {
        try {
            if (Utils.newBooking.getsFirstName() != null) {
                StringBuilder contact = new StringBuilder();
                contact.append(Utils.newBooking.getsFirstName()).append(" ").append(Utils.newBooking.getsLastName());
                if (Utils.newBooking.getsMobile1() != null && !Utils.newBooking.getsMobile1().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsMobile1()));
                }
                if (Utils.newBooking.getsMobile2() != null && !Utils.newBooking.getsMobile2().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsMobile2()));
                }
                if (Utils.newBooking.getsMobile3() != null && !Utils.newBooking.getsMobile3().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsMobile3()));
                }
                if (Utils.newBooking.getsPhone1() != null && !Utils.newBooking.getsPhone1().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsPhone1()));
                }
                if (Utils.newBooking.getsPhone2() != null && !Utils.newBooking.getsPhone2().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsPhone2()));
                }
                if (Utils.newBooking.getsPhone3() != null && !Utils.newBooking.getsPhone3().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getsPhone3()));
                }
                if (Utils.newBooking.getsEmail1() != null && !Utils.newBooking.getsEmail1().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getsEmail1());
                }
                if (Utils.newBooking.getsEmail2() != null && !Utils.newBooking.getsEmail2().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getsEmail2());
                }
                if (Utils.newBooking.getsEmail3() != null && !Utils.newBooking.getsEmail3().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getsEmail3());
                }
                tv_s_contacts.setVisibility(View.VISIBLE);
                tv_s_contacts.setText(contact.toString());

                // The names are joined with a space, so empty first and last names with no other
                // entries give " ", which trims to empty and hides the view.
                if (contact.toString().trim().equalsIgnoreCase("")) {
                    tv_s_contacts.setVisibility(View.GONE);
                }
            } else {
                tv_s_contacts.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            tv_s_contacts.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the third contact block the same way as setSContacts, from the ss-prefixed fields of
     * the shared booking.
     */
    private void setSsContacts() {
        try {
            if (Utils.newBooking.getSsFirstName() != null) {
                StringBuilder contact = new StringBuilder();
                contact.append(Utils.newBooking.getSsFirstName()).append(" ").append(Utils.newBooking.getSsLastName());
                if (Utils.newBooking.getSsMobile1() != null && !Utils.newBooking.getSsMobile1().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsMobile1()));
                }
                if (Utils.newBooking.getSsMobile2() != null && !Utils.newBooking.getSsMobile2().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsMobile2()));
                }
                if (Utils.newBooking.getSsMobile3() != null && !Utils.newBooking.getSsMobile3().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getSsMobile3());
                }
                if (Utils.newBooking.getSsPhone1() != null && !Utils.newBooking.getSsPhone1().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsPhone1()));
                }
                if (Utils.newBooking.getSsPhone2() != null && !Utils.newBooking.getSsPhone2().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsPhone2()));
                }
                if (Utils.newBooking.getSsPhone3() != null && !Utils.newBooking.getSsPhone3().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.fixViewMobilePhoneNumberString(Utils.newBooking.getSsPhone3()));
                }
                if (Utils.newBooking.getSsEmail1() != null && !Utils.newBooking.getSsEmail1().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getSsEmail1());
                }
                if (Utils.newBooking.getSsEmail2() != null && !Utils.newBooking.getSsEmail2().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getSsEmail2());
                }
                if (Utils.newBooking.getSsEmail3() != null && !Utils.newBooking.getSsEmail3().equalsIgnoreCase("")) {
                    contact.append("\n").append(Utils.newBooking.getSsEmail3());
                }
                tv_ss_contacts.setVisibility(View.VISIBLE);
                tv_ss_contacts.setText(contact.toString());

                if (contact.toString().trim().equalsIgnoreCase("")) {
                    tv_ss_contacts.setVisibility(View.GONE);
                }
            } else {
                tv_ss_contacts.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            tv_ss_contacts.setVisibility(View.GONE);
        }
    }

    /**
     * Points mDataSet at the shared service list and shows that list. The adapter also receives
     * this fragment.
     */
    private void setServices() {

        try {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rv_services.setLayoutManager(linearLayoutManager);
            // After this assignment, mDataSet and Utils.newBookingServicesList are the same list
            // object, so setPrice totals whatever the service pages last stored there.
            mDataSet = Utils.newBookingServicesList;
            BookingOverviewServiceAdapter bookingOverviewServiceAdapter = new BookingOverviewServiceAdapter(mDataSet, this);
            rv_services.setAdapter(bookingOverviewServiceAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills the price block only when the login user has show_billing_info_for_fieldworker set and
     * at least one service is not free; otherwise the block is hidden. It sums subtotals and
     * discounts over mDataSet, groups tax by distinct non-zero rate, adds tax unless prices
     * already include it, subtracts discount_value, and copies the total into the activity's
     * tv_total.
     */
    public void setPrice(double discount_value) {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                boolean isFree = checkIsFreeService();
                if (!isFree) {
                    ArrayList<Double> taxRateList = new ArrayList<>();
                    ArrayList<ServicesTaxRate> newBookingPriceTaxList = new ArrayList<>();
                    rl_sub_total.setVisibility(View.VISIBLE);
                    rl_price_details.setVisibility(View.VISIBLE);
                    double sub_total = 0;
                    double total_discount = 0;
                    // For example, services with subtotals 100, 50 and 20 at tax rates 10, 10 and
                    // 0 give sub_total 170 and the rate list [10.0].
                    for (int i = 0; i < mDataSet.size(); i++) {
                        sub_total = sub_total + mDataSet.get(i).getSubTotal();
                        total_discount = total_discount + mDataSet.get(i).getTempTotalDiscount();
                        // Any non-zero rate, including one below 1 percent (for example 0.5),
                        // gets a row of its own in the tax breakdown. A zero rate gets none.
                        if (mDataSet.get(i).getTaxRate().getTaxRateValue() != 0) {
                            if (!taxRateList.contains(mDataSet.get(i).getTaxRate().getTaxRateValue())) {
                                taxRateList.add(mDataSet.get(i).getTaxRate().getTaxRateValue());
                            }
                        }
                    }

                    // Each distinct rate's tax is the sum of getService_tax over the services at
                    // that rate. Continuing the example, 10 + 5 gives one row of 15 at 10%. Rows
                    // follow the order in which the rates first appear.
                    for (int i = 0; i < taxRateList.size(); i++) {
                        double service_tax = 0;
                        for (int j = 0; j < mDataSet.size(); j++) {
                            // Rates match by exact double equality, the same test that contains
                            // used above.
                            if (taxRateList.get(i).doubleValue() == mDataSet.get(j).getTaxRate().getTaxRateValue()) {
                                service_tax = service_tax + mDataSet.get(j).getTaxRate().getService_tax();
                            }
                        }
                        ServicesTaxRate servicesTaxRate = new ServicesTaxRate();
                        servicesTaxRate.setTaxRateValue(taxRateList.get(i));
                        servicesTaxRate.setService_tax(service_tax);
                        newBookingPriceTaxList.add(servicesTaxRate);
                    }
                    StringBuilder labelTax = new StringBuilder();
                    StringBuilder valueTax = new StringBuilder();
                    double total_tax = 0.0;
                    String tax_str = getString(R.string.total_tax_with);
                    // With include_tax, the label reads as tax already included, and below no tax
                    // is added to the total.
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax()) {
                        tax_str = getString(R.string.include_tax);
                    }
                    for (int i = 0; i < newBookingPriceTaxList.size(); i++) {
                        labelTax.append(tax_str);
                        labelTax.append("(").append(Utils.precision.format(newBookingPriceTaxList.get(i).getTaxRateValue())).append("%)");
                        valueTax.append(Utils.fromHtml(currency_symbol)).append(Utils.precision.format(newBookingPriceTaxList.get(i).getService_tax()));
                        // The labels and values are separated by "\n" between rows, never after
                        // the last, so the two text views line up row for row.
                        if (i < newBookingPriceTaxList.size() - 1) {
                            labelTax.append("\n");
                            valueTax.append("\n");
                        }
                        total_tax = total_tax + newBookingPriceTaxList.get(i).getService_tax();
                    }

                    tv_gst_label.setText(labelTax);
                    tv_gst.setText(valueTax);


                    // Shows the sum of the service subtotals, without tax or discount.
                    String subTotalStr = "";
                    subTotalStr = Utils.fromHtml(currency_symbol)
                            + Utils.precision.format(sub_total);

                    tv_sub_total.setText(subTotalStr);

                    // Continuing the example: without include_tax the total is 170 + 15 = 185;
                    // with it the total stays at 170. A null login user counts as tax not
                    // included.
                    double subTotalWithGst = sub_total;
                    if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isInclude_tax()) {
                        subTotalWithGst = subTotalWithGst + total_tax;
                    }
                    // Recorded before the discount below, so in the example it keeps 185 even when
                    // discount_value is applied.
                    subTotalBeforeGSTAdded = subTotalWithGst;
                    // Any non-zero discount_value is subtracted: 185 with a discount of 20 gives
                    // 165. The promo row stays hidden in both branches.
                    if (discount_value != 0.0) {
                        tv_promo_label.setVisibility(View.GONE);
                        tv_promo.setVisibility(View.GONE);
                        subTotalWithGst = (subTotalWithGst) - discount_value;
                    } else {
                        tv_promo_label.setVisibility(View.GONE);
                        tv_promo.setVisibility(View.GONE);
                    }
                    // total_discount is shown only as its own figure; it is not subtracted from
                    // the total here.
                    if (total_discount != 0.0) {
                        tv_total_discount_label.setVisibility(View.VISIBLE);
                        tv_total_discount.setVisibility(View.VISIBLE);
                        tv_total_discount.setText(Utils.fromHtml(currency_symbol) + Utils.precision.format(total_discount));
                    } else {
                        tv_total_discount_label.setVisibility(View.GONE);
                        tv_total_discount.setVisibility(View.GONE);
                    }
                    String promoStr = "";
                    promoStr = Utils.fromHtml(currency_symbol)
                            + Utils.precision.format(discount_value);
                    tv_promo.setText(promoStr);
                    String totalStr = "";
                    totalStr = Utils.fromHtml(currency_symbol)
                            + Utils.precision.format(subTotalWithGst);

                    tv_estimate_total.setText(totalStr);

                    // The host is cast to MakeBookingActivity so that the same total shows in its
                    // tv_total. Any other host makes the cast throw, and the catch below records
                    // it.
                    if (getActivity() != null) {
                        ((MakeBookingActivity) getActivity()).tv_total.setText(totalStr);
                    }
                } else {
                    rl_sub_total.setVisibility(View.GONE);
                    rl_price_details.setVisibility(View.GONE);
                }

            } else {
                // With billing info hidden, the activity's total is blanked as well as the price
                // block.
                rl_sub_total.setVisibility(View.GONE);
                rl_price_details.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((MakeBookingActivity) getActivity()).tv_total.setText("");
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns true when every item in mDataSet is free, which includes an empty list, so with no
     * services setPrice hides the price block.
     */
    private boolean checkIsFreeService() {
        boolean isFree = true;
        for (int i = 0; i < mDataSet.size(); i++) {
            if (!mDataSet.get(i).getIs_free()) {
                isFree = false;
                break;
            }
        }
        return isFree;
    }

    /**
     * Re-renders every section from the shared booking state. Unlike onViewCreated, it always
     * calls setAvailability and never rewrites estimate times; setServices still comes before
     * setPrice.
     */
    public void refresh() {
        setAvailability();
        setAddress();
        setInstructions();
        setPrimaryContacts();

        setServices();
        setPrice(0);
        setProperities();
    }


    /**
     * The two caller-owned views are passed on to the progress helpers and to sendObjectToServer.
     * The JSON is built on the calling thread; only the upload and the final send happen
     * elsewhere, and the re-entry after an upload is posted back to the UI thread.
     */
    public void prepareBookingObject(final ProgressBar pb_confirm, final TextView tv_confirm_booking_process) {
        MsgWrapper.showRingProgress(pb_confirm, tv_confirm_booking_process);
        // isConfirm marks a submission in progress. It is cleared on a JSON error or a failed photo
        // upload here, and otherwise only once the background send finishes.
        isConfirm = true;
        // The instruction photos go to the file store first, as the booking's other photos do; the
        // booking is then prepared again and names them by their server paths.
        ArrayList<String> rawImages = new ArrayList<>();
        // For example, service A with 2 local and 0 server photos, B with 1 and 1, and C with 3
        // and 0 give rawImages [A1, A2, C1, C2, C3], and B is skipped.
        for (NewBookingServices service : Utils.newBookingServicesList) {
            // When the counts differ, every local photo of that service is queued, not only the
            // missing ones, and its server list is later replaced as a whole.
            if (service.getServerImagesPath().size() != service.getTempImagesPath().size()) {
                for (String path : service.getTempImagesPath()) {
                    rawImages.add(CustomerUtils.compressImage(path, MainApplication.getContext()));
                }
            }
        }
        if (!rawImages.isEmpty()) {
            // The code relies on file_paths coming back in the same order as rawImages, since the
            // loop below hands them out by position.
            RequestWrapper.uploadInputStream(MainApplication.getContext(), rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                @Override
                public void onSuccess(ArrayList<String> file_paths) {
                    // Walks the services in the same order and with the same test as the queueing
                    // loop, so each qualifying service takes the next block of paths.
                    for (NewBookingServices service : Utils.newBookingServicesList) {
                        if (service.getServerImagesPath().size() != service.getTempImagesPath().size()) {
                            // subList is a live view of file_paths, so clearing it removes those
                            // entries from file_paths, and the next qualifying service starts at
                            // index 0 again. In the example, A takes paths 0 and 1, the list drops
                            // to three, B is skipped and C takes the remaining three.
                            List<String> uploaded = file_paths.subList(0, service.getTempImagesPath().size());
                            // Copied into a new list before the clear; clearing the view would
                            // otherwise empty the service's list too.
                            service.setServerImagesPath(new ArrayList<>(uploaded));
                            uploaded.clear();
                        }
                    }
                    // Re-entry happens on the UI thread. On this second pass every service has as
                    // many server paths as local ones, so no upload is queued and the JSON is
                    // built.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepareBookingObject(pb_confirm, tv_confirm_booking_process);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess() {
                }

                // On failure, progress is removed, the server error message is shown and the
                // submission flag is cleared.
                @Override
                public void onFailed() {
                    MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking_process);
                    MsgWrapper.MsgServerErrors();
                    isConfirm = false;
                }
            });
            // Returns here so that the booking is not sent before its photos have server paths;
            // the success callback above resumes the work.
            return;
        }

        JSONObject jsonObjNewBooking = new JSONObject();
        try {


            // The profile ids are sent as the string "0", and company_id comes from Constants.
            jsonObjNewBooking.put("profile_id", "0");
            jsonObjNewBooking.put("business_profile_id", "0");

            // customer_id is added only when a customer response exists with a positive id.
            if (Utils.response != null && Utils.response.getCustomerId() > 0) {
                jsonObjNewBooking.put("customer_id", Utils.fixRequestObjects("" + Utils.response.getCustomerId()));
            }

            // Every chosen value id, across all properties, goes into one flat array of strings.
            // An empty array is still sent when nothing is chosen.
            JSONArray customer_properties_ids = new JSONArray();
            if (Utils.newBooking.getCustomerProperities() != null && !Utils.newBooking.getCustomerProperities().isEmpty()) {
                for (int i = 0; i < Utils.newBooking.getCustomerProperities().size(); i++) {
                    if (Utils.newBooking.getCustomerProperities().get(i).getValues() != null && !Utils.newBooking.getCustomerProperities().get(i).getValues().isEmpty()) {
                        for (int j = 0; j < Utils.newBooking.getCustomerProperities().get(i).getValues().size(); j++) {
                            customer_properties_ids.put(String.valueOf(Utils.newBooking.getCustomerProperities().get(i).getValues().get(j).getCustomer_property_id()));
                        }
                    }
                }
            }
            jsonObjNewBooking.put("customer_property_ids", customer_properties_ids);

            // The typed promo code is sent only when it is non-empty and isValidPromo is true.
            if (ed_promo_code.getText() != null && !ed_promo_code.getText().toString().equalsIgnoreCase("") && isValidPromo) {
                jsonObjNewBooking.put("promo_code", Utils.fixRequestObjects("" + ed_promo_code.getText().toString()));
            }
            jsonObjNewBooking.put("company_id", Constants.COMPANY_ID);
            jsonObjNewBooking.put("address_id", Utils.newBooking.getAddressID());
            jsonObjNewBooking.put("item_type", Utils.newBooking.getIsBookingInvoiceEstimate());
            jsonObjNewBooking.put("description", Utils.fixRequestObjects("" + Utils.newBooking.getInstructions_note()));
            // The free parking flag is sent as the string "1" or "0", the same encoding used for
            // consider_min_price below.
            if (Utils.newBooking.is_free_parking()) {
                jsonObjNewBooking.put("free_parking", "1");
            } else {
                jsonObjNewBooking.put("free_parking", "0");
            }

            // Milliseconds become whole seconds by long division, so 90500 ms is sent as 90.
            jsonObjNewBooking.put("booking_start", Utils.fixRequestObjects("" + Utils.newBooking.getStartTime() / 1000));
            jsonObjNewBooking.put("booking_end", Utils.fixRequestObjects("" + Utils.newBooking.getEndTime() / 1000));
            jsonObjNewBooking.put("business_type", Utils.newBooking.getWork_type());
            jsonObjNewBooking.put("timezone", Utils.newBooking.getTimezone());


            // Customer Property Address
            jsonObjNewBooking.put("postcode", Utils.fixRequestObjects("" + Utils.newBooking.getBookingPostCode()));
            jsonObjNewBooking.put("customer_unit_lot_number", Utils.fixRequestObjects("" + Utils.newBooking.getUnitNumber()));
            jsonObjNewBooking.put("customer_street_number", Utils.fixRequestObjects("" + Utils.newBooking.getStreetNumber()));
            jsonObjNewBooking.put("customer_street_address", Utils.fixRequestObjects("" + Utils.newBooking.getStreetName()));
            jsonObjNewBooking.put("customer_suburb", Utils.fixRequestObjects("" + Utils.newBooking.getSubUrb()));
            jsonObjNewBooking.put("customer_postcode", Utils.fixRequestObjects("" + Utils.newBooking.getPostCode()));


            // The booking_* fields come from the booking-prefixed getters, while the customer_*
            // fields above come from the plain getters.
            jsonObjNewBooking.put("booking_unit_lot_number", Utils.fixRequestObjects("" + Utils.newBooking.getBookingUnitNumber()));
            jsonObjNewBooking.put("booking_street_number", Utils.fixRequestObjects("" + Utils.newBooking.getBookingStreetNumber()));
            jsonObjNewBooking.put("booking_street_address", Utils.fixRequestObjects("" + Utils.newBooking.getBookingStreetName()));
            jsonObjNewBooking.put("booking_suburb", Utils.fixRequestObjects("" + Utils.newBooking.getBookingSubUrb()));
            jsonObjNewBooking.put("booking_postcode", Utils.fixRequestObjects("" + Utils.newBooking.getBookingPostCode()));

            jsonObjNewBooking.put("property_type_id", Utils.fixRequestObjects(Utils.newBooking.getBookingPropertyTypeId()));
            jsonObjNewBooking.put("state", "" + Utils.fixRequestObjects(Utils.newBooking.getBookingState()));
            jsonObjNewBooking.put("lat", "" + Utils.newBooking.getBookingLatitude());
            jsonObjNewBooking.put("lon", "" + Utils.newBooking.getBookingLongitude());
            jsonObjNewBooking.put("suburb", "" + Utils.fixRequestObjects(Utils.newBooking.getBookingSubUrb()));
            // put replaces an existing key, so this postcode, taken from the same booking
            // postcode, is the one sent. Suburb, state, lat and lon are sent as strings here.
            jsonObjNewBooking.put("postcode", "" + Utils.fixRequestObjects(Utils.newBooking.getBookingPostCode()));


            // Each address becomes one object in a separate array, which sendObjectToServer sends
            // in its own form field.
            JSONArray jsonArrayBookingAddresses = new JSONArray();
            List<BookingAddress> bookingAddresses = Utils.newBooking.getBookingAddresses();
            if (bookingAddresses != null && !bookingAddresses.isEmpty()) {
                for (int i = 0; i < bookingAddresses.size(); i++) {
                    JSONObject jsonObjectBookingAddress = new JSONObject();
                    jsonObjectBookingAddress.put("marker_label", bookingAddresses.get(i).getMarker_label());
                    jsonObjectBookingAddress.put("street_address", "" + bookingAddresses.get(i).getStreet_address());
                    jsonObjectBookingAddress.put("street_number", bookingAddresses.get(i).getStreet_number());
                    jsonObjectBookingAddress.put("suburb", bookingAddresses.get(i).getSuburb());
                    jsonObjectBookingAddress.put("unit_lot_number", bookingAddresses.get(i).getUnit_lot_number());
                    jsonObjectBookingAddress.put("postcode", bookingAddresses.get(i).getPostcode());
                    jsonObjectBookingAddress.put("po_box", bookingAddresses.get(i).getPo_box());
                    jsonObjectBookingAddress.put("lat", bookingAddresses.get(i).getLat());
                    jsonObjectBookingAddress.put("lon", bookingAddresses.get(i).getLon());
                    jsonObjectBookingAddress.put("state", bookingAddresses.get(i).getState());

                    // property_type_id is written only when it is non-zero; otherwise the key is
                    // left out of that address object.
                    if (bookingAddresses.get(i).getProperty_type_id() != 0) {
                        jsonObjectBookingAddress.put("property_type_id", "" + bookingAddresses.get(i).getProperty_type_id());
                    }
                    jsonArrayBookingAddresses.put(jsonObjectBookingAddress);
                }
            }
            JSONArray jsonArrayServices = new JSONArray();
            JSONArray jsonArrayImagesServices = new JSONArray();

            // isFree stays true until a non-free service is found, so it remains true for an empty
            // list; that case is never sent, as checked further down.
            boolean isFree = true;

            List<NewBookingServices> newBookingServices = Utils.newBooking.getNewBookingServices();
            // Tracks, per service id, the last clone index sent.
            HashMap<Integer, Integer> service_clone_map = new HashMap<>();
            if (newBookingServices != null && newBookingServices.size() > 0) {
                for (int i = 0; i < newBookingServices.size(); i++) {
                    if (!newBookingServices.get(i).getIs_free()) {
                        isFree = false;

                    }
                    JSONObject jsonObjectServices = new JSONObject();
                    // Each service sends its id, free flag, quantity (getTempSize), selected rate
                    // id, unit price, minimum price, estimated hours, and its tax rate id and
                    // value.
                    jsonObjectServices.put("service_id", Utils.fixRequestObjects("" + newBookingServices.get(i).getServiceID()));
                    jsonObjectServices.put("is_free", Utils.fixRequestObjects("" + newBookingServices.get(i).getIs_free()));

                    jsonObjectServices.put("quantity", Utils.fixRequestObjects("" + newBookingServices.get(i).getTempSize()));
                    jsonObjectServices.put("service_rate", Utils.fixRequestObjects("" + newBookingServices.get(i).getSelectedServiceRateID()));
                    jsonObjectServices.put("unit_price", Utils.fixRequestObjects("" + newBookingServices.get(i).getTempPrice()));
                    jsonObjectServices.put("min_price", Utils.fixRequestObjects("" + newBookingServices.get(i).getMinPrice()));

                    jsonObjectServices.put("consider_min_price", newBookingServices.get(i).isConsiderMinPrice() ? "1" : "0");

                    jsonObjectServices.put("service_time", Utils.fixRequestObjects("" + newBookingServices.get(i).getEstimate_hours()));
                    jsonObjectServices.put("tax_rate_id", Utils.fixRequestObjects("" + newBookingServices.get(i).getTaxRate().getTaxRateId()));
                    jsonObjectServices.put("tax_value", Utils.fixRequestObjects("" + newBookingServices.get(i).getTaxRate().getTaxRateValue()));


                    // Repeated services get an increasing clone index
                    Integer numberID = service_clone_map.get(newBookingServices.get(i).getServiceID());
                    // For example, service ids 7, 7, 9 and 7 get clone indexes 0, 1, 0 and 2.
                    if (numberID == null) {
                        service_clone_map.put(newBookingServices.get(i).getServiceID(), 0);
                        jsonObjectServices.put("clone", 0);
                    } else {
                        service_clone_map.put(newBookingServices.get(i).getServiceID(), numberID + 1);
                        jsonObjectServices.put("clone", (numberID + 1));
                    }

                    // Every server path of the service becomes an image entry tagged with its
                    // service id; local paths are not sent.
                    for (String images : newBookingServices.get(i).getServerImagesPath()) {
                        JSONObject jsonObjectServiceImages = new JSONObject();
                        jsonObjectServiceImages.put("image_id", images);
                        jsonObjectServiceImages.put("service_id", Utils.fixRequestObjects("" + newBookingServices.get(i).getServiceID()));
                        jsonArrayImagesServices.put(jsonObjectServiceImages);
                    }

                    List<ContractorAttribute> contractorAttribute = newBookingServices.get(i).getServiceAttributeList();

                    JSONArray jsonArrayAttributes = new JSONArray();
                    if (contractorAttribute != null && contractorAttribute.size() > 0) {
                        for (ContractorAttribute value : contractorAttribute) {
                            JSONObject jsonObjectAttributes = new JSONObject();

                            // How an attribute's value is sent depends on its type. Each attribute
                            // becomes one object in the service's attributes array, and that array
                            // is sent even when it is empty.
                            switch (value.getContractor_attribute_type()) {
                                // Multi-value types send parallel arrays of value ids and costs,
                                // in the collection's iteration order. With no values, both arrays
                                // are sent empty.
                                case multiselect:
                                case set:
                                    Collection<ContractorAttributeListValue> contractorAttributeListValuesList = value.getContractorAttributeListValue();
                                    jsonObjectAttributes.put("attribute_id", Utils.fixRequestObjects("" + value.getAttribute_id()));
                                    JSONArray multiSelectValues = new JSONArray();
                                    JSONArray costMultiSelect = new JSONArray();
                                    if (contractorAttributeListValuesList != null && !contractorAttributeListValuesList.isEmpty()) {

                                        for (ContractorAttributeListValue contractorAttributeListValues : contractorAttributeListValuesList) {
                                            multiSelectValues.put(contractorAttributeListValues.getAttribute_value_id());
                                            costMultiSelect.put(contractorAttributeListValues.getCost());
                                        }
                                    }
                                    jsonObjectAttributes.put("value_id", multiSelectValues);
                                    jsonObjectAttributes.put("cost", costMultiSelect);
                                    break;
                                case Enum:
                                case dropdown:
                                    jsonObjectAttributes.put("attribute_id", Utils.fixRequestObjects("" + value.getAttribute_id()));
                                    Collection<ContractorAttributeListValue> contractorAttributeListValuesList2 = value.getContractorAttributeListValue();
                                    if (contractorAttributeListValuesList2 != null && !contractorAttributeListValuesList2.isEmpty()) {
                                        // Each put replaces the previous one, so when the
                                        // collection holds several values only the last one
                                        // iterated is sent.
                                        for (ContractorAttributeListValue contractorAttributeListValues : contractorAttributeListValuesList2) {
                                            jsonObjectAttributes.put("value_id", Utils.fixRequestObjects("" + contractorAttributeListValues.getAttribute_value_id()));
                                            jsonObjectAttributes.put("cost", contractorAttributeListValues.getCost());
                                        }
                                    } else {
                                        // With no value, both fields are sent as empty strings.
                                        jsonObjectAttributes.put("value_id", "");
                                        jsonObjectAttributes.put("cost", "");
                                    }
                                    break;
                                // Any other type sends the attribute's default value and its own
                                // cost.
                                default:
                                    jsonObjectAttributes.put("attribute_id", Utils.fixRequestObjects("" + value.getAttribute_id()));
                                    jsonObjectAttributes.put("value_id", Utils.fixRequestObjects("" + value.getContractor_attribute_default_value()));
                                    jsonObjectAttributes.put("cost", Utils.fixRequestObjects("" + value.getCost()));
                                    break;
                            }
                            jsonArrayAttributes.put(jsonObjectAttributes);
                        }
                    }
                    jsonObjectServices.put("attributes", jsonArrayAttributes);
                    jsonArrayServices.put(jsonObjectServices);
                }


            }
            // putOpt skips a null value. This array is never null, so services is present in every
            // request sent, possibly empty.
            jsonObjNewBooking.putOpt("services", jsonArrayServices);

            // Answers are converted by Utils.getAnswersToSave. Each answer attachment below pairs
            // getAnswer_id, sent as question_id, with getId, sent as image_id.
            jsonObjNewBooking.put("answers", Utils.getAnswersToSave(Utils.newBooking.getUpdateBookingAnswerList()));

            JSONArray jsonArrayAnswerAttachments = new JSONArray();
            if (Utils.newBooking.getAnswerAttachments() != null && !Utils.newBooking.getAnswerAttachments().isEmpty()) {
                for (int i = 0; i < Utils.newBooking.getAnswerAttachments().size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("question_id", Utils.newBooking.getAnswerAttachments().get(i).getAnswer_id());
                    jsonObject.put("image_id", Utils.newBooking.getAnswerAttachments().get(i).getId());
                    jsonArrayAnswerAttachments.put(jsonObject);
                }
            }

            jsonObjNewBooking.put("answer_attachments", jsonArrayAnswerAttachments);


            // With no services nothing is sent; progress is removed and the server error message
            // is shown.
            if (newBookingServices == null || newBookingServices.isEmpty()) {
                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking_process);
                MsgWrapper.MsgServerErrors();
            } else {
                sendObjectToServer(isFree, jsonObjNewBooking, jsonArrayImagesServices, jsonArrayBookingAddresses, pb_confirm, tv_confirm_booking_process);
            }

        } catch (JSONException e) {
            // A JSON failure removes progress and clears isConfirm without showing the user a
            // message.
            FirebaseCrashlytics.getInstance().recordException(e);
            MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking_process);
            e.printStackTrace();
            isConfirm = false;
        }
    }

    /**
     * Posts the booking as form fields from a new thread: the images, the booking object and the
     * address array as JSON text, the device id as user_ip, the free flag, and the login user's
     * access token.
     */
    private void sendObjectToServer(boolean isFree, JSONObject jsonObjNewBooking, JSONArray jsonArrayImagesServices, JSONArray jsonArrayBookingAddresses, ProgressBar pb_confirm, TextView tv_confirm_booking_process) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder mRequestBody = new FormBody.Builder();
                mRequestBody.add("booking_images", jsonArrayImagesServices.toString());
                mRequestBody.add("booking_object", jsonObjNewBooking.toString());
                mRequestBody.add("booking_address_array", jsonArrayBookingAddresses.toString());
                mRequestBody.add("user_ip", Utils.getUDID(MainApplication.getContext()));
                // Concatenating a boolean with a string gives "true" or "false".
                mRequestBody.add("is_free", isFree + "");
                mRequestBody.add("access_token", MainApplication.getLoginUser().getAccess_token());


                // A blocking network call, which is why the send runs on its own thread.
                GetAllBookingResponse getBooking = RequestWrapper.addBookingByContractor(mRequestBody);
                if (getBooking != null) {
                    // An unauthorised reply (a null or false flag) shows nothing here; progress is
                    // still removed and isConfirm cleared below.
                    if (getBooking.getAuthrezed() == null || !getBooking.getAuthrezed()) {

                    } else {
                        if (getBooking.getResultAllBookingObject().getBookings() != null) {
                            ArrayList<Booking> bookingArrayList = getBooking.getResultAllBookingObject().getBookings();
                            if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                // The returned bookings are saved locally, and the first one's id
                                // and number are stored as strings in static fields of
                                // MakeBookingActivity.
                                Booking.saveBookings(bookingArrayList);
                                MakeBookingActivity.booking_id = bookingArrayList.get(0).getId() + "";
                                MakeBookingActivity.bokNo = bookingArrayList.get(0).getBooking_num() + "";
                                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking_process);
                                if (getActivity() != null) {
                                    // Deleting the local temporary images and clicking the
                                    // activity's next button both happen on the UI thread, and
                                    // only after the server has returned at least one booking.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Utils.deleteImages();
                                                MakeBookingActivity.fb_next.performClick();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking_process);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // A reply with no bookings list shows the server error message.
                            MsgWrapper.MsgServerErrors();
                        }
                    }
                } else {
                    // A null reply, for example when the request itself fails, shows the server
                    // error message.
                    MsgWrapper.MsgServerErrors();
                }
                // Reached on every path, success included, so progress is removed and isConfirm
                // cleared after each attempt. On success, the dismiss has already run once above.
                MsgWrapper.dismissRingProgress(pb_confirm, tv_confirm_booking_process);
                isConfirm = false;
            }
        });
        thread.start();

    }


    /**
     * No extra work is done on next for this page.
     */
    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {

    }


    /**
     * Always true, so this page never holds back the next step.
     */
    @Override
    public boolean onNextClick() {
        return true;
    }

    /**
     * setPrice reads currency_symbol on each call, so a changed symbol shows only after the next
     * setPrice or refresh.
     */
    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }


    /**
     * Posts through sLastActivity so that it can be called from a worker thread; it does nothing
     * when no last activity is recorded.
     */
    private void showPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Hides the promo code spinner on the UI thread, and does nothing when no last activity is
     * recorded.
     */
    private void dismissPromoProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_promo_code.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
