/*
 * Holds the company-wide settings the app reads from a JSON reply, bound by Gson through each
 * field's @SerializedName key. Fields marked with @JsonAdapter are read through
 * NumberToBooleanAdapter into primitive booleans; every other field uses Gson's standard
 * conversion for its declared type. A key missing from the JSON leaves its field at the Java
 * default (null, 0, 0.0 or false), because nothing here initialises fields. Five getters replace a
 * null value with a fallback, and one of them also replaces an empty value. Each of these getters
 * stores the fallback back into its field, so a later serialisation of the same object writes it
 * out. The payment_terms_selected key is bound to the nested PaymentTermsSelected type.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.DateTimeFormat;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * Gson assigns these fields by reflection and the getters read them, so the IDE inspection that
 * would turn rarely used fields into locals is silenced for the class.
 */
@SuppressWarnings("FieldCanBeLocal")
public class FlagsResponse {
    /**
     * The attachment keys below are each kept as a raw string. Nothing here parses or checks them,
     * and an absent key leaves null.
     */
    @SerializedName("workers_name_singular")
    private String workers_name_singular;
    @SerializedName("user_attachment")
    private String user_attachment;
    @SerializedName("customers_pic_attachment")
    private String customers_pic_attachment;
    @SerializedName("image_attachment")
    private String image_attachment;
    @SerializedName("files_attachment")
    private String files_attachment;
    @SerializedName("audio_attachment")
    private String audio_attachment;
    @SerializedName("customer_property_attachment")
    private String customer_property_attachment;


    /**
     * Because the field is primitive, an absent key leaves false. The adapter only runs when the
     * key is present in the JSON.
     */
    @SerializedName(value = "is_upload_image_mandatory")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_upload_image_mandatory;


    /**
     * Plain string with no fallback. Callers must handle null when the key is absent.
     */
    @SerializedName("upload_text_note")
    private String upload_text_note;

    @SerializedName(value = "upload_image_forms")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean upload_image_forms;

    @SerializedName(value = "show_contractor_name")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_contractor_name;

    /**
     * The location interval arrives as two separate strings, a unit and a count. Neither is parsed
     * or combined here, so callers convert and pair them themselves.
     */
    @SerializedName("send_fieldworker_location_time_unit")
    private String send_fieldworker_location_time_unit;
    @SerializedName("send_fieldworker_location_every")
    private String send_fieldworker_location_every;

    /**
     * This toggle and min_time_required_for_cancelation further down are independent fields. No
     * check ties one to the other, so the time string may be null even when this flag is true.
     */
    @SerializedName(value = "allow_minimum_time_required_before_cancelation")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean allow_minimum_time_required_before_cancelation;

    @SerializedName("cancel_text_for_customer")
    private String cancel_text_for_customer;

    /**
     * Read through the same adapter as the other flags, and false when absent.
     */
    @SerializedName(value = "at_least_one_property_required")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean at_least_one_property_required;

    /**
     * Stored as text rather than a number, so a caller has to parse it before doing arithmetic
     * with it.
     */
    @SerializedName("min_time_required_for_cancelation")
    private String min_time_required_for_cancelation;

    /**
     * tip_message below has no fallback, so enabling tips does not guarantee a message string.
     */
    @SerializedName(value = "allow_customers_tip")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean allow_customers_tip;

    @SerializedName("tip_message")
    private String tip_message;

    /**
     * Contact and identity strings are copied as received, with no formatting or validation.
     */
    @SerializedName("company_phone1")
    private String company_phone1;

    @SerializedName("company_mobile1")
    private String company_mobile1;

    @SerializedName("business_type")
    private String business_type;

    @SerializedName("company_name")
    private String company_name;

    /**
     * Bound as an int, so an absent key reads as 0.
     */
    @SerializedName("company_id")
    private int company_id;

    /**
     * The address labels have no fallback text. A label may be null even when its enable flag
     * below is true.
     */
    @SerializedName("first_address_label")
    private String first_address_label;


    @SerializedName("second_address_label")
    private String second_address_label;

    @SerializedName("third_address_label")
    private String third_address_label;


    /**
     * This flag and enable_second_address are separate fields. Nothing stops the third address
     * being enabled while the second is not.
     */
    @SerializedName("enable_third_address")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean enable_third_address;

    @SerializedName("enable_second_address")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean enable_second_address;

    @SerializedName("show_free_parking")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_free_parking;

    /**
     * Unlike the boolean flags, this field and enabled_first_time_offer_new skip the adapter and
     * stay ints, so callers compare the numbers themselves.
     */
    @SerializedName("enabled_referral_code")
    private int enabled_referral_code;

    @SerializedName("enabled_first_time_offer_new")
    private int enabled_first_time_offer_new;

    /**
     * Bound as a double. An absent key gives 0.0, the same value as an explicit zero.
     */
    @SerializedName("first_time_offer")
    private double first_time_offer;

    /**
     * Tax
     **/

    @SerializedName("vatValue")
    private double vatValue;

    /**
     * Only the getter applies a fallback for this name. The field itself can still be null right
     * after deserialisation.
     */
    @SerializedName("vatName")
    private String vatName;

    /**
     * Unlike the int flags above, this is read through the adapter into a boolean.
     */
    @SerializedName("include_tax")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean include_tax;

    @SerializedName("show_property_type")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_property_type;

    /**
     * Logo and image values are stored as received, with no path handling.
     */
    @SerializedName("company_logo")
    private String company_logo;

    @SerializedName("company_image_attachment")
    private String company_image_attachment;

    @SerializedName("company_complaints_email")
    private String company_complaints_email;

    /**
     * Two more adapter-read flags; both default to false when their keys are absent.
     */
    @SerializedName("multiple_bookings")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean multiple_bookings;
    @SerializedName("use_twilio_account_customer")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean use_twilio_account_customer;


    /**
     * The field name keeps the key's capital letter. Gson matches on the annotation value, so the
     * key and the field name need not agree.
     */
    @SerializedName("ApiLoginId")
    private String ApiLoginId;

    @SerializedName("publicAPIKey")
    private String publicAPIKey;


    /**
     * Kept as a raw string, with no separator handling or default.
     */
    @SerializedName("attachments_path")
    private String attachments_path;

    @SerializedName("surcharge_enabled")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean surcharge_enabled;

    /**
     * Stored as text with no fallback. gateway_payment_id below is a separate int that is not
     * linked to this field.
     */
    @SerializedName("payment_gateway")
    private String payment_gateway;

    @SerializedName("google_maps_api_key_for_mobile")
    private String google_maps_api_key_for_mobile;

    @SerializedName("view_payment_form")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean view_payment_form;

    /**
     * No getter fallback exists here, unlike dateTime_format, so this nested object is null
     * whenever the key is absent or null.
     */
    @SerializedName("payment_terms_selected")
    private PaymentTermsSelected payment_terms_selected;

    /**
     * Left null by Gson when absent. getDateTime_format creates an instance on first access.
     */
    @SerializedName("dateTime_format")
    private DateTimeFormat dateTime_format;

    /**
     * Raw string, not parsed or validated here.
     */
    @SerializedName("timezone")
    private String timezone;

    @SerializedName("show_customer_forms")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_customer_forms;
    /**
     * The getter fills this with a fallback symbol when it is null. currency_acronym below has no
     * such fallback.
     */
    @SerializedName("currency_symbol")
    private String currency_symbol;
    @SerializedName("currency_acronym")
    private String currency_acronym;

    /**
     * An int that reads as 0 when the key is absent.
     */
    @SerializedName("gateway_payment_id")
    private int gateway_payment_id;

    @SerializedName("new_payment_methods_page_message")
    private String new_payment_methods_page_message;

    /**
     * The three catalogue display flags are all read through the adapter and are false when
     * absent.
     */
    @SerializedName("show_service_search_bar_in_app")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_service_search_bar_in_app;

    @SerializedName("show_service_description_on_the_image_in_app")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_service_description_on_the_image_in_app;

    @SerializedName("show_service_min_price")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean show_service_min_price;


    /**
     * Every setter below stores its argument without validation. Every getter returns the field as
     * it is, apart from the five with fallbacks.
     */
    public String getWorkers_name_singular() {
        return workers_name_singular;
    }

    public void setWorkers_name_singular(String workers_name_singular) {
        this.workers_name_singular = workers_name_singular;
    }

    public boolean isShow_service_min_price() {
        return show_service_min_price;
    }

    public void setShow_service_min_price(boolean show_service_min_price) {
        this.show_service_min_price = show_service_min_price;
    }

    public String getCustomer_property_attachment() {
        return customer_property_attachment;
    }

    public void setCustomer_property_attachment(String customer_property_attachment) {
        this.customer_property_attachment = customer_property_attachment;
    }

    public String getNew_payment_methods_page_message() {
        return new_payment_methods_page_message;
    }

    public void setNew_payment_methods_page_message(String new_payment_methods_page_message) {
        this.new_payment_methods_page_message = new_payment_methods_page_message;
    }

    public boolean isShow_service_search_bar_in_app() {
        return show_service_search_bar_in_app;
    }

    public void setShow_service_search_bar_in_app(boolean show_service_search_bar_in_app) {
        this.show_service_search_bar_in_app = show_service_search_bar_in_app;
    }

    public boolean isShow_service_description_on_the_image_in_app() {
        return show_service_description_on_the_image_in_app;
    }

    public void setShow_service_description_on_the_image_in_app(boolean show_service_description_on_the_image_in_app) {
        this.show_service_description_on_the_image_in_app = show_service_description_on_the_image_in_app;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Creates a DateTimeFormat with its no-argument constructor when the field is null, and keeps
     * it in the field. Repeated calls therefore return the same instance, so changes a caller
     * makes to it persist. Passing null to the setter makes the next call create a fresh one.
     */
    public DateTimeFormat getDateTime_format() {
        if (dateTime_format == null) {
            dateTime_format = new DateTimeFormat();
        }
        return dateTime_format;
    }

    public void setDateTime_format(DateTimeFormat dateTime_format) {
        this.dateTime_format = dateTime_format;
    }

    public PaymentTermsSelected getPayment_terms_selected() {
        return payment_terms_selected;
    }

    public void setPayment_terms_selected(PaymentTermsSelected payment_terms_selected) {
        this.payment_terms_selected = payment_terms_selected;
    }

    public boolean isView_payment_form() {
        return view_payment_form;
    }

    public void setView_payment_form(boolean view_payment_form) {
        this.view_payment_form = view_payment_form;
    }

    public String getGoogle_maps_api_key_for_mobile() {
        return google_maps_api_key_for_mobile;
    }

    public void setGoogle_maps_api_key_for_mobile(String google_maps_api_key_for_mobile) {
        this.google_maps_api_key_for_mobile = google_maps_api_key_for_mobile;
    }

    public boolean isSurcharge_enabled() {
        return surcharge_enabled;
    }

    public void setSurcharge_enabled(boolean surcharge_enabled) {
        this.surcharge_enabled = surcharge_enabled;
    }

    public String getPayment_gateway() {
        return payment_gateway;
    }

    public void setPayment_gateway(String payment_gateway) {
        this.payment_gateway = payment_gateway;
    }

    public int getGateway_payment_id() {
        return gateway_payment_id;
    }

    public void setGateway_payment_id(int gateway_payment_id) {
        this.gateway_payment_id = gateway_payment_id;
    }

    /**
     * Returns "" instead of null and stores it, so callers can call String methods without a null
     * check. Passing null to the setter restores the null, and the next get replaces it again.
     */
    public String getPublicAPIKey() {
        if (publicAPIKey == null) {
            publicAPIKey = "";
        }
        return publicAPIKey;
    }

    public void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }

    /**
     * Same null-to-"" substitution as getPublicAPIKey, stored back into the field.
     */
    public String getApiLoginId() {
        if (ApiLoginId == null) {
            ApiLoginId = "";
        }
        return ApiLoginId;
    }

    /**
     * The parameter's lowercase first letter differs from the field's, so no "this." is needed to
     * tell them apart.
     */
    public void setApiLoginId(String apiLoginId) {
        ApiLoginId = apiLoginId;
    }

    public String getCurrency_acronym() {
        return currency_acronym;
    }

    public void setCurrency_acronym(String currency_acronym) {
        this.currency_acronym = currency_acronym;
    }

    /**
     * Only null is replaced with "$". Unlike getVatName, an empty string is returned unchanged, so
     * a JSON value of "" gives "" here.
     */
    public String getCurrency_symbol() {
        if (currency_symbol == null) {
            currency_symbol = "$";
        }
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public boolean isShow_customer_forms() {
        return show_customer_forms;
    }

    public void setShow_customer_forms(boolean show_customer_forms) {
        this.show_customer_forms = show_customer_forms;
    }

    public boolean isAllow_customers_tip() {
        return allow_customers_tip;
    }

    public void setAllow_customers_tip(boolean allow_customers_tip) {
        this.allow_customers_tip = allow_customers_tip;
    }

    public String getTip_message() {
        return tip_message;
    }

    public void setTip_message(String tip_message) {
        this.tip_message = tip_message;
    }

    public String getAttachments_path() {
        return attachments_path;
    }

    public void setAttachments_path(String attachments_path) {
        this.attachments_path = attachments_path;
    }

    public String getImage_attachment() {
        return image_attachment;
    }

    public void setImage_attachment(String image_attachment) {
        this.image_attachment = image_attachment;
    }

    public String getCompany_image_attachment() {
        return company_image_attachment;
    }

    public void setCompany_image_attachment(String company_image_attachment) {
        this.company_image_attachment = company_image_attachment;
    }

    public String getAudio_attachment() {
        return audio_attachment;
    }

    public void setAudio_attachment(String audio_attachment) {
        this.audio_attachment = audio_attachment;
    }

    public String getFiles_attachment() {
        return files_attachment;
    }

    public void setFiles_attachment(String files_attachment) {
        this.files_attachment = files_attachment;
    }

    public String getUser_attachment() {
        return user_attachment;
    }

    public void setUser_attachment(String user_attachment) {
        this.user_attachment = user_attachment;
    }

    public String getCustomers_pic_attachment() {
        return customers_pic_attachment;
    }

    public void setCustomers_pic_attachment(String customers_pic_attachment) {
        this.customers_pic_attachment = customers_pic_attachment;
    }

    /**
     * Returns the stored text unparsed. Callers convert it before any time comparison.
     */
    public String getMin_time_required_for_cancelation() {
        return min_time_required_for_cancelation;
    }

    public void setMin_time_required_for_cancelation(String min_time_required_for_cancelation) {
        this.min_time_required_for_cancelation = min_time_required_for_cancelation;
    }

    public boolean isAt_least_one_property_required() {
        return at_least_one_property_required;
    }

    public void setAt_least_one_property_required(boolean at_least_one_property_required) {
        this.at_least_one_property_required = at_least_one_property_required;
    }

    public String getCancel_text_for_customer() {
        return cancel_text_for_customer;
    }

    public void setCancel_text_for_customer(String cancel_text_for_customer) {
        this.cancel_text_for_customer = cancel_text_for_customer;
    }

    public boolean isAllow_minimum_time_required_before_cancelation() {
        return allow_minimum_time_required_before_cancelation;
    }

    public void setAllow_minimum_time_required_before_cancelation(boolean allow_minimum_time_required_before_cancelation) {
        this.allow_minimum_time_required_before_cancelation = allow_minimum_time_required_before_cancelation;
    }

    public String getSend_fieldworker_location_every() {
        return send_fieldworker_location_every;
    }

    public void setSend_fieldworker_location_every(String send_fieldworker_location_every) {
        this.send_fieldworker_location_every = send_fieldworker_location_every;
    }

    public String getSend_fieldworker_location_time_unit() {
        return send_fieldworker_location_time_unit;
    }

    public void setSend_fieldworker_location_time_unit(String send_fieldworker_location_time_unit) {
        this.send_fieldworker_location_time_unit = send_fieldworker_location_time_unit;
    }

    public boolean isShow_contractor_name() {
        return show_contractor_name;
    }

    public void setShow_contractor_name(boolean show_contractor_name) {
        this.show_contractor_name = show_contractor_name;
    }

    public String getUpload_text_note() {
        return upload_text_note;
    }

    public void setUpload_text_note(String upload_text_note) {
        this.upload_text_note = upload_text_note;
    }

    public String getSecond_address_label() {
        return second_address_label;
    }

    public void setSecond_address_label(String second_address_label) {
        this.second_address_label = second_address_label;
    }

    public String getThird_address_label() {
        return third_address_label;
    }

    public void setThird_address_label(String third_address_label) {
        this.third_address_label = third_address_label;
    }

    public String getFirst_address_label() {
        return first_address_label;
    }

    public void setFirst_address_label(String first_address_label) {
        this.first_address_label = first_address_label;
    }


    public boolean isMultiple_bookings() {
        return multiple_bookings;
    }

    public void setMultiple_bookings(boolean multiple_bookings) {
        this.multiple_bookings = multiple_bookings;
    }


    public boolean isEnable_third_address() {
        return enable_third_address;
    }

    public void setEnable_third_address(boolean enable_third_address) {
        this.enable_third_address = enable_third_address;
    }

    public boolean isEnable_second_address() {
        return enable_second_address;
    }

    public void setEnable_second_address(boolean enable_second_address) {
        this.enable_second_address = enable_second_address;
    }

    public boolean isShow_free_parking() {
        return show_free_parking;
    }

    public void setShow_free_parking(boolean show_free_parking) {
        this.show_free_parking = show_free_parking;
    }

    public int getEnabled_referral_code() {
        return enabled_referral_code;
    }

    public void setEnabled_referral_code(int enabled_referral_code) {
        this.enabled_referral_code = enabled_referral_code;
    }

    public double getFirst_time_offer() {
        return first_time_offer;
    }

    public void setFirst_time_offer(double first_time_offer) {
        this.first_time_offer = first_time_offer;
    }

    public int getEnabled_first_time_offer_new() {
        return enabled_first_time_offer_new;
    }

    public void setEnabled_first_time_offer_new(int enabled_first_time_offer_new) {
        this.enabled_first_time_offer_new = enabled_first_time_offer_new;
    }

    public double getVatValue() {
        return vatValue;
    }

    public void setVatValue(double vatValue) {
        this.vatValue = vatValue;
    }

    /**
     * Replaces null, or a string that equals "" (equalsIgnoreCase here matches only the empty
     * string), with "GST" and stores it. No trimming is done, so " " is returned as a single
     * space, while null or "" both become "GST".
     */
    public String getVatName() {
        if (vatName == null || vatName.equalsIgnoreCase("")) {
            vatName = "GST";
        }
        return vatName;
    }

    public void setVatName(String vatName) {
        this.vatName = vatName;
    }

    public boolean isInclude_tax() {
        return include_tax;
    }

    public void setInclude_tax(boolean include_tax) {
        this.include_tax = include_tax;
    }

    public boolean isShow_property_type() {
        return show_property_type;
    }

    public void setShow_property_type(boolean show_property_type) {
        this.show_property_type = show_property_type;
    }


    /**
     * Plain accessors for the adapter-read image flags. The setters bypass the adapter and take
     * booleans directly.
     */
    public boolean isUpload_image_forms() {
        return upload_image_forms;
    }

    public void setUpload_image_forms(boolean upload_image_forms) {
        this.upload_image_forms = upload_image_forms;
    }

    /**
     * The doubled "is" comes from the field name, which starts with "is_". Gson binds the field
     * itself, so the accessor name does not matter to parsing.
     */
    public boolean isIs_upload_image_mandatory() {
        return is_upload_image_mandatory;
    }

    public void setIs_upload_image_mandatory(boolean is_upload_image_mandatory) {
        this.is_upload_image_mandatory = is_upload_image_mandatory;
    }


    public boolean isUse_twilio_account_customer() {
        return use_twilio_account_customer;
    }

    public void setUse_twilio_account_customer(boolean use_twilio_account_customer) {
        this.use_twilio_account_customer = use_twilio_account_customer;
    }

    public String getCompany_logo() {
        return company_logo;
    }

    public void setCompany_logo(String company_logo) {
        this.company_logo = company_logo;
    }

    public String getCompany_complaints_email() {
        return company_complaints_email;
    }

    public void setCompany_complaints_email(String company_complaints_email) {
        this.company_complaints_email = company_complaints_email;
    }

    public String getCompany_phone1() {
        return company_phone1;
    }

    public void setCompany_phone1(String company_phone1) {
        this.company_phone1 = company_phone1;
    }

    public String getCompany_mobile1() {
        return company_mobile1;
    }

    public void setCompany_mobile1(String company_mobile1) {
        this.company_mobile1 = company_mobile1;
    }

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }


    /**
     * Bound from the object under "payment_terms_selected". Its fields are package-private, so
     * Gson reaches them by reflection and code in this package can read them directly. An absent
     * payment_amount key leaves 0.0, and absent string keys leave null.
     */
    public class PaymentTermsSelected {
        @SerializedName("payment_type")
        String payment_type;
        @SerializedName("payment_type_name")
        String payment_type_name;

        public String getPayment_type_name() {
            return payment_type_name;
        }

        public void setPayment_type_name(String payment_type_name) {
            this.payment_type_name = payment_type_name;
        }

        /**
         * Declared after the accessors. Gson maps by annotation, so the position of the field in
         * the class does not affect parsing.
         */
        @SerializedName("payment_amount")
        double payment_amount;

        public double getPayment_amount() {
            return payment_amount;
        }

        public void setPayment_amount(double payment_amount) {
            this.payment_amount = payment_amount;
        }

        public String getPayment_type() {
            return payment_type;
        }

        public void setPayment_type(String payment_type) {
            this.payment_type = payment_type;
        }
    }
}
