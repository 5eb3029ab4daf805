package au.jallemex.app.Utils;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.office.activity.OfficeUserActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers of the field-worker app: formats, booking rules, phone numbers, JSON for the
 * server, sync and logout, plus the state of the new-booking wizard.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * The "type" of every server response; the screens switch on success and error.
     */
    public enum MessageType {
        success,
        error,
        warning,
        info
    }

    /**
     * The worker's conversations as the server last listed them (BottomBarMessagesActivity), and
     * the messages in them not read yet (the dashboard's Messages badge).
     */
    public enum Messages {
        INSTANCE;

        private List<BookingDiscussionResultObject> conversations = new ArrayList<>();

        /**
         * The unread messages of the conversations last loaded.
         */
        public int getCount() {
            int count = 0;
            for (BookingDiscussionResultObject conversation : conversations) {
                count += conversation.getUnread();
            }
            return count;
        }

        /**
         * Loads the conversations from the server (page 0: all of them), then counts as getCount.
         */
        public int getCount(int page) {
            getConversations();
            return getCount();
        }

        /**
         * Loads the conversations from the server; they stay as they were when it can't be reached.
         */
        public List<BookingDiscussionResultObject> getConversations() {
            BookingDiscussionResponse response = RequestWrapper.getConversations();
            if (response != null && response.getAuthrezed() && response.getResult() != null) {
                conversations = response.getResult();
            }
            return conversations;
        }
    }

    /**
     * The customer the new booking is made for.
     */
    public static class NewBookingCustomer {
        private final int customerId;

        public NewBookingCustomer(int customerId) {
            this.customerId = customerId;
        }

        public int getCustomerId() {
            return customerId;
        }
    }

    /**
     * Folder under the cache directory that holds images compressed for upload.
     */
    public static final String COMPRESSED_IMAGES_FOLDER = "compressed_images";
    private static final String SYNC_PREFERENCES = "SYNCED";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    // New booking wizard: the booking being built, its services and, per service id, the position
    // in newBookingServicesList of a service whose quote was left unfinished.
    public static NewBooking newBooking = new NewBooking();
    public static ArrayList<NewBookingServices> newBookingServicesList = new ArrayList<>();
    public static HashMap<Integer, Integer> UnfinishedQuote = new HashMap<>();
    public static NewBookingCustomer response;

    // Totals of the day shown on the dashboard, refreshed by BookingDashboard.
    public static int BookingCount = 0;
    public static double totalCost = 0.0;

    public static final DecimalFormat precision = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    public static final DecimalFormat precision2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    public static final DecimalFormat precision5 = new DecimalFormat("0.#####", DecimalFormatSymbols.getInstance(Locale.US));

    // These follow the process default time zone at each call, which changes with the user's zone.
    public static final SimpleDateFormat sdfDate = defaultZoneFormat("yyyy-MM-dd");
    public static final SimpleDateFormat sdfDateCalenderFormat = defaultZoneFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat sdfDayMonth = defaultZoneFormat("d MMM");
    public static final SimpleDateFormat sdfDateTime12hours = defaultZoneFormat("yyyy-MM-dd hh:mm a");
    public static final SimpleDateFormat sdfDateTime24hours = defaultZoneFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat sdfDateTime24hoursWithSecond = defaultZoneFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat sdfDateTimeToSend = defaultZoneFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat sdfDateToSend = defaultZoneFormat("yyyy-MM-dd");
    public static final SimpleDateFormat sdfTimeSecToSend = defaultZoneFormat("HH:mm:ss");
    public static final SimpleDateFormat sdfTime12Hours = defaultZoneFormat("hh:mm a");
    public static final SimpleDateFormat sdfTime24hours = defaultZoneFormat("HH:mm");
    // The "Local" formats keep the zone their caller sets, such as a virtual booking's zone.
    public static final SimpleDateFormat sdfDateTime24hoursLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat sdfDateTimeToSendLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat sdfDateToSendLocal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat sdfTimeSecToSendLocal = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private static SimpleDateFormat defaultZoneFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US) {
            @Override
            public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                setTimeZone(TimeZone.getDefault());
                return super.format(date, toAppendTo, pos);
            }

            @Override
            public Date parse(String text, ParsePosition pos) {
                setTimeZone(TimeZone.getDefault());
                return super.parse(text, pos);
            }
        };
    }

    // ----- dates and times

    /**
     * The user's date format; the long form spells out the week day and month.
     */
    public static SimpleDateFormat getDateFormat(boolean longForm) {
        if (longForm) {
            return defaultZoneFormat("EEEE, d MMMM yyyy");
        }
        if (MainApplication.sdfDateFormat == null) {
            MainApplication.setDateFormat();
        }
        return MainApplication.sdfDateFormat;
    }

    public static SimpleDateFormat getTimeFormat() {
        if (MainApplication.sdfTimeFormat == null) {
            MainApplication.setDateFormat();
        }
        return MainApplication.sdfTimeFormat;
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the day of date falls on or between the days of start and end.
     */
    public static boolean isBetweenDays(Date date, Date start, Date end) {
        if (date == null || start == null || end == null) {
            return false;
        }
        return isSameDay(date, start) || isSameDay(date, end) || (date.after(start) && date.before(end));
    }

    /**
     * How long ago, e.g. "5 minutes ago".
     */
    public static String getUpdateTime(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * How long ago the bookings were last synced, "" before the first sync.
     */
    public static String changeLastUpdateTime() {
        long lastUpdate = MainApplication.getContext().getSharedPreferences(SYNC_PREFERENCES, Context.MODE_PRIVATE).getLong(KEY_LAST_UPDATE_TIME, 0);
        return lastUpdate == 0 ? "" : getUpdateTime(lastUpdate);
    }

    /**
     * Bookings are refreshed together by the sync, so a booking was last updated by the last sync.
     */
    public static String getBookingLastUpdateTime(int bookingId) {
        return changeLastUpdateTime();
    }

    /**
     * Minutes in the given quantity of a time unit ("minute", "hour", "day", "week"); an unknown
     * unit counts as hours.
     */
    public static int convertDecimalToTime(String unit, double value) {
        String name = unit == null ? "" : unit.trim().toLowerCase(Locale.US);
        double minutes;
        if (name.startsWith("min")) {
            minutes = value;
        } else if (name.startsWith("day")) {
            minutes = value * 24 * 60;
        } else if (name.startsWith("week")) {
            minutes = value * 7 * 24 * 60;
        } else {
            minutes = value * 60;
        }
        return (int) Math.round(minutes);
    }

    /**
     * Minutes as hours and minutes, e.g. 150 gives "2 h 30 min".
     */
    public static String getDurationByUnit(int minutes) {
        Context context = MainApplication.getContext();
        int hours = minutes / 60;
        int rest = minutes % 60;
        if (hours > 0 && rest > 0) {
            return hours + context.getString(R.string.hours) + rest + context.getString(R.string.minute);
        } else if (hours > 0) {
            return (hours + context.getString(R.string.hours)).trim();
        }
        return rest + context.getString(R.string.minute);
    }

    // ----- numbers and text

    public static double ParseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int ParseInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The first number in the text, e.g. 1250.5 from "1,250.50 sqm"; 0 when there is none.
     */
    public static double tokenizeNumber(String text) {
        if (text == null) {
            return 0;
        }
        Matcher matcher = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text.replace(",", ""));
        if (matcher.find()) {
            return Double.parseDouble(matcher.group());
        }
        return 0;
    }

    /**
     * The unit that follows the number in a quantity, e.g. "hour" from "2.5 hour".
     */
    public static String getUnitFromPriceQuantity(String quantity) {
        if (quantity == null) {
            return "";
        }
        return quantity.trim().replaceFirst("^-?[0-9.,]+", "");
    }

    public static double roundTwoDecimals(double value) {
        return Math.round(value * 100) / 100.0;
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static SharedPreferences.Editor putDouble(SharedPreferences.Editor editor, String key, double value) {
        return editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    public static String capitalizeEachWord(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String word : text.trim().toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Escapes the characters that have a meaning in HTML, as the server stores text. Null stays
     * null.
     */
    public static String fixRequestObjects(String text) {
        if (text == null) {
            return null;
        }
        return TextUtils.htmlEncode(text);
    }

    /**
     * Turns the escaped characters in text from the server back into plain characters.
     */
    public static String decodeRequestObjects(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&#039;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    public static boolean isValidEmail(String email) {
        return email != null && !email.trim().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The currency symbol of the company, which the server sends as HTML (e.g. "&#36;").
     */
    public static Spanned setCurrency() {
        String symbol;
        User user = MainApplication.getLoginUser();
        if (user != null) {
            symbol = user.getCurrency_symbol();
        } else {
            symbol = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("currency_symbol", "");
        }
        return fromHtml(symbol);
    }

    /**
     * The visits count as HTML, e.g. "<b>3</b> Visits".
     */
    public static String getCountVisit(int count) {
        return MainApplication.getContext().getString(count == 1 ? R.string.utils_count_visit : R.string.utils_count_visits, count);
    }

    /**
     * Joins a server path to its base with one slash. A full URL is kept as it is, and an empty
     * path gives null, which Picasso shows as its error image.
     */
    public static String getLink(String base, String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://") || base == null) {
            return path;
        }
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    // ----- phone numbers, stored as "+<country code> <number>"

    public static String saveMobileNumber(String countryCode, String number) {
        if (number == null || number.trim().isEmpty()) {
            return "";
        }
        String code = countryCode == null ? "" : countryCode.trim().replace("+", "");
        if (code.isEmpty() || code.equals("0")) {
            return number.trim();
        }
        return "+" + code + " " + number.trim();
    }

    /**
     * Splits a stored number into { country code, number }, or { number } when it has no country
     * code.
     */
    public static String[] fixViewMobilePhoneNumber(String storedNumber) {
        String value = storedNumber == null ? "" : storedNumber.trim();
        if (value.startsWith("+") && value.contains(" ")) {
            String[] parts = value.split(" ", 2);
            return new String[]{parts[0].substring(1), parts[1].trim()};
        }
        return new String[]{value};
    }

    public static String fixViewMobilePhoneNumberString(String storedNumber) {
        String[] parts = fixViewMobilePhoneNumber(storedNumber);
        return parts.length > 1 ? "+" + parts[0] + " " + parts[1] : parts[0];
    }

    /**
     * Marks the rows whose number the server refused and shows its messages. The errors are keyed
     * by form field: mobile1-3, phone1-3 and fax, counted in list order per type.
     */
    public static void validationsForNumbers(Map<String, String> errors, List<ContactNumber> numbers, final RecyclerView recyclerView) {
        if (errors == null || numbers == null) {
            return;
        }
        int mobiles = 0;
        int phones = 0;
        StringBuilder messages = new StringBuilder();
        for (ContactNumber number : numbers) {
            String field;
            if (number.getType() == ContactNumber.Type.MOBILE) {
                field = "mobile" + (++mobiles);
            } else if (number.getType() == ContactNumber.Type.PHONE) {
                field = "phone" + (++phones);
            } else {
                field = "fax";
            }
            String error = errors.get(field);
            number.setError(error != null);
            if (error != null) {
                if (messages.length() > 0) {
                    messages.append("\n");
                }
                messages.append(error);
            }
        }
        if (recyclerView != null) {
            // The screens call this from their request thread: the list is redrawn on its own.
            final String shown = messages.toString();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    if (!shown.isEmpty()) {
                        MsgWrapper.showSnackBar(recyclerView, shown);
                    }
                }
            });
        }
    }

    // ----- booking rules and address

    /**
     * The full street address of a booking is shown once it is assigned to the field worker and
     * none of its visits waits to be accepted; until then only suburb, postcode and state.
     */
    public static boolean addressRules(Booking booking) {
        return booking != null && !booking.isJob_request() && !BookingMultipleDays.getAcceptAndReject(booking.getId());
    }

    /**
     * A completed or failed booking is closed: editing it needs access granted by the office.
     */
    public static boolean editRulesNew(Booking booking) {
        if (booking == null || booking.getStatus() == null) {
            return false;
        }
        Context context = MainApplication.getContext();
        return !booking.getStatus().equalsIgnoreCase(context.getString(R.string.booking_stauts_captial_letters_completed))
                && !booking.getStatus().equalsIgnoreCase(context.getString(R.string.booking_stauts_captial_letters_failed));
    }

    /**
     * The booking's address as one line, e.g. "3, 12 Main St Bondi 2026 NSW", shown in textView
     * when given; layout is hidden when there is no address. Without fullAddress the address rules
     * decide whether unit and street are included.
     */
    public static String setAddress(Booking booking, View layout, TextView textView, boolean fullAddress) {
        StringBuilder address = new StringBuilder();
        if (booking != null) {
            if (fullAddress || addressRules(booking)) {
                if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().isEmpty()) {
                    address.append(decodeRequestObjects(booking.getUnit_lot_number().trim())).append(", ");
                }
                appendPart(address, booking.getStreet_number());
                appendPart(address, booking.getStreet_address());
            }
            appendPart(address, booking.getSuburb());
            appendPart(address, booking.getPostcode());
            appendPart(address, booking.getState());
        }
        String result = address.toString().trim();
        if (textView != null) {
            textView.setText(result);
        }
        if (layout != null) {
            layout.setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return result;
    }

    private static void appendPart(StringBuilder address, String part) {
        if (part != null && !part.trim().isEmpty()) {
            address.append(decodeRequestObjects(part.trim())).append(" ");
        }
    }

    /**
     * Distances are shown in miles where the company's country uses them, otherwise in km.
     */
    private static boolean isMilesCountry() {
        User user = MainApplication.getLoginUser();
        String country = user != null ? user.getCountry_code() : null;
        return country != null && (country.equalsIgnoreCase("US") || country.equalsIgnoreCase("GB")
                || country.equalsIgnoreCase("UK") || country.equalsIgnoreCase("LR") || country.equalsIgnoreCase("MM"));
    }

    /**
     * A distance in km expressed in the unit of getDistanceUnit.
     */
    public static double convertKmToMiles(double km) {
        return isMilesCountry() ? km * 0.621371 : km;
    }

    public static String getDistanceUnit() {
        return MainApplication.getContext().getString(isMilesCountry() ? R.string.utils_distance_miles : R.string.utils_distance_km);
    }

    /**
     * Keeps one dashboard row per visit (or per booking and start time for rows without a visit),
     * in the original order.
     */
    public static List<BookingDashboard> removeDuplicationsItems(List<BookingDashboard> bookingDashboards) {
        LinkedHashMap<String, BookingDashboard> unique = new LinkedHashMap<>();
        for (BookingDashboard bookingDashboard : bookingDashboards) {
            String key;
            if (bookingDashboard.getBookingMultipleDays() != null) {
                key = "visit_" + bookingDashboard.getBookingMultipleDays().getId();
            } else {
                key = "booking_" + bookingDashboard.getBooking_id() + "_" + (bookingDashboard.getStart_date() != null ? bookingDashboard.getStart_date().getTime() : 0);
            }
            if (!unique.containsKey(key)) {
                unique.put(key, bookingDashboard);
            }
        }
        return new ArrayList<>(unique.values());
    }

    // ----- JSON for the server

    /**
     * The visits answered with one accept or decline: {"visit_status", "all_visits", "visits":
     * [{"id", "is_base", "service_id", "clone", "visit_status"}]}.
     */
    public static JSONObject getJsonObjectVisitStatus(List<BookingMultipleDays> visits, String status, boolean allVisits) {
        JSONObject visitStatus = new JSONObject();
        try {
            JSONArray visitsArray = new JSONArray();
            if (visits != null) {
                for (BookingMultipleDays visit : visits) {
                    JSONObject visitObject = new JSONObject();
                    visitObject.put("id", visit.getId());
                    visitObject.put("is_base", visit.is_base());
                    visitObject.put("service_id", visit.getService_id());
                    visitObject.put("clone", visit.getClone());
                    visitObject.put("visit_status", status);
                    visitsArray.put(visitObject);
                }
            }
            visitStatus.put("visit_status", status);
            visitStatus.put("all_visits", allVisits);
            visitStatus.put("visits", visitsArray);
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return visitStatus;
    }

    /**
     * The answers to booking questions as sent to the server, texts escaped.
     */
    public static JSONArray getAnswersToSave(ArrayList<UpdateBookingAnswer> answers) {
        JSONArray answersArray = new JSONArray();
        if (answers == null) {
            return answersArray;
        }
        try {
            for (UpdateBookingAnswer answer : answers) {
                JSONObject answerObject = new JSONObject();
                answerObject.put("update_booking_question_id", answer.getQuestion_id());
                answerObject.put("form_id", answer.getForm_id());
                answerObject.put("question_type", answer.getQuestion_type() != null ? answer.getQuestion_type().name() : null);
                answerObject.put("answer", fixRequestObjects(answer.getAnswers()));
                answerObject.put("answer_text", fixRequestObjects(answer.getAnswer_text()));
                answersArray.put(answerObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return answersArray;
    }

    // ----- sync, profile and logout

    /**
     * Pulls what changed on the server: the company flags, the updated bookings and any booking
     * pages still to download. Runs on the calling thread, which must not be the UI thread.
     */
    public static void getSyncData() {
        syncData(MainApplication.getContext());
    }

    private static void syncData(Context context) {
        if (!MainApplication.isConnected || MainApplication.getLoginUser() == null) {
            return;
        }
        HelloActivity.saveFlags();
        HelloActivity.saveUpdatedBooking();
        GetDataByCount.runService(context);
        SharedPreferences.Editor editor = context.getSharedPreferences(SYNC_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * A push message means the server has news; the sync runs on its own thread so the message
     * handler returns at once.
     */
    public static void getSyncDataForGSMNotification(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncData(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    /**
     * Downloads the profile again and returns the one held afterwards, which is still the earlier
     * one when the download failed.
     */
    public static ProfileResponse getProfileResponse() {
        HelloActivity.saveProfileData();
        return ProfileSignelton.INSTANCE.getProfileResponse();
    }

    /**
     * Signs the field worker out: stops the background work, empties the local database and the
     * sync state, then opens the login screen, or the office screen when switching to the office
     * user. switchToCustomer asks the login screen for the customer login.
     */
    public static void logOutUser(boolean switchToOfficeUser, boolean sessionExpired, boolean switchToCustomer) {
        Context context = MainApplication.getContext();
        try {
            GetDataByCount.stopService(context);
            context.stopService(new Intent(context, TrackingServiceNew.class));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            clearDatabase();
            for (String name : new String[]{SYNC_PREFERENCES, "COUNT", "lock_screen_arrive_now", "accept_decline_alarm",
                    "prev_day_alarm", "contractor_agreement_change", "diff_time_zone"}) {
                context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        MainApplication.setLoginUser(null);
        ProfileSignelton.INSTANCE.setProfileResponse(null);

        Intent intent;
        if (switchToOfficeUser) {
            intent = new Intent(context, OfficeUserActivity.class);
            intent.putExtra("url", RequestWrapper.FILE_PATH);
        } else {
            intent = new Intent(context, LoginActivity.class);
            intent.putExtra("switch_to_customer", switchToCustomer);
            intent.putExtra("session_expired", sessionExpired);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.finish();
        }
    }

    /**
     * Empties every table the application opened a DAO for, except the on-boarding state and the
     * customer's place history, which belong to the device rather than to the account.
     */
    private static void clearDatabase() throws Exception {
        for (Field field : MainApplication.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Dao.class.isAssignableFrom(field.getType())
                    && !field.getName().equals("appOnBoardingDao") && !field.getName().equals("customerPlaceHistoryDao")) {
                Dao<?, ?> dao = (Dao<?, ?>) field.get(null);
                if (dao != null) {
                    TableUtils.clearTable(dao.getConnectionSource(), dao.getDataClass());
                }
            }
        }
    }

    // ----- images and files

    /**
     * Deletes the temporary images: the ones compressed for upload and the signatures saved
     * before Android Q.
     */
    public static void deleteImages() {
        Context context = MainApplication.getContext();
        deleteFilesIn(new File(context.getCacheDir(), COMPRESSED_IMAGES_FOLDER));
        deleteFilesIn(new File(new File(Environment.getExternalStorageDirectory().getPath(), context.getString(R.string.folder_app_name)), "Images"));
    }

    private static void deleteFilesIn(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                Log.w(TAG, "deleteImages: could not delete " + file.getPath());
            }
        }
    }

    public static int getOrientationFromExif(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            return exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    static int exifToDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * A map pin in the given colour with a white dot.
     */
    public static Bitmap getMarkerBitmapFromView(int color) {
        int width = dp2pxInt(30);
        int height = dp2pxInt(42);
        float radius = width / 2f;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        Path pin = new Path();
        pin.addCircle(radius, radius, radius, Path.Direction.CW);
        pin.moveTo(radius * 0.25f, radius * 1.6f);
        pin.lineTo(radius * 1.75f, radius * 1.6f);
        pin.lineTo(radius, height);
        pin.close();
        canvas.drawPath(pin, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius * 0.4f, paint);
        return bitmap;
    }

    /**
     * The address at a point, from the device's geocoder; null when none is found.
     */
    public static Address getAddress(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    // ----- device and services

    public static String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainApplication.getContext()) == ConnectionResult.SUCCESS;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ----- views

    public static int dp2pxInt(int dp) {
        return Math.round(dpToPx(dp));
    }

    public static float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static void hideMyKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the keyboard for the focused field of the screen in front.
     */
    public static void showMyKeyboard() {
        if (MainApplication.sLastActivity == null) {
            return;
        }
        View focused = MainApplication.sLastActivity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) MainApplication.sLastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && focused != null) {
            imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Focuses the field and opens the keyboard once the field is on screen.
     */
    public static void showMyKeyboard(final EditText editText) {
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }

    /**
     * Enables the view again a moment later, so a quick second tap does not act twice.
     */
    public static void enableClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);
    }

    public static void setHardwareAcceleratedON(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    public static void setMarginTop(ViewGroup.MarginLayoutParams layoutParams, int marginTop) {
        layoutParams.topMargin = marginTop;
    }

    /**
     * Where the view is on the screen.
     */
    public static Rect locateView(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * A darker shade of the colour, for the status bar above a bar in that colour.
     */
    public static int changeStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A rounded button background in the colour, darker while pressed and faded while disabled.
     */
    public static StateListDrawable setBackgroundColor(int color) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, roundedRect(changeStatusBarColor(color)));
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, roundedRect(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color))));
        stateListDrawable.addState(new int[]{}, roundedRect(color));
        return stateListDrawable;
    }

    public static void setBackgroundColor(TextView textView, int color) {
        textView.setBackground(setBackgroundColor(color));
    }

    /**
     * A rounded outline in the colour around the view.
     */
    public static void setBorderColor(View view, int color) {
        GradientDrawable border = roundedRect(Color.TRANSPARENT);
        border.setStroke(dp2pxInt(1), color);
        view.setBackground(border);
    }

    private static GradientDrawable roundedRect(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(4));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Draws the am/pm marker of each time smaller than its digits.
     */
    public static void setSpan(TextView... timeViews) {
        for (TextView timeView : timeViews) {
            String text = timeView.getText().toString();
            String lower = text.toLowerCase(Locale.US);
            int marker = Math.max(lower.lastIndexOf("am"), lower.lastIndexOf("pm"));
            if (marker > 0 && marker == text.length() - 2) {
                SpannableString spannable = new SpannableString(text);
                spannable.setSpan(new RelativeSizeSpan(0.7f), marker, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                timeView.setText(spannable);
            }
        }
    }
}
