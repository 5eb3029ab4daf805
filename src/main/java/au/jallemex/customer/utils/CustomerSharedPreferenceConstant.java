/*
 * Wraps Android SharedPreferences for the customer side of the app. Static methods read and write
 * named values in several private preference files: tooltip, search history, current place,
 * payment, customer settings, customer address, promo code and an unfinished quote. Most writers
 * open the file, stage puts on one editor and call apply, so new values are visible in memory at
 * once and reach disk in the background. setSharedPreferenceFlags copies a server FlagsResponse
 * into the settings file and also updates static fields in Constants, RequestWrapper and
 * MainApplication. The unfinished-quote methods flatten a Bundle through a Parcel and store it as
 * Base64 text, and clearing the settings file also clears the address file.
 */
package au.jallemex.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.entities.StringSuggestion;
import au.jallemex.customer.response.FlagsResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All members are static and the class keeps no state of its own. Each call reopens a preference
 * file by name through the given Context, and stored values persist across app restarts until a
 * clear method wipes that file.
 */
public class CustomerSharedPreferenceConstant {
    /**
     * Constants passed to getSharedPreferences name whole files, while the KEY_ constants name
     * entries inside a file. The same key string can live in two files without clashing, because
     * each file is its own map.
     */
    private static final String SHARED_PREFERENCE_HISTORY_SEARCH = "HISTORY_SEARCH";
    private static final String SHARED_PREFERENCE_TOOLTIP_ADDRESS = "TOOLTIP_ADDRESS";

    public static final String SHARED_PREFERENCE_PROMO_CODE = "PROMO_CODE";
    public static final String SHARED_PREFERENCE_CURRENT_PLACE = "CURRENT_PLACE";
    public static final String SHARED_PREFERENCE_PAYMENT = "EWAY_PAYMENT";
    public static final String SHARED_PREFERENCE_CUSTOMER_ON_BOARDING = "customer_app_on_boarding";
    public static final String SHARED_PREFERENCE_CUSTOMER_SETTING = "CUSTOMER_SETTING";
    public static final String SHARED_PREFERENCE_CUSTOMER_ADDRESS = "CUSTOMER_ADDRESS";
    public static final String SHARED_PREFERENCE_CUSTOMER_LOGIN_BY_BOOKING = "customer_login_by_booking";
    public static final String Key_CUSTOMER_IS_FIELDWORKER = "IS_CUSTOMER_FIELDWORKER";
    public static final String Key_SHOW_CUSTOMER_ON_BOARDING = "show_customer_app_on_boarding";
    private static final String KEY_PREFERENCE_MY_BOOKING_HISTORY_SEARCH_SET = "my_booking_history_search_set";
    /**
     * These current-place keys share their strings with the KEY_CUSTOMER_SETTING_ADDRESS_ keys
     * further down. They are written into the CURRENT_PLACE file while those go into
     * CUSTOMER_ADDRESS, so the two sets of values stay apart.
     */
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS = "current_address";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NO = "current_address_street_no";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NAME = "current_address_street_name";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_STATE = "current_address_state";
    public static final String KEY_PREFERENCE_CURRENT_POSTCODE = "current_address_postcode";
    public static final String NEW_SERVICE_VIEW_DISPLAY_TYPE = "new_service_view_display_type";
    public static final String SHOW_SEARCH_ICON_IN_SERVICE_LIST = "show_search_icon_in_service_list";
    public static final String SHOW_SERVICE_MIN_PRICE = "show_service_min_price";
    public static final String WORKERS_NAME_SINGULAR = "workers_name_singular";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_SUBURB = "current_address_suburb";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_NAME = "current_address_country_name";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_CODE = "current_address_country_code";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_LAT = "current_address_lat";
    public static final String KEY_PREFERENCE_CURRENT_ADDRESS_LON = "current_address_lon";
    /**
     * Both history lists live in the HISTORY_SEARCH file under separate keys, so saving one never
     * touches the other.
     */
    private static final String KEY_PREFERENCE_HISTORY_SEARCH_SET = "history_search_set";
    private static final String KEY_PREFERENCE_TOOLTIP_ADDRESS = "tooltip_address";
    private static final String KEY_PAYMENT_BOOKING_ID = "booking_id";
    private static final String KEY_PAYMENT_PAY_AMOUNT = "pay_amount";
    private static final String KEY_PAYMENT_COMMENT = "comment";
    private static final String KEY_PAYMENT_RECEIVED_DATE = "received_date";
    /**
     * The payment file stores the customer id as a string. The settings file stores
     * KEY_CUSTOMER_SETTING_CUSTOMER_ID, the same text, as an int. They are in different files, so
     * the two types never meet under one key.
     */
    private static final String KEY_PAYMENT_CUSTOMER_ID = "customer_id";
    private static final String KEY_PAYMENT_ACCESS_CODE = "access_code";
    private static final String KEY_PAYMENT_CUSTOMER_ACCESS_TOKEN = "access_code";
    /**
     * KEY_PROMO_CODE holds the current code and KEY_PROMO_CODE_IS_VALID says whether it has been
     * flagged invalid. A missing flag is read as valid.
     */
    public static final String KEY_PROMO_CODE = "promo_code";
    public static final String KEY_PROMO_CODE_IS_VALID = "is_valid";

    /**
     * The company and feature keys from here down to the address block are filled mostly by
     * setSharedPreferenceFlags. All of them sit in the settings file, so clearing that file
     * removes them together.
     */
    public static final String KEY_CUSTOMER_SETTING_COMPANY_ID = "company_id";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_NAME = "company_name";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_LOGO = "company_LOGO";
    public static final String KEY_CUSTOMER_SETTING_MOBILE_1_UPDATED = "mobile1updated";
    public static final String KEY_CUSTOMER_SETTING_PHONE_1_UPDATED = "phone1updated";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_EMAIL = "company_email";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_LANGUAGE = "company_language";

    public static final String KEY_CUSTOMER_SETTING_USER_TWILIO_ACCOUNT = "use_twilio_account";

    public static final String KEY_CUSTOMER_UPLOAD_TEXT_NOTE = "upload_text_note";

    public static final String KEY_CUSTOMER_SETTING_DISC_VALUE = "discValue";

    public static final String KEY_UPLOAD_IMAGE_MANDATORY = "Upload_image_mandatory";
    public static final String KEY_UPLOAD_IMAGE_FORMS = "upload_image_forms";
    public static final String KEY_SHOW_PROPERTY_TYPE = "show_property_type";

    public static final String KEY_CUSTOMER_ADDRESS_LABEL = "address_label";
    public static final String KEY_CUSTOMER_SECOND_ADDRESS_LABEL = "second_address_label";
    public static final String KEY_CUSTOMER_THIRD_ADDRESS_LABEL = "third_address_label";

    public static final String KEY_CUSTOMER_ATTACHMENTS_PATH = "attachments_path";
    public static final String KEY_CUSTOMER_IMAGE_ATTACHMENT = "image_attachment";
    public static final String KEY_CUSTOMER_COMPANY_IMAGE_ATTACHMENT = "company_image_attachment";
    public static final String KEY_CUSTOMER_AUDIO_ATTACHMENT = "audio_attachment";
    public static final String KEY_CUSTOMER_FILES_ATTACHMENT = "files_attachment";
    public static final String KEY_CUSTOMER_USER_ATTACHMENT = "user_attachment";
    public static final String KEY_CUSTOMER_CUSTOMERS_PIC_ATTACHMENT = "customers_pic_attachment";
    public static final String KEY_CUSTOMER_PROPERTY_ATTACHMENT = "customer_property_attachment";
    public static final String KEY_CUSTOMER_ALLOW_CUSTOMERS_TIP = "allow_customers_tip";
    public static final String KEY_CUSTOMER_TIP_MESSAGE = "tip_message";
    public static final String KEY_CUSTOMER_IS_SHOW_CUSTOMER_FORMS = "isShow_customer_forms";

    public static final String KEY_CUSTOMER_SETTING_AVATAR = "avatar";
    /**
     * This has the same string as KEY_PAYMENT_ACCESS_CODE but is stored in the settings file, so
     * the session token and a payment access code do not overwrite each other.
     */
    public static final String KEY_CUSTOMER_SETTING_ACCESS_TOKEN = "access_code";
    public static final String KEY_CUSTOMER_SETTING_FIRST_TIME_OFFER = "FirstTimeOffer";
    /**
     * This flag and the promo-code flag below are stored with putInt rather than putBoolean. They
     * must be read back with getInt, because SharedPreferences throws ClassCastException when an
     * entry is read as another type.
     */
    public static final String KEY_CUSTOMER_IS_FIRST_TIME_OFFER_ENABLE = "is_first_time_offer_enable";
    public static final String KEY_CUSTOMER_IS_PROMO_CODE_ENABLE = "is_promo_code_enable";
    public static final String KEY_CUSTOMER_SETTING_EMAIL = "email";
    public static final String KEY_CUSTOMER_SETTING_BOOKING_COUNT = "booking_count";
    public static final String KEY_CUSTOMER_SETTING_CUSTOMER_ID = "customer_id";
    public static final String KEY_CUSTOMER_SURCHARGE_ENABLED = "surcharge_enabled";
    public static final String KEY_CUSTOMER_ENABLE_SECOND_ADDRESS = "isEnable_second_address";
    public static final String KEY_CUSTOMER_ENABLE_THIRD_ADDRESS = "isEnable_third_address";
    public static final String KEY_CUSTOMER_MULTIPLE_BOOKINGS = "multiple_bookings";
    public static final String KEY_CUSTOMER_CANCEL_TEXT_FOR_CUSTOMER = "cancel_text_for_customer";
    public static final String KEY_CUSTOMER_AT_LEAST_ONE_PROPERTY_REQUIRED = "isAt_least_one_property_required";
    public static final String KEY_CUSTOMER_ALLOW_MINIMUM_TIME_REQUIRED_BEFORE_CANCELATION = "allow_minimum_time_required_before_cancelation";
    public static final String KEY_CUSTOMER_MIN_TIME_REQUIRED_FOR_CANCELATION = "min_time_required_for_cancelation";

    public static final String KEY_CUSTOMER_INCLUDE_TAX = "include_tax";
    public static final String KEY_CUSTOMER_VIEW_PAYMENT_FORM = "view_payment_form";
    public static final String KEY_CUSTOMER_PAYMENT_TYPE_NAME = "payment_type_name";
    public static final String KEY_CUSTOMER_PAYMENT_AMOUNT = "payment_amount";
    public static final String KEY_CUSTOMER_PAYMENT_TYPE = "payment_type";
    public static final String KEY_CUSTOMER_SHOW_FREE_PARKING = "show_free_parking";

    /**
     * The VAT value is stored with putFloat, so it must be read with getFloat.
     */
    public static final String KEY_CUSTOMER_SETTING_VAT_VALUE = "vat_value";
    public static final String KEY_CUSTOMER_SETTING_VAT_NAME = "vat_name";

    public static final String KEY_CUSTOMER_SETTING_GOOGLE_MAP_API_KEY = "google_maps_api_key_for_mobile";
    public static final String KEY_CUSTOMER_SETTING_PUBLIC_API_KEY = "publicAPIKey";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_PAYMENT_GATEWAY = "payment_gateway";
    public static final String KEY_CUSTOMER_SETTING_COMPANY_GATEWAY_PAYMENT_ID = "gateway_payment_id";
    public static final String KEY_CUSTOMER_SETTING_API_LOGIN_KEY = "ApiLoginId";
    public static final String KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL = "currency_symbol";
    public static final String KEY_CUSTOMER_SETTING_CURRENCY_ACRONYM = "currency_acronym";
    public static final String KEY_CUSTOMER_SETTING_PAYMENT_METHODS_MESSAGE = "new_payment_methods_page_message";
    /**
     * This key sits in the settings file rather than the payment file, so clearing customer
     * settings resets it to its default of false.
     */
    public static final String KEY_CUSTOMER_REFRESH_AFTER_PAYMENT = "REFRESH_AFTER_PAYMENT";
    public static final String KEY_CUSTOMER_SETTING_TIME_ZONE = "time_zone";
    public static final String KEY_CUSTOMER_SETTING_DATE_FORMAT = "date_format";
    public static final String KEY_CUSTOMER_SETTING_TIME_FORMAT = "time_format";
    public static final String KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_EVERY = "send_fieldworker_location_every";
    public static final String KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_TIME_UNIT = "send_fieldworker_location_time_unit";
    public static final String KEY_CUSTOMER_BUSINESS_TYPE = "business_type";
    public static final String KEY_CUSTOMER_SHOW_CONTRACTOR_NAME = "show_contractor_name";


    /**
     * These keys are written only into the CUSTOMER_ADDRESS file, by
     * setSharedPreferenceCustomerAddress.
     */
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_STREET_NO = "current_address_street_no";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_STREET_NAME = "current_address_street_name";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_UNIT_LOT_NUMBER = "current_address_unit_lot_number";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_STATE = "current_address_state";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_POSTCODE = "current_address_postcode";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_SUBURB = "current_address_suburb";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY = "current_address_country";
    public static final String KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY_CODE = "current_address_country_code";
    public static final String KEY_CUSTOMER_BOOKING_NUM_PREFERENCE = "customer_booking_num";
    public static final String KEY_CUSTOMER_EMAIL_PREFERENCE = "customer_email";

    /**
     * The two login-mode keys are private and can only be reached through
     * setSharedPreferenceCustomerLogin and its two getters. Both read as false when absent, for
     * example after the settings file is cleared.
     */
    private static final String KEY_CUSTOMER_SETTING_LOGIN_AS_BOOKING = "LOGIN_AS_BOOKING";
    private static final String KEY_CUSTOMER_SETTING_LOGIN_AS_ACCOUNT = "LOGIN_AS_ACCOUNT";


    /**
     * Stores a single boolean in its own TOOLTIP_ADDRESS file. The getter below returns false
     * until this has been called with true.
     */
    public static void setSharedPreferenceTooltipAddress(Context context, boolean currentPlace) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_TOOLTIP_ADDRESS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_PREFERENCE_TOOLTIP_ADDRESS, currentPlace);
        editor.apply();
    }

    public static boolean getSharedPreferenceTooltipAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_TOOLTIP_ADDRESS, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY_PREFERENCE_TOOLTIP_ADDRESS, false);
    }

    /**
     * Keeps only each suggestion's body text. The HashSet drops duplicate bodies and any order, so
     * bodies "a", "b", "a" are saved as two entries in no fixed order. The new set replaces the
     * stored one rather than adding to it, and a null list throws NullPointerException.
     */
    public static void setSharedPreferenceHistorySearch(Context context, List<StringSuggestion> stringSuggestionList) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Set<String> tmpSet = new HashSet<>();
        for (StringSuggestion item : stringSuggestionList) {
            tmpSet.add(item.getBody());
        }
        editor.putStringSet(KEY_PREFERENCE_HISTORY_SEARCH_SET, tmpSet);
        editor.apply();
    }

    /**
     * Works like setSharedPreferenceHistorySearch but writes under the my-booking key, so the two
     * histories stay independent.
     */
    public static void setSharedPreferenceMyBookingHistorySearch(Context context, List<StringSuggestion> stringSuggestionList) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Set<String> tmpSet = new HashSet<>();
        for (StringSuggestion item : stringSuggestionList) {
            tmpSet.add(item.getBody());
        }
        editor.putStringSet(KEY_PREFERENCE_MY_BOOKING_HISTORY_SEARCH_SET, tmpSet);
        editor.apply();
    }

    /**
     * Builds a StringSuggestion for each stored body and returns an empty list when nothing has
     * been saved. The order follows the set's iteration and need not match the order in which the
     * list was saved. The set returned by getStringSet is only iterated here, never changed.
     */
    public static List<StringSuggestion> getSharedPreferenceHistorySearch(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        Set<String> tmpSet = sharedPreferences.getStringSet(KEY_PREFERENCE_HISTORY_SEARCH_SET, new HashSet<String>());
        List<StringSuggestion> stringSuggestionList = new ArrayList<>();
        for (String item : tmpSet) {
            stringSuggestionList.add(new StringSuggestion(item));
        }
        return stringSuggestionList;
    }

    /**
     * Reads the my-booking history the same way as the general history, with the same empty-list
     * default and unordered result.
     */
    public static List<StringSuggestion> getSharedPreferenceMyBookingHistorySearch(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE);
        Set<String> tmpSet = sharedPreferences.getStringSet(KEY_PREFERENCE_MY_BOOKING_HISTORY_SEARCH_SET, new HashSet<String>());
        List<StringSuggestion> stringSuggestionList = new ArrayList<>();
        for (String item : tmpSet) {
            stringSuggestionList.add(new StringSuggestion(item));
        }
        return stringSuggestionList;
    }

    /**
     * Writes all ten fields through one editor and one apply, so the in-memory file changes in a
     * single step and never holds a mix of fields from this call and an older one. Latitude and
     * longitude are kept as strings. A null argument removes its key instead of storing a value.
     */
    public static void setSharedPreferenceCurrentAddress(Context context, String currentPlace, String postcode, String state, String streetName, String streetNo, String suburb, String countryName, String countryCode, String latitude, String longitude) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CURRENT_PLACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS, currentPlace);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_STATE, state);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NAME, streetName);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NO, streetNo);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_SUBURB, suburb);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_NAME, countryName);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_CODE, countryCode);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_LAT, latitude);
        editor.putString(KEY_PREFERENCE_CURRENT_ADDRESS_LON, longitude);
        editor.putString(KEY_PREFERENCE_CURRENT_POSTCODE, postcode);
        editor.apply();
    }

    /**
     * Saves one pending payment in the EWAY_PAYMENT file. bookingId is stored as an int and every
     * other value as a string.
     */
    public static void setSharedPreferencePaymentCustomer(Context context, String accessCode, int bookingId, String payAmount, String comment, String date, String customerID, String accessToken) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PAYMENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PAYMENT_ACCESS_CODE, accessCode);
        editor.putInt(KEY_PAYMENT_BOOKING_ID, bookingId);
        editor.putString(KEY_PAYMENT_PAY_AMOUNT, payAmount);
        editor.putString(KEY_PAYMENT_COMMENT, comment);
        editor.putString(KEY_PAYMENT_RECEIVED_DATE, date);
        editor.putString(KEY_PAYMENT_CUSTOMER_ID, customerID);
        // Shares the "access_code" key, so this value replaces accessCode
        editor.putString(KEY_PAYMENT_CUSTOMER_ACCESS_TOKEN, accessToken);
        editor.apply();
    }

    /**
     * Removes every entry in the payment file, including the booking id and the access code.
     */
    public static void clearSharedPreferencePayment(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PAYMENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * The refresh flag lives in the settings file, so clearSharedPreferenceCustomerSettings also
     * resets it to false.
     */
    public static void setSharedPreferenceRefreshAfterPayment(Context context, boolean refresh) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_CUSTOMER_REFRESH_AFTER_PAYMENT, refresh);
        editor.apply();
    }

    public static boolean getSharedPreferenceRefreshAfterPayment(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY_CUSTOMER_REFRESH_AFTER_PAYMENT, false);
    }

    /**
     * Saves the logged-in customer's session fields. Avatar and email are written only when
     * non-empty, so an empty value keeps what was stored before instead of blanking it. The token,
     * id, booking count and fieldworker flag are always overwritten. Any exception is printed and
     * swallowed, so callers get no sign of failure.
     */
    public static void setSharedPreferenceCustomerDetails(Context context, String access_code, int customer_id, String avatar, String email, int booking_count, boolean isFieldworker) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_ACCESS_TOKEN, access_code);
            editor.putInt(KEY_CUSTOMER_SETTING_CUSTOMER_ID, customer_id);
            if (avatar != null && !avatar.equalsIgnoreCase(""))
                editor.putString(KEY_CUSTOMER_SETTING_AVATAR, avatar);
            if (email != null && !email.equalsIgnoreCase(""))
                editor.putString(KEY_CUSTOMER_SETTING_EMAIL, email);
            editor.putInt(KEY_CUSTOMER_SETTING_BOOKING_COUNT, booking_count);
            editor.putBoolean(Key_CUSTOMER_IS_FIELDWORKER, isFieldworker);
            editor.apply();
            // This runs after apply, which updates the in-memory preferences at once. Anything
            // this call reads from the settings file therefore already sees the new values.
            Constants.setCompanyName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites only the customer id in the settings file. The copy of the id in the address file
     * is written separately, by setSharedPreferenceCustomerAddress.
     */
    public static void setSharedPreferenceCustomerId(Context context, int customer_id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_CUSTOMER_SETTING_CUSTOMER_ID, customer_id);
        editor.apply();
    }


    /**
     * Returns 0 when no company id is stored, for example before setSharedPreferenceFlags or
     * setSharedPreferenceCustomerSession has run, or after the settings are cleared.
     */
    public static int getSharedPreferenceCustomerCompanyId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(KEY_CUSTOMER_SETTING_COMPANY_ID, 0);
    }

    /**
     * Returns an empty string until setSharedPreferenceFlags has stored a company name.
     */
    public static String getSharedPreferenceCustomerCompanyName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_CUSTOMER_SETTING_COMPANY_NAME, "");
    }

    /**
     * Unlike setSharedPreferenceCustomerDetails, this also records the company id. It leaves
     * avatar, email, booking count and the fieldworker flag as they were.
     */
    public static void setSharedPreferenceCustomerSession(Context context, String access_code, int customer_id, int company_id) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Log.i("sssssssss", "setSharedPreferenceCustomerSession");
            editor.putString(KEY_CUSTOMER_SETTING_ACCESS_TOKEN, access_code);
            editor.putInt(KEY_CUSTOMER_SETTING_CUSTOMER_ID, customer_id);
            editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_ID, company_id);
            editor.apply();
            Constants.setCompanyName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wipes every entry in the settings file: session token, ids, login flags, the refresh flag
     * and all server flags. The address file is cleared afterwards even if the first clear throws,
     * because that call sits outside the try.
     */
    public static void clearSharedPreferenceCustomerSettings(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearSharedPreferenceCustomerAddress(context);
    }


    /**
     * Unlike setSharedPreferenceCustomerDetails, this writes the email even when it is empty, and
     * a null email removes the key.
     */
    public static void setSharedPreferenceCustomerEmail(Context context, String email) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_EMAIL, email);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Writes the avatar without the non-empty check used in setSharedPreferenceCustomerDetails, so
     * an empty string replaces a stored avatar and null removes it.
     */
    public static void setSharedPreferenceCustomerAvatar(Context context, String avatar) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_AVATAR, avatar);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stored as a boolean under "FirstTimeOffer". This is separate from the int entry
     * KEY_CUSTOMER_IS_FIRST_TIME_OFFER_ENABLE that setSharedPreferenceFlags writes.
     */
    public static void setSharedPreferenceCustomerFirstTimeOffer(Context context, boolean offer) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CUSTOMER_SETTING_FIRST_TIME_OFFER, offer);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the symbol saved by setSharedPreferenceFlags, which may be the currency acronym when
     * the server sent no symbol. Returns an empty string when nothing is stored.
     */
    public static String getSharedPreferenceCustomerCurrencySymbol(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, "");
    }

    /**
     * Both modes are written together, so setting one login mode always overwrites the other as
     * well.
     */
    public static void setSharedPreferenceCustomerLogin(Context context, boolean loginAsAccount, boolean loginAsBooking) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_ACCOUNT, loginAsAccount);
            editor.putBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_BOOKING, loginAsBooking);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static boolean getSharedPreferenceCustomerLoginAsAccount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_ACCOUNT, false);
    }

    public static boolean getSharedPreferenceCustomerLoginAsBooking(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY_CUSTOMER_SETTING_LOGIN_AS_BOOKING, false);
    }

    /**
     * Writes the customer's own address into the CUSTOMER_ADDRESS file and repeats the customer id
     * there as an int. A null string removes its key instead of storing a value.
     */
    public static void setSharedPreferenceCustomerAddress(Context context, int customer_id, String unit_lot_number, String street_address, String street_number, String suburb, String postcode, String state, String country, String country_code) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_ADDRESS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_UNIT_LOT_NUMBER, unit_lot_number);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_STREET_NAME, street_address);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_STREET_NO, street_number);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_POSTCODE, postcode);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_SUBURB, suburb);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_STATE, state);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY, country);
            editor.putString(KEY_CUSTOMER_SETTING_ADDRESS_COUNTRY_CODE, country_code);
            editor.putInt(KEY_CUSTOMER_SETTING_CUSTOMER_ID, customer_id);
            editor.apply();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also called by clearSharedPreferenceCustomerSettings, so clearing the settings drops the
     * saved address too.
     */
    public static void clearSharedPreferenceCustomerAddress(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_ADDRESS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored code only while it is flagged valid. For example, stored "SAVE10" with
     * is_valid false returns an empty string. With no entries it returns an empty string, since
     * the flag defaults to true and the code to empty.
     */
    public static String getSharedPreferencePromoCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
        // Reads both entries an extra time only to log them; the returned value does not depend on
        // this line.
        Log.i("KEY_PROMO_CODE", sharedPreferences.getString(KEY_PROMO_CODE, "") + " " + sharedPreferences.getBoolean(KEY_PROMO_CODE_IS_VALID, true));
        boolean isValid = sharedPreferences.getBoolean(KEY_PROMO_CODE_IS_VALID, true);
        return (isValid ? sharedPreferences.getString(KEY_PROMO_CODE, "") : "");
    }


    /**
     * Stores a promo code while keeping a code that was flagged invalid. When the new code matches
     * the stored one (ignoring case), it is only rewritten if it is still valid, so an invalid
     * flag on that code is never reset here. When the code differs, it only replaces the stored
     * one if the stored one was invalid or empty, and the flag is then set back to valid. When
     * nothing is stored yet, the code is written and the flag set to valid. promo_code must not
     * be null.
     */
    public static void setSharedPreferencePromoCode(Context context, String promo_code) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean isValid = sharedPreferences.getBoolean(KEY_PROMO_CODE_IS_VALID, true);
            // Worked cases: stored "abc" valid with new "ABC" rewrites the code as "ABC" and keeps
            // the flag. Stored "abc" invalid with new "xyz" replaces the code and resets the flag
            // to true. Stored "abc" valid with new "xyz" leaves both unchanged.
            if (promo_code.equalsIgnoreCase(sharedPreferences.getString(KEY_PROMO_CODE, ""))) {
                if (isValid) {
                    editor.putString(KEY_PROMO_CODE, promo_code);
                }
            } else if (!isValid || TextUtils.isEmpty(sharedPreferences.getString(KEY_PROMO_CODE, ""))) {
                editor.putString(KEY_PROMO_CODE, promo_code);
                editor.putBoolean(KEY_PROMO_CODE_IS_VALID, true);

            }
            // apply runs even when no put was staged, and an empty edit leaves the file as it was.
            editor.apply();


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Flags the stored code invalid only when promo_code matches it, ignoring case; a different
     * code leaves the flag alone. After this, getSharedPreferencePromoCode returns an empty
     * string. setSharedPreferencePromoCode will then not reset the flag for the same code but will
     * accept a different one. A null promo_code throws inside the try and is only printed.
     */
    public static void setSharedPreferenceNotValidPromoCode(Context context, String promo_code) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (promo_code.equalsIgnoreCase(sharedPreferences.getString(KEY_PROMO_CODE, "")))
                editor.putBoolean(KEY_PROMO_CODE_IS_VALID, false);
            editor.apply();


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Removes both the code and its flag, so the next setSharedPreferencePromoCode call stores its
     * code as valid.
     */
    public static void clearSharedPreferencePromoCode(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_PROMO_CODE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the server's company flags into the settings file through one editor, applied once at
     * the end. There is no try block, so a null response or an exception part way through throws
     * before apply, and none of the staged values are saved.
     */
    public static void setSharedPreferenceFlags(Context context, FlagsResponse response) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_CUSTOMER_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_ID, response.getCompany_id());
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_NAME, response.getCompany_name());
        editor.putString(KEY_CUSTOMER_BUSINESS_TYPE, response.getBusiness_type());

        editor.putString(KEY_CUSTOMER_SETTING_PHONE_1_UPDATED, response.getCompany_phone1());
        editor.putString(KEY_CUSTOMER_SETTING_MOBILE_1_UPDATED, response.getCompany_mobile1());
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_EMAIL, response.getCompany_complaints_email());

        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_LOGO, response.getCompany_logo());
        // Always stored as false, whatever the response holds.
        editor.putBoolean(KEY_CUSTOMER_SETTING_USER_TWILIO_ACCOUNT, false);

        editor.putBoolean(KEY_UPLOAD_IMAGE_MANDATORY, response.isIs_upload_image_mandatory());
        editor.putBoolean(KEY_UPLOAD_IMAGE_FORMS, response.isUpload_image_forms());
        editor.putBoolean(KEY_SHOW_PROPERTY_TYPE, response.isShow_property_type());

        editor.putBoolean(KEY_CUSTOMER_INCLUDE_TAX, response.isInclude_tax());


        editor.putString(KEY_CUSTOMER_SETTING_VAT_NAME, response.getVatName());
        // The VAT value and the first-time discount are cast to float before storing, so read them
        // with getFloat. Values needing more than about seven significant digits are rounded.
        editor.putFloat(KEY_CUSTOMER_SETTING_VAT_VALUE, (float) response.getVatValue());

        // The two enable flags come from the response as ints and are stored unchanged with
        // putInt.
        editor.putInt(KEY_CUSTOMER_IS_FIRST_TIME_OFFER_ENABLE, response.getEnabled_first_time_offer_new());
        editor.putFloat(KEY_CUSTOMER_SETTING_DISC_VALUE, (float) response.getFirst_time_offer());
        editor.putInt(KEY_CUSTOMER_IS_PROMO_CODE_ENABLE, response.getEnabled_referral_code());
        editor.putBoolean(KEY_CUSTOMER_SHOW_FREE_PARKING, response.isShow_free_parking());


        editor.putBoolean(KEY_CUSTOMER_ENABLE_SECOND_ADDRESS, response.isEnable_second_address());
        editor.putBoolean(KEY_CUSTOMER_ENABLE_THIRD_ADDRESS, response.isEnable_third_address());
        editor.putBoolean(KEY_CUSTOMER_MULTIPLE_BOOKINGS, response.isMultiple_bookings());


        editor.putString(KEY_CUSTOMER_ADDRESS_LABEL, response.getFirst_address_label());
        editor.putString(KEY_CUSTOMER_SECOND_ADDRESS_LABEL, response.getSecond_address_label());
        editor.putString(KEY_CUSTOMER_THIRD_ADDRESS_LABEL, response.getThird_address_label());
        editor.putString(KEY_CUSTOMER_UPLOAD_TEXT_NOTE, response.getUpload_text_note());
        editor.putBoolean(KEY_CUSTOMER_SHOW_CONTRACTOR_NAME, response.isShow_contractor_name());

        // The location interval, its unit and the minimum cancellation time are kept as strings,
        // exactly as the response returns them.
        editor.putString(KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_EVERY, response.getSend_fieldworker_location_every());
        editor.putString(KEY_CUSTOMER_SEND_FIELDWORKER_LOCATION_TIME_UNIT, response.getSend_fieldworker_location_time_unit());
        editor.putBoolean(KEY_CUSTOMER_ALLOW_MINIMUM_TIME_REQUIRED_BEFORE_CANCELATION, response.isAllow_minimum_time_required_before_cancelation());
        editor.putString(KEY_CUSTOMER_CANCEL_TEXT_FOR_CUSTOMER, response.getCancel_text_for_customer());
        editor.putBoolean(KEY_CUSTOMER_AT_LEAST_ONE_PROPERTY_REQUIRED, response.isAt_least_one_property_required());
        editor.putString(KEY_CUSTOMER_MIN_TIME_REQUIRED_FOR_CANCELATION, response.getMin_time_required_for_cancelation());


        // Each static path is replaced only when the server sends a non-empty value, so an empty
        // or missing value keeps the previous in-memory path.
        if (response.getAttachments_path() != null && !response.getAttachments_path().equalsIgnoreCase(""))
            RequestWrapper.FILES_SERVER_PATH = response.getAttachments_path();
        if (response.getAttachments_path() != null && !response.getAttachments_path().equalsIgnoreCase(""))
            RequestWrapper.FILES_SERVER_PATH = response.getAttachments_path();
        if (response.getImage_attachment() != null && !response.getImage_attachment().equalsIgnoreCase(""))
            Constants.IMAGE_ATTACHMENT = response.getImage_attachment();
        if (response.getCompany_image_attachment() != null && !response.getCompany_image_attachment().equalsIgnoreCase(""))
            Constants.COMPANY_IMAGE_ATTACHMENT = response.getCompany_image_attachment();
        if (response.getAudio_attachment() != null && !response.getAudio_attachment().equalsIgnoreCase(""))
            Constants.AUDIO_ATTACHMENT = response.getAudio_attachment();
        if (response.getFiles_attachment() != null && !response.getFiles_attachment().equalsIgnoreCase(""))
            Constants.FILES_ATTACHMENT = response.getFiles_attachment();
        if (response.getUser_attachment() != null && !response.getUser_attachment().equalsIgnoreCase(""))
            Constants.USER_ATTACHMENT = response.getUser_attachment();
        if (response.getCustomers_pic_attachment() != null && !response.getCustomers_pic_attachment().equalsIgnoreCase(""))
            Constants.CUSTOMERS_PIC_ATTACHMENT = response.getCustomers_pic_attachment();
        if (response.getCustomer_property_attachment() != null && !response.getCustomer_property_attachment().equalsIgnoreCase(""))
            Constants.CUSTOMER_PROPERTY_ATTACHMENT = response.getCustomer_property_attachment();

        // The paths are saved from the static fields after those updates. Each stored path is
        // therefore either the new server value or the one already in memory, and the file matches
        // the statics.
        editor.putString(KEY_CUSTOMER_ATTACHMENTS_PATH, RequestWrapper.FILES_SERVER_PATH);
        editor.putString(KEY_CUSTOMER_IMAGE_ATTACHMENT, Constants.IMAGE_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_COMPANY_IMAGE_ATTACHMENT, Constants.COMPANY_IMAGE_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_AUDIO_ATTACHMENT, Constants.AUDIO_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_FILES_ATTACHMENT, Constants.FILES_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_USER_ATTACHMENT, Constants.USER_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_CUSTOMERS_PIC_ATTACHMENT, Constants.CUSTOMERS_PIC_ATTACHMENT);
        editor.putString(KEY_CUSTOMER_PROPERTY_ATTACHMENT, Constants.CUSTOMER_PROPERTY_ATTACHMENT);

        editor.putBoolean(KEY_CUSTOMER_ALLOW_CUSTOMERS_TIP, response.isAllow_customers_tip());
        editor.putString(KEY_CUSTOMER_TIP_MESSAGE, response.getTip_message());
        editor.putBoolean(KEY_CUSTOMER_IS_SHOW_CUSTOMER_FORMS, response.isShow_customer_forms());


        // The symbol falls back to the acronym when it is null or blank. For example, symbol " "
        // with acronym "AUD" stores "AUD" as the symbol. If both are missing, the acronym is
        // written as it is, and a null removes the key.
        if (response.getCurrency_symbol() != null && !response.getCurrency_symbol().trim().equalsIgnoreCase("")) {
            editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, response.getCurrency_symbol());
        } else {
            editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_SYMBOL, response.getCurrency_acronym());
        }
        // The acronym is written only when it is non-blank, so a missing acronym keeps the
        // previously stored one.
        if (response.getCurrency_acronym() != null && !response.getCurrency_acronym().trim().equalsIgnoreCase("")) {
            editor.putString(KEY_CUSTOMER_SETTING_CURRENCY_ACRONYM, response.getCurrency_acronym());
        }


        editor.putString(KEY_CUSTOMER_SETTING_API_LOGIN_KEY, response.getApiLoginId());
        editor.putString(KEY_CUSTOMER_SETTING_PUBLIC_API_KEY, response.getPublicAPIKey());

        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_PAYMENT_GATEWAY, response.getPayment_gateway());
        editor.putInt(KEY_CUSTOMER_SETTING_COMPANY_GATEWAY_PAYMENT_ID, response.getGateway_payment_id());
        editor.putString(KEY_CUSTOMER_SETTING_PAYMENT_METHODS_MESSAGE, response.getNew_payment_methods_page_message());
        editor.putBoolean(KEY_CUSTOMER_SURCHARGE_ENABLED, response.isSurcharge_enabled());


        editor.putString(KEY_CUSTOMER_SETTING_GOOGLE_MAP_API_KEY, response.getGoogle_maps_api_key_for_mobile());


        editor.putBoolean(KEY_CUSTOMER_VIEW_PAYMENT_FORM, response.isView_payment_form());

        // These defaults apply when the response has no selected payment terms: an empty name and
        // type and an amount of 0.
        String payment_type_name = "";
        double payment_amount = 0;
        String payment_type = "";

        if (response.getPayment_terms_selected() != null) {
            payment_type_name = response.getPayment_terms_selected().getPayment_type_name();
            payment_amount = response.getPayment_terms_selected().getPayment_amount();
            payment_type = response.getPayment_terms_selected().getPayment_type();
        }
        editor.putString(KEY_CUSTOMER_PAYMENT_TYPE_NAME, payment_type_name);
        editor.putString(KEY_CUSTOMER_PAYMENT_TYPE, payment_type);
        // Utils.putDouble returns an editor, and the result is reassigned so that later puts and
        // the final apply go through the editor it hands back.
        editor = Utils.putDouble(editor, KEY_CUSTOMER_PAYMENT_AMOUNT, payment_amount);
        // A non-empty server timezone is stored and also made the app's default through
        // MainApplication. Otherwise the timezone from getDateTime_format() is stored and the
        // default is left unchanged.
        if (response.getTimezone() != null && !response.getTimezone().equalsIgnoreCase("")) {
            editor.putString(KEY_CUSTOMER_SETTING_TIME_ZONE, response.getTimezone());
            if (!response.getTimezone().equalsIgnoreCase(""))
                MainApplication.setDefaultTimeZoneFromUser(response.getTimezone());
        } else {
            // getDateTime_format() is dereferenced here and in the two lines after the if, so a
            // response without it throws before apply.
            editor.putString(KEY_CUSTOMER_SETTING_TIME_ZONE, response.getDateTime_format().getTime_zone());
        }
        editor.putString(KEY_CUSTOMER_SETTING_DATE_FORMAT, response.getDateTime_format().getDate_format());
        editor.putString(KEY_CUSTOMER_SETTING_TIME_FORMAT, response.getDateTime_format().getTime_format());
        // Both puts use the same key. Within one editor the later put replaces the earlier one, so
        // the saved language is the one LocaleManager returns for the context.
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_LANGUAGE, Constants.DEFAULT_LANGUAGE);
        editor.putString(KEY_CUSTOMER_SETTING_COMPANY_LANGUAGE, LocaleManager.getLanguagePref(context));
        // The four service-list display settings use the un-prefixed public constants declared
        // above as their keys.
        editor.putBoolean(NEW_SERVICE_VIEW_DISPLAY_TYPE, response.isShow_service_description_on_the_image_in_app());
        editor.putBoolean(SHOW_SEARCH_ICON_IN_SERVICE_LIST, response.isShow_service_search_bar_in_app());
        editor.putBoolean(SHOW_SERVICE_MIN_PRICE, response.isShow_service_min_price());
        editor.putString(WORKERS_NAME_SINGULAR, response.getWorkers_name_singular());
        editor.apply();

    }


    /**
     * Wipes the whole un_finished_quote file, not just the quote entry.
     */
    public static void clearTempUnFinishedQuote(Context context) {
        try {
            Log.i("ssssssssss", "clearTempService: ");
            SharedPreferences sharedPreferences = context.getSharedPreferences("un_finished_quote", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Snapshots the current draft booking. Address fields are copied from the static
     * CustomerUtils.newBooking, which must be non-null, into a BookingAddress. The services and
     * property lists go into a Bundle with it, and the Bundle is flattened to bytes,
     * Base64-encoded and stored as one string. The file is cleared first, so only this snapshot
     * remains.
     */
    public static void saveTempUnFinishedQuote(Context context, ArrayList<NewBookingServices> bookingServices) {
        clearTempUnFinishedQuote(context);
        SharedPreferences sharedPref = context.getSharedPreferences("un_finished_quote", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        BookingAddress bookingAddress = new BookingAddress();
        bookingAddress.setId(CustomerUtils.newBooking.getAddressID());
        bookingAddress.setBooking_address(CustomerUtils.newBooking.getBookingStreet());
        bookingAddress.setUnit_lot_number(CustomerUtils.newBooking.getBookingUnitNumber());
        bookingAddress.setState(CustomerUtils.newBooking.getBookingState());
        bookingAddress.setPostcode(CustomerUtils.newBooking.getBookingPostCode());
        bookingAddress.setStreet_address(CustomerUtils.newBooking.getBookingStreetName());
        bookingAddress.setStreet_number(CustomerUtils.newBooking.getBookingStreetNumber());
        bookingAddress.setSuburb(CustomerUtils.newBooking.getBookingSubUrb());
        bookingAddress.setCountry_code(CustomerUtils.newBooking.getBookingCountryCode());
        bookingAddress.setLat(CustomerUtils.newBooking.getBookingLatitude());
        bookingAddress.setLon(CustomerUtils.newBooking.getBookingLongitude());

        // Readers of the Bundle from getTempUnFinishedQuote must use these same keys. The address
        // is stored as a Serializable and the lists as Parcelable lists.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("bookingService", bookingServices);
        bundle.putSerializable("bookingAddress", bookingAddress);
        bundle.putParcelableArrayList("customerProperty", CustomerUtils.newBooking.getNewCustomerProperty());
        bundle.putParcelableArrayList("customerPropertyView", CustomerUtils.newBooking.getCustomerProperities());

        byte[] bytes = bundleToBytes(bundle);
        String bundle_encode = Base64.encodeToString(bytes, Base64.DEFAULT);
        // commit writes to disk synchronously, unlike the apply used elsewhere, so the snapshot is
        // on disk when this returns. The earlier clear and this write go through the same
        // in-memory preferences in order, so the clear cannot erase the new data.
        editor.putString("un_finished_quote_data", bundle_encode).commit();
    }


    /**
     * Returns null when no snapshot is stored; otherwise decodes the Base64 text and unflattens
     * the Bundle. The context's class loader lets the Bundle rebuild the app's own Parcelable and
     * Serializable types.
     */
    public static Bundle getTempUnFinishedQuote(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("un_finished_quote", Context.MODE_PRIVATE);
        String encode_data = sharedPref.getString("un_finished_quote_data", "");
        if (TextUtils.isEmpty(encode_data))
            return null;

        return bytesToBundle(Base64.decode(encode_data, Base64.DEFAULT), context);
    }

    /**
     * Writes the bundle into a pooled Parcel and copies out its raw bytes before recycle returns
     * the Parcel to the pool. The Parcel must not be used after recycle.
     */
    public static byte[] bundleToBytes(Bundle data) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(data);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * unmarshall leaves the read position at the end of the data, so it is reset to 0 before
     * readBundle. Without that reset, readBundle would start past the data and find nothing to
     * read.
     */
    public static Bundle bytesToBundle(byte[] bytes, Context context) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(context.getClassLoader());
        parcel.recycle();
        return bundle;
    }
}
