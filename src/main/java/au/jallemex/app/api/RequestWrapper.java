/*
 * Wraps the app's HTTP calls to one server. Each public method fills a form of named string
 * fields. The private post overloads add the signed-in user's access token unless the form already
 * has one, send the request through MainApplication.client, and turn the answer into a response
 * class with MainApplication.gson. Any failure (no connection, a non-2xx status, an unreadable
 * body) becomes null or false and is logged, so callers check for null instead of catching. Every
 * public call blocks its thread except uploadInputStream, which uploads on its own thread and
 * reports through a callback; the server address is read once into the static path fields that
 * most URLs are built from.
 */
package au.jallemex.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.AddContractorDiscussion;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.CancellationPolicy;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.api.respone.EditBookingResponse;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.api.respone.bookingDetails.BookingContractorPaymentResponse;
import au.jallemex.app.api.respone.customer.AddChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.api.respone.profile.AddEditEmpResponse;
import au.jallemex.app.api.respone.profile.AddSocialNetworksResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.response.CustomerStatesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Only static members, so every call shares the same client, Gson instance and path fields from
 * MainApplication and this class.
 */
public class RequestWrapper {

    private static final String TAG = "RequestWrapper";

    /**
     * Read from the system property once, when the class is first loaded; later changes to the
     * property have no effect. Endpoint paths below have no leading slash, so the value must end
     * with "/" for the joined URLs to be well formed.
     */
    private static final String SERVER = System.getProperty("jallemex.server", "http://127.0.0.1:8080/");

    public static String PROTOCOL_PATH = SERVER.substring(0, SERVER.indexOf("://") + 3);
    public static String SITE = SERVER.substring(SERVER.indexOf("://") + 3);
    /**
     * Computed once from SERVER at class load; reassigning PROTOCOL_PATH or SITE later does not
     * change this field or PHOTO_PATH and FILES_SERVER_PATH below.
     */
    public static String FILE_PATH = SERVER;
    public static String PHOTO_PATH = SERVER + "files/";
    public static String FILES_SERVER_PATH = SERVER + "files/";
    /** The address MainApplication's internet probe asks for an HTTP 204; by default the server's. */
    public static final String INTERNET_PROBE = System.getProperty("jallemex.probe", SERVER + "generate_204");

    /**
     * Maps null to an empty field value, so a null argument is sent as "" instead of the text
     * "null"; other objects such as a JSONArray are sent as their toString form.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Booleans go to the server as "1" or "0"; for example is_brand true is sent as is_brand=1.
     */
    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Sends the request synchronously and returns the body text, or null in three cases: a status
     * outside 2xx, no body, or any exception. Only exceptions reach Crashlytics; bad status codes
     * are only logged. On Android's main thread the call throws NetworkOnMainThreadException,
     * which also lands in the catch and yields null.
     */
    private static String execute(Request request) {
        // try-with-resources closes the response and releases its connection even on early return;
        // the body is read into a string before that happens.
        try (Response response = MainApplication.client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(TAG, request.url() + " answered " + response.code());
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            Log.e(TAG, "request to " + request.url() + " failed", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * FormBody cannot be changed once built, so its fields are copied into a fresh builder in
     * their original order, duplicates included, and the token is appended at the end.
     */
    private static String post(String path, FormBody form) {
        FormBody.Builder builder = new FormBody.Builder();
        boolean hasToken = false;
        // Any field named access_token, even one holding "", blocks the automatic token. For
        // example, changeUserTimeZone with a null token sends access_token= (empty) and the
        // signed-in user's token is not added.
        for (int i = 0; i < form.size(); i++) {
            if (form.name(i).equals("access_token")) {
                hasToken = true;
            }
            builder.add(form.name(i), form.value(i));
        }
        // With nobody signed in (login, password reset) or a user without a token, the form goes
        // out unchanged.
        User user = MainApplication.getLoginUser();
        if (!hasToken && user != null && user.getAccess_token() != null) {
            builder.add("access_token", user.getAccess_token());
        }
        // The URL is rebuilt from the current field values on every call, so a reassigned SITE
        // takes effect on the next request.
        Request request = new Request.Builder()
                .url(PROTOCOL_PATH + SITE + path)
                .post(builder.build())
                .build();
        return execute(request);
    }

    private static String post(String path, FormBody.Builder form) {
        return post(path, form.build());
    }

    /**
     * Returns null for a null body and for JSON that Gson cannot map to type, which also covers
     * malformed text, since JsonSyntaxException is a JsonParseException. Fields of the answer that
     * the class does not declare are ignored by Gson.
     */
    private static <T> T parse(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MainApplication.gson.fromJson(json, type);
        } catch (JsonParseException e) {
            Log.e(TAG, "unreadable answer " + json, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * The common case: send a form, then map the whole answer to one response class; null from
     * either step passes through as null.
     */
    private static <T> T post(String path, FormBody.Builder form, Class<T> type) {
        return parse(post(path, form), type);
    }

    /**
     * The answer's "result" read as type (a list's TypeToken type), or null when there is none or
     * it is unreadable.
     */
    private static <T> T result(String json, Type type) {
        // RuntimeException catches both malformed JSON and an answer that is not an object
        // (getAsJsonObject throws IllegalStateException), so an array or bare string at the top
        // level yields null too.
        try {
            JsonElement result = json == null ? null : JsonParser.parseString(json).getAsJsonObject().get("result");
            // A missing "result" key gives null without calling Gson. An explicit JSON null there
            // is a JsonNull element, which Gson maps to null, so both cases end the same way.
            return result == null ? null : MainApplication.gson.<T>fromJson(result, type);
        } catch (RuntimeException e) {
            Log.e(TAG, "unreadable answer " + json, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * No token is added here when nobody is signed in yet; "os" tells the server which platform is
     * logging in.
     */
    public static LoginResponse login(String email, String password) {
        FormBody.Builder form = new FormBody.Builder()
                .add("email", text(email))
                .add("password", text(password))
                .add("os", "android");
        return post("api/login", form, LoginResponse.class);
    }

    /**
     * Uses LoginResponse as its answer type, like login and changePassword.
     */
    public static LoginResponse resetPasswordByVerification(String email, boolean is_brand) {
        FormBody.Builder form = new FormBody.Builder()
                .add("email", text(email))
                .add("is_brand", flag(is_brand));
        return post("api/password/send-code", form, LoginResponse.class);
    }

    public static MsgTypeResponse checkVerificationCode(String verification_code) {
        FormBody.Builder form = new FormBody.Builder()
                .add("verification_code", text(verification_code));
        return post("api/password/check-code", form, MsgTypeResponse.class);
    }

    /**
     * universal_login is sent as its decimal text, for example 1 becomes "1", not through flag.
     */
    public static LoginResponse changePassword(String new_password, String verification_code, int universal_login) {
        FormBody.Builder form = new FormBody.Builder()
                .add("new_password", text(new_password))
                .add("verification_code", text(verification_code))
                .add("universal_login", "" + universal_login);
        return post("api/password/change", form, LoginResponse.class);
    }

    public static DateSettingResponse getDateTimeSettings() {
        return post("api/user/date-time-settings", new FormBody.Builder(), DateSettingResponse.class);
    }

    /**
     * The caller's token is used, and because the form now holds an access_token, post will not
     * add the signed-in user's.
     */
    public static MsgTypeResponse changeUserTimeZone(String timezone, String access_token) {
        FormBody.Builder form = new FormBody.Builder()
                .add("timezone", text(timezone))
                .add("access_token", text(access_token));
        return post("api/user/timezone", form, MsgTypeResponse.class);
    }

    /**
     * Returns the raw answer text, not a parsed object; null means the request failed.
     */
    public static String getTwilioAccessToken(String access_token, int customer_id, String user_role, int is_office_user) {
        FormBody.Builder form = new FormBody.Builder()
                .add("access_token", text(access_token))
                .add("customer_id", "" + customer_id)
                .add("user_role", text(user_role))
                .add("is_office_user", "" + is_office_user);
        return post("api/twilio/access-token", form);
    }

    /**
     * Fire and forget: the answer is discarded, so a failed registration is only visible in the
     * log.
     */
    public static void postGcmRegistrationID(String registration_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("registration_id", text(registration_id))
                .add("os", "android");
        post("api/fcm/register", form);
    }

    public static void postGcmRegistrationIDOfficeUser(String registration_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("registration_id", text(registration_id))
                .add("os", "android");
        post("api/fcm/register-office-user", form);
    }

    /**
     * Customer sessions keep their credentials in the CUSTOMER_SETTING preferences rather than in
     * the login User, so they are read here.
     */
    public static void postGcmRegistrationIDCustomer(String registration_id) {
        SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        // access_token is always present in this form, even as "" when no access_code is stored,
        // so the worker token from post is never mixed into a customer registration. A missing
        // customer_id is sent as "0".
        FormBody.Builder form = new FormBody.Builder()
                .add("registration_id", text(registration_id))
                .add("os", "android")
                .add("access_token", preferences.getString("access_code", ""))
                .add("customer_id", "" + preferences.getInt("customer_id", 0));
        post("api/customer/fcm/register", form);
    }

    /**
     * page is passed through as text, and the raw answer is returned for the caller to parse.
     */
    public static String getBookingsByCount(String page) {
        FormBody.Builder form = new FormBody.Builder()
                .add("page", text(page));
        return post("api/bookings/page", form);
    }

    /**
     * Reports which bookings this device now holds; the answer is not read.
     */
    public static void postUpdateSync(ArrayList<Booking> bookings) {
        // The ids are sent as one JSON array field, for example bookings with ids 3 and 7 give
        // booking_ids=[3,7]; an empty list sends "[]".
        JSONArray ids = new JSONArray();
        for (Booking booking : bookings) {
            ids.put(booking.getId());
        }
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_ids", ids.toString());
        post("api/bookings/synced", form);
    }

    /**
     * Downloads the image tag list, stores it locally and marks it as synced. Every failure
     * returns quietly, with only a log entry and, for parse or storage errors, a Crashlytics
     * record.
     */
    public static void saveImageTags() {
        String json = post("api/image-tags", new FormBody.Builder());
        if (json == null) {
            return;
        }
        try {
            JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
            // Without a "result" key the synced flag stays unset, so a later call will fetch the
            // tags again.
            if (!answer.has("result")) {
                return;
            }
            List<ImageTag> tags = MainApplication.gson.fromJson(answer.get("result"), new TypeToken<List<ImageTag>>() {
            }.getType());
            // createOrUpdate keeps repeated calls from duplicating rows. If one tag fails, the
            // catch skips the flag below, but the tags stored before it stay stored.
            for (ImageTag tag : tags) {
                MainApplication.ImageTagDao.createOrUpdate(tag);
            }
            // Written only after every tag was stored; apply saves the flag asynchronously.
            MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE).edit().putBoolean("image-tags", true).apply();
        } catch (Exception e) {
            Log.e(TAG, "saveImageTags", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns the raw answer text for the requested table type, or null on failure.
     */
    public static String getSyncTable(String type) {
        FormBody.Builder form = new FormBody.Builder()
                .add("type", text(type));
        return post("api/sync/table", form);
    }

    public static GetAllBookingResponse getUpdatedBookings() {
        return post("api/bookings/updated", new FormBody.Builder(), GetAllBookingResponse.class);
    }

    /**
     * Coordinates are sent as Java's double text, for example 51.5 becomes "51.5".
     */
    public static void postTrackingLocation(double lat, double lon) {
        FormBody.Builder form = new FormBody.Builder()
                .add("lat", "" + lat)
                .add("lon", "" + lon);
        post("api/tracking/location", form);
    }

    public static GetAllBookingResponse getDataByType(String type, int page) {
        FormBody.Builder form = new FormBody.Builder()
                .add("type", text(type))
                .add("page", "" + page);
        return post("api/bookings/by-type", form, GetAllBookingResponse.class);
    }

    /**
     * Sends one status change of a visit with its position, timing estimates and question answers;
     * answers may be null and is then sent as an empty JSON array. is_base goes through flag,
     * while the int switches are sent as their numbers.
     */
    public static MsgTypeResponse getTodayScheduledVisitJobStatus(int scheduled_visit_job_status, boolean is_base, int visit_id, int booking_id,
                                                                  String job_status_time, double lat, double lon, JSONArray answers,
                                                                  String estimate_time_to_finish, String estimated_time_arrival,
                                                                  int change_job_status_to_running_late, String timezone, String comment) {
        FormBody.Builder form = new FormBody.Builder()
                .add("scheduled_visit_job_status", "" + scheduled_visit_job_status)
                .add("is_base", flag(is_base))
                .add("visit_id", "" + visit_id)
                .add("booking_id", "" + booking_id)
                .add("job_status_time", text(job_status_time))
                .add("lat", "" + lat)
                .add("lon", "" + lon)
                .add("answers", answers == null ? "[]" : answers.toString())
                .add("estimate_time_to_finish", text(estimate_time_to_finish))
                .add("estimated_time_arrival", text(estimated_time_arrival))
                .add("change_job_status_to_running_late", "" + change_job_status_to_running_late)
                .add("timezone", text(timezone))
                .add("comment", text(comment));
        return post("api/visit/job-status", form, MsgTypeResponse.class);
    }

    /**
     * is_offline is an int sent as its number, whereas is_base is a boolean turned into "1" or
     * "0".
     */
    public static MsgResponse postContractorLocationToCustomer(int booking_id, String status, String time, int is_offline, boolean is_base, int visit_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id)
                .add("status", text(status))
                .add("time", text(time))
                .add("is_offline", "" + is_offline)
                .add("is_base", flag(is_base))
                .add("visit_id", "" + visit_id);
        return post("api/visit/notify-customer", form, MsgResponse.class);
    }

    /**
     * Takes a builder the caller filled; post copies it, so the caller's builder can be reused.
     */
    public static SaveBookingOFResponse sendBookingStatus(FormBody.Builder form) {
        return post("api/booking/status", form, SaveBookingOFResponse.class);
    }

    /**
     * The whole booking travels as one JSON text field next to its id.
     */
    public static SaveBookingOFResponse postSaveBookingAndroid(JSONObject booking, int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id)
                .add("booking", booking.toString());
        return post("api/booking/save-offline", form, SaveBookingOFResponse.class);
    }

    /**
     * text gives the JSONObject's JSON text, or "" when visitStatus is null.
     */
    public static AcceptStatusResponse acceptOrRejectVisits(JSONObject visitStatus, int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id)
                .add("visits_status", text(visitStatus));
        return post("api/booking/visits/accept-decline", form, AcceptStatusResponse.class);
    }

    /** True once the server has answered, false when the request did not reach it. */
    public static boolean postCheckIn(BookingAttendancee attendance, String check_in_time) {
        // The attendance object is serialised with the shared Gson instance, so its field names
        // are those Gson derives from the class.
        FormBody.Builder form = new FormBody.Builder()
                .add("attendance", MainApplication.gson.toJson(attendance))
                .add("check_in_time", text(check_in_time));
        // Any 2xx answer counts as true, even one whose content reports an error, because the body
        // is not read.
        return post("api/attendance/check-in", form) != null;
    }

    /** True once the server has answered, false when the request did not reach it. */
    public static boolean postCheckOut(BookingAttendancee attendance, String check_out_time) {
        FormBody.Builder form = new FormBody.Builder()
                .add("attendance", MainApplication.gson.toJson(attendance))
                .add("check_out_time", text(check_out_time));
        return post("api/attendance/check-out", form) != null;
    }

    public static AddEditScheduledVisitResponse editScheduledVisit(FormBody.Builder form) {
        return post("api/visit/edit", form, AddEditScheduledVisitResponse.class);
    }

    /** The statuses the server recorded for a visit (getTodayScheduledVisitJobStatus), in the order they were set; null when it can't be asked. */
    public static List<BookingTodayScheduledVisitJobStatus> getVisitJobStatuses(int booking_id, int visit_id, boolean is_base) {
        // is_base selects which kind of visit visit_id refers to, in the same way as
        // getTodayScheduledVisitJobStatus.
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id)
                .add("visit_id", "" + visit_id)
                .add("is_base", flag(is_base));
        // The anonymous TypeToken subclass keeps the list's element type, which a plain Class
        // object would lose, so Gson builds real BookingTodayScheduledVisitJobStatus objects.
        return result(post("api/visit/job-statuses", form), new TypeToken<List<BookingTodayScheduledVisitJobStatus>>() {
        }.getType());
    }

    public static EditBookingResponse saveBookingAddress(FormBody.Builder form) {
        return post("api/booking/address/save", form, EditBookingResponse.class);
    }

    public static AcceptStatusResponse saveFieldworkerTimeSuggestions(FormBody.Builder form) {
        return post("api/booking/time-suggestions", form, AcceptStatusResponse.class);
    }

    /**
     * The discount is sent as double text, for example 10 becomes "10.0".
     */
    public static EditBookingResponse updateBookingDiscount(int booking_id, double discount) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id)
                .add("discount", "" + discount);
        return post("api/booking/discount", form, EditBookingResponse.class);
    }

    /**
     * The answer is discarded; a failed log entry is only visible in the log.
     */
    public static void saveActivityLog(FormBody.Builder form) {
        post("api/activity-log", form);
    }

    /**
     * Uses the caller's token, which suppresses the automatic one; a null token is sent as "".
     */
    public static CancellationPolicy getCancellationPolicy(String access_token) {
        FormBody.Builder form = new FormBody.Builder()
                .add("access_token", text(access_token));
        return post("api/company/cancellation-policy", form, CancellationPolicy.class);
    }

    public static PaymentTerms getPaymentTerms(String access_token) {
        FormBody.Builder form = new FormBody.Builder()
                .add("access_token", text(access_token));
        return post("api/company/payment-terms", form, PaymentTerms.class);
    }

    public static BookingContractorPaymentResponse getBookingContractorPayment(int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id);
        return post("api/booking/contractor-payment", form, BookingContractorPaymentResponse.class);
    }

    public static MsgTypeResponse assignInvoice(int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id);
        return post("api/booking/assign-invoice", form, MsgTypeResponse.class);
    }

    public static MsgTypeResponse signContractorAgreement(int agreement_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("agreement_id", "" + agreement_id);
        return post("api/profile/agreement/sign", form, MsgTypeResponse.class);
    }

    public static void postUpdateUnavailable(Unavailable unavailable) {
        FormBody.Builder form = new FormBody.Builder()
                .add("unavailable", MainApplication.gson.toJson(unavailable));
        post("api/unavailable/update", form);
    }

    /**
     * Returns the entry as the server stored it in "result" (a new object, not the argument), or
     * null on any failure.
     */
    public static Unavailable postSaveUnavailableOfflineTest(Unavailable unavailable) {
        FormBody.Builder form = new FormBody.Builder()
                .add("unavailable", MainApplication.gson.toJson(unavailable));
        String json = post("api/unavailable/add", form);
        if (json == null) {
            return null;
        }
        try {
            // Unlike result, this accepts only a JSON object under "result"; an array, a primitive
            // or JSON null returns null before Gson runs.
            JsonElement result = JsonParser.parseString(json).getAsJsonObject().get("result");
            if (result == null || !result.isJsonObject()) {
                return null;
            }
            return MainApplication.gson.fromJson(result, Unavailable.class);
        } catch (Exception e) {
            Log.e(TAG, "unreadable answer " + json, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /** True once the server has answered, false when the request did not reach it. */
    public static boolean deleteUnavailable(Unavailable unavailable) {
        FormBody.Builder form = new FormBody.Builder()
                .add("unavailable", MainApplication.gson.toJson(unavailable));
        // As with check-in, only whether a 2xx answer came back decides the result.
        return post("api/unavailable/delete", form) != null;
    }

    public static CustomerAttributesPricesResponse countServiceAndAttributesPrices(FormBody.Builder form) {
        return post("api/service/price", form, CustomerAttributesPricesResponse.class);
    }

    /**
     * Uses the caller's token rather than the signed-in user's, since access_token is already in
     * the form.
     */
    public static GetCustomerProperties getCustomerProperties(String user_role, String access_token, int customer_id, int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("user_role", text(user_role))
                .add("access_token", text(access_token))
                .add("customer_id", "" + customer_id)
                .add("booking_id", "" + booking_id);
        return post("api/customer/properties", form, GetCustomerProperties.class);
    }

    /**
     * The addresses a booking for the customer can be made at, whole with their coordinates, or
     * null when they could not be loaded.
     */
    public static ArrayList<BusinessAddress> getBusinessAddresses(int customer_id) {
        // An inline builder is passed to the builder overload of post, which builds it; the
        // customer id is its only own field.
        return result(post("api/customer/addresses", new FormBody.Builder().add("customer_id", "" + customer_id)), new TypeToken<ArrayList<BusinessAddress>>() {
        }.getType());
    }

    /**
     * The caller's builder holds every booking field; the answer is mapped to the same class used
     * for booking lists.
     */
    public static GetAllBookingResponse addBookingByContractor(FormBody.Builder form) {
        return post("api/booking/add", form, GetAllBookingResponse.class);
    }

    /**
     * True only when the body maps to MsgTypeResponse and its type is the success value; a null
     * body, unreadable JSON or any other type gives false.
     */
    private static boolean isSuccess(String json) {
        MsgTypeResponse response = parse(json, MsgTypeResponse.class);
        return response != null && response.getType() == Utils.MessageType.success;
    }

    /**
     * paths become one JSON array of strings, for example two paths a and b give ["a","b"]; notify
     * is sent as its number.
     */
    public static boolean contractorUploadPhotoNew(String booking_id, String service_id, String image_type, String comment,
                                                   ArrayList<String> paths, int notify) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", text(booking_id))
                .add("service_id", text(service_id))
                .add("image_type", text(image_type))
                .add("comment", text(comment))
                .add("paths", new JSONArray(paths).toString())
                .add("notify", "" + notify);
        return isSuccess(post("api/booking/photos/add", form));
    }

    /**
     * Same fields as the contractor upload plus the customer's own token and id, sent to the
     * customer endpoint.
     */
    public static boolean customerUploadPhotoNew(String booking_id, String service_id, String image_type, String comment,
                                                 ArrayList<String> paths, String access_token, int customer_id, int notify) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", text(booking_id))
                .add("service_id", text(service_id))
                .add("image_type", text(image_type))
                .add("comment", text(comment))
                .add("paths", new JSONArray(paths).toString())
                .add("access_token", text(access_token))
                .add("customer_id", "" + customer_id)
                .add("notify", "" + notify);
        return isSuccess(post("api/customer/booking/photos/add", form));
    }

    /**
     * Attaches already uploaded images to an answer of one question; the paths are sent as a JSON
     * array text.
     */
    public static MsgTypeResponse imageUploadQuestions(String booking_id, String question_id, ArrayList<String> paths) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", text(booking_id))
                .add("question_id", text(question_id))
                .add("paths", new JSONArray(paths).toString());
        return post("api/booking/answer-images/add", form, MsgTypeResponse.class);
    }

    public static MsgTypeResponse imageUploadQuestionsCustomer(String booking_id, String question_id, ArrayList<String> paths,
                                                               String access_token, int customer_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", text(booking_id))
                .add("question_id", text(question_id))
                .add("paths", new JSONArray(paths).toString())
                .add("access_token", text(access_token))
                .add("customer_id", "" + customer_id);
        return post("api/customer/booking/answer-images/add", form, MsgTypeResponse.class);
    }

    /**
     * text turns the array into its JSON text, or "" when paths is null.
     */
    public static MsgTypeResponse uploadContractorPhoto(JSONArray paths) {
        FormBody.Builder form = new FormBody.Builder()
                .add("paths", text(paths));
        return post("api/profile/avatar", form, MsgTypeResponse.class);
    }

    /**
     * The customer's token is in the form, so post adds no worker token.
     */
    public static MsgTypeResponse uploadCustomerAvatar(JSONArray paths, int customer_id, String access_token) {
        FormBody.Builder form = new FormBody.Builder()
                .add("paths", text(paths))
                .add("customer_id", "" + customer_id)
                .add("access_token", text(access_token));
        return post("api/customer/avatar", form, MsgTypeResponse.class);
    }

    /**
     * The signature image paths go as a JSON array text; the three ids are sent as decimal
     * numbers.
     */
    public static MsgProfileResponse uploadCustomerSignatureImage(int booking_id, int customer_id, int contact_id, JSONArray paths) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id)
                .add("customer_id", "" + customer_id)
                .add("contact_id", "" + contact_id)
                .add("paths", text(paths));
        return post("api/booking/customer-signature", form, MsgProfileResponse.class);
    }

    public static GetBookingImagesResponse getBookingImages(int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id);
        return post("api/booking/images", form, GetBookingImagesResponse.class);
    }

    public static MsgProfileResponse getDeleteImage(int image_id, int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("image_id", "" + image_id)
                .add("booking_id", "" + booking_id);
        return post("api/booking/images/delete", form, MsgProfileResponse.class);
    }

    public static MsgProfileResponse getDeleteImageFromProfile(int attachment_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("attachment_id", "" + attachment_id);
        return post("api/profile/attachments/delete", form, MsgProfileResponse.class);
    }

    /**
     * Pages are numbered by the caller; type chooses which kind of discussion id belongs to.
     */
    public static BookingDiscussionResponse getDiscussionBookingByPageNumber(int id, String type, int page) {
        FormBody.Builder form = new FormBody.Builder()
                .add("id", "" + id)
                .add("type", text(type))
                .add("page", "" + page);
        return post("api/discussion/list", form, BookingDiscussionResponse.class);
    }

    /**
     * The worker's conversations (the office chat, then each booking's discussion) as their last
     * messages, with the counts of messages not read yet.
     */
    public static BookingDiscussionResponse getConversations() {
        return post("api/messages/conversations", new FormBody.Builder(), BookingDiscussionResponse.class);
    }

    /**
     * The worker's messages with the office, or null when they could not be loaded.
     */
    public static List<ContractorDiscussion> getContractorDiscussions() {
        // Asks for page 1 of the contractor discussion only, so later pages are never loaded
        // through this method.
        return result(post("api/discussion/list", new FormBody.Builder().add("type", "contractor").add("page", "1")), new TypeToken<List<ContractorDiscussion>>() {
        }.getType());
    }

    /**
     * Null images or audio are sent as "[]". notify_customer is written with string concatenation,
     * so it carries the getter's own text form, not flag's "1" or "0".
     */
    public static AddDiscussionResponse addDiscussion(int id, String type, BookingDiscussionResultObject discussion, JSONArray images, JSONArray audio) {
        FormBody.Builder form = new FormBody.Builder()
                .add("id", "" + id)
                .add("type", text(type))
                .add("user_message", text(discussion.getUser_message()))
                .add("notify_customer", "" + discussion.isNotifyCustomer())
                .add("is_audio", text(discussion.getIsAudio()))
                .add("images", images == null ? "[]" : images.toString())
                .add("audio", audio == null ? "[]" : audio.toString());
        return post("api/discussion/add", form, AddDiscussionResponse.class);
    }

    /**
     * The booking id travels in the field named id, the same name addDiscussion uses for its
     * target.
     */
    public static AddDiscussionResponse addDiscussionCustomer(int booking_id, int customer_id, String access_token, BookingDiscussionResultObject discussion,
                                                              JSONArray images, String type, JSONArray audio) {
        FormBody.Builder form = new FormBody.Builder()
                .add("id", "" + booking_id)
                .add("type", text(type))
                .add("customer_id", "" + customer_id)
                .add("access_token", text(access_token))
                .add("user_message", text(discussion.getUser_message()))
                .add("is_audio", text(discussion.getIsAudio()))
                .add("images", images == null ? "[]" : images.toString())
                .add("audio", audio == null ? "[]" : audio.toString());
        return post("api/customer/discussion/add", form, AddDiscussionResponse.class);
    }

    /**
     * Needs no ids: the conversation belongs to the signed-in worker, whose token post adds.
     */
    public static AddContractorDiscussion addContractorDiscussion(ContractorDiscussion discussion, JSONArray images, JSONArray audio) {
        FormBody.Builder form = new FormBody.Builder()
                .add("user_message", text(discussion.getUser_message()))
                .add("is_audio", text(discussion.getIsAudio()))
                .add("images", images == null ? "[]" : images.toString())
                .add("audio", audio == null ? "[]" : audio.toString());
        return post("api/contractor-discussion/add", form, AddContractorDiscussion.class);
    }

    public static AddChatWithOfficeResponse addCustomerChat(int customer_id, String access_token, ChatWithOfficeResultObject discussion,
                                                            JSONArray paths, String localAudioPath) {
        // One uploaded list serves both kinds of message; it is routed below to images or audio.
        String uploaded = paths == null ? "[]" : paths.toString();
        // Whether the message is audio depends only on a local audio path being given, not on the
        // contents of paths.
        boolean isAudio = localAudioPath != null;
        // The other list is sent empty. For example, an audio path with paths ["x"] gives
        // is_audio=1, images=[] and audio=["x"]; without one, is_audio=0 and images=["x"].
        FormBody.Builder form = new FormBody.Builder()
                .add("customer_id", "" + customer_id)
                .add("access_token", text(access_token))
                .add("user_message", text(discussion.getUser_message()))
                .add("is_audio", flag(isAudio))
                .add("images", isAudio ? "[]" : uploaded)
                .add("audio", isAudio ? uploaded : "[]");
        return post("api/customer/office-chat/add", form, AddChatWithOfficeResponse.class);
    }

    public static MsgTypeResponse requestEditAccess(int booking_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking_id);
        return post("api/booking/request-edit-access", form, MsgTypeResponse.class);
    }

    /**
     * Like the other builder-taking methods, the caller decides every field and post only adds the
     * token.
     */
    public static MsgTypeResponse addBookingContact(FormBody.Builder form) {
        return post("api/booking/contact/add", form, MsgTypeResponse.class);
    }

    public static MsgTypeResponse assignSubworkers(FormBody.Builder form) {
        return post("api/visit/subworkers", form, MsgTypeResponse.class);
    }

    public static MsgTypeResponse saveCustomerProperty(FormBody.Builder form) {
        return post("api/customer/property/save", form, MsgTypeResponse.class);
    }

    public static MsgTypeResponse saveBookingProperties(FormBody.Builder form) {
        return post("api/booking/properties", form, MsgTypeResponse.class);
    }

    public static MsgResponse sendSMSToCustomer(FormBody.Builder form) {
        return post("api/customer/sms", form, MsgResponse.class);
    }

    public static MsgResponse sendEmailContent(FormBody.Builder form) {
        return post("api/email/send", form, MsgResponse.class);
    }

    public static MsgProfileResponse editAddressAndContact(FormBody.Builder form) {
        return post("api/profile/contact", form, MsgProfileResponse.class);
    }

    /**
     * Takes a built FormBody, so it calls the FormBody overload of post directly and parses
     * afterwards.
     */
    public static AddEditEmpResponse addSubworker(FormBody form) {
        return parse(post("api/profile/subworker/add", form), AddEditEmpResponse.class);
    }

    public static AddEditEmpResponse updateSubworker(FormBody form) {
        return parse(post("api/profile/subworker/update", form), AddEditEmpResponse.class);
    }

    /**
     * Returns the raw answer text, leaving parsing to the caller.
     */
    public static String postAddEditContractorOwnerEmployee(FormBody form) {
        return post("api/profile/owner/save", form);
    }

    public static MsgTypeResponse deleteOwner(int contractor_owner_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("contractor_owner_id", "" + contractor_owner_id);
        return post("api/profile/owner/delete", form, MsgTypeResponse.class);
    }

    public static MsgTypeResponse deleteSubworker(int subworker_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("subworker_id", "" + subworker_id);
        return post("api/profile/subworker/delete", form, MsgTypeResponse.class);
    }

    /**
     * The country code is sent even when null, as "".
     */
    public static CustomerStatesResponse getCountryStates(String country_code, String access_token) {
        FormBody.Builder form = new FormBody.Builder()
                .add("country_code", text(country_code));
        // Only a non-empty token is added here. Otherwise the form has no access_token and post
        // falls back to the signed-in user's token, or none at all.
        if (access_token != null && !access_token.isEmpty()) {
            form.add("access_token", access_token);
        }
        return post("api/country/states", form, CustomerStatesResponse.class);
    }

    public static AddSocialNetworksResponse addEditSocialNetworks(FormBody.Builder form) {
        return post("api/profile/social-networks/save", form, AddSocialNetworksResponse.class);
    }

    public static MsgTypeResponse deleteSocialNetworks(int social_id) {
        FormBody.Builder form = new FormBody.Builder()
                .add("social_id", "" + social_id);
        return post("api/profile/social-networks/delete", form, MsgTypeResponse.class);
    }

    /**
     * Sends a GET through execute, not post, so no access token is added; origin and destination
     * are each sent as "lat,lon", for example "1.5,2.5".
     */
    public static LocationResponse getDistanceAndDurationFromGoogle(double originLat, double originLon, double destinationLat, double destinationLon, String mode) {
        // The directions URL can be overridden by a system property; otherwise it is built on the
        // app server.
        HttpUrl base = HttpUrl.parse(System.getProperty("jallemex.directions", PROTOCOL_PATH + SITE + "maps/api/directions/json"));
        // HttpUrl.parse returns null for a value it cannot read as an http or https URL, which
        // ends the method with null before any request.
        if (base == null) {
            return null;
        }
        // addQueryParameter URL-encodes each value, so the comma and the mode text need no
        // escaping here.
        HttpUrl.Builder url = base.newBuilder()
                .addQueryParameter("origin", originLat + "," + originLon)
                .addQueryParameter("destination", destinationLat + "," + destinationLon)
                .addQueryParameter("mode", text(mode));
        try {
            // A missing key is logged and the request is still sent without it, so the answer then
            // depends on what the directions server does without a key.
            url.addQueryParameter("key", MainApplication.getGoogleMapsAPIKey());
        } catch (Exception e) {
            Log.e(TAG, "no maps key", e);
        }
        return parse(execute(new Request.Builder().url(url.build()).get().build()), LocationResponse.class);
    }

    /**
     * Uploads the files one at a time on a new thread and returns at once. onSuccess gets the
     * server paths in the order of localPaths; the first file that cannot be read or uploaded
     * triggers onFailed and stops the rest. Both callbacks run on that background thread.
     */
    public static void uploadInputStream(Context context, ArrayList<String> localPaths, String namePrefix, String extension, String folder,
                                         boolean companyFolder, OnUploadCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty localPaths list skips the loop and reports success with an empty list
                // straight away.
                ArrayList<String> uploaded = new ArrayList<>();
                // Read once, so every file in this batch uses the same token even if the login
                // changes during the upload.
                User user = MainApplication.getLoginUser();
                for (String localPath : localPaths) {
                    File file = new File(localPath == null ? "" : localPath.replaceFirst("^file://", ""));
                    RequestBody content = null;
                    // Files on disk are streamed by OkHttp while the request is sent, instead of
                    // being read into memory first.
                    if (file.isFile()) {
                        content = RequestBody.create(MediaType.parse("application/octet-stream"), file);
                    } else if (localPath != null && localPath.startsWith("content://")) {
                        // Pictures saved through MediaStore are read from the content resolver.
                        content = readContent(context, Uri.parse(localPath));
                    }
                    // Files already sent stay on the server but are not reported, since onFailed
                    // receives no list.
                    if (content == null) {
                        Log.e(TAG, "no file to upload at " + localPath);
                        callBack.onFailed();
                        return;
                    }
                    // For a content URI the part's file name is the last path segment of the URI,
                    // since the File was built from the URI text.
                    MultipartBody.Builder body = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("folder", text(folder))
                            .addFormDataPart("name_prefix", text(namePrefix))
                            .addFormDataPart("extension", text(extension))
                            .addFormDataPart("company_folder", flag(companyFolder))
                            .addFormDataPart("file", file.getName(), content);
                    // The token is a multipart field here because the plain form helper post
                    // cannot send a multipart body.
                    if (user != null && user.getAccess_token() != null) {
                        body.addFormDataPart("access_token", user.getAccess_token());
                    }
                    Request request = new Request.Builder()
                            .url(PROTOCOL_PATH + SITE + "api/files/upload")
                            .post(body.build())
                            .build();
                    // Each upload reuses the blocking execute, which is allowed here because this
                    // runs on the background thread.
                    String json = execute(request);
                    String path = null;
                    try {
                        if (json != null) {
                            // The server's stored location is read from the top-level "path" key;
                            // a missing key, JSON null or a non-object answer all leave path null.
                            JsonElement element = JsonParser.parseString(json).getAsJsonObject().get("path");
                            if (element != null && !element.isJsonNull()) {
                                path = element.getAsString();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "unreadable answer " + json, e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // A null path, from a failed request or an answer without "path", counts as a
                    // failure for the whole batch.
                    if (path == null) {
                        callBack.onFailed();
                        return;
                    }
                    uploaded.add(path);
                }
                // Reached only when every file produced a path, so the list has one entry per
                // local path.
                callBack.onSuccess(uploaded);
            }
        }).start();
    }

    /**
     * Reads the whole content URI into memory, because a content stream cannot be reopened by
     * OkHttp the way a File can. Returns null when the resolver has no stream or reading fails;
     * these errors are logged but not sent to Crashlytics.
     */
    private static RequestBody readContent(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies in 8 KB chunks; the loop ends when read returns -1 at the end of the stream,
            // and 0 cannot occur because the buffer is never empty.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are copied once more by toByteArray, so a large picture is held twice in
            // memory for a moment.
            return RequestBody.create(MediaType.parse("application/octet-stream"), bytes.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "unreadable " + uri, e);
            return null;
        }
    }
}
