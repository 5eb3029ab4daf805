/*
 * Maps the server's user JSON onto one ORMLite row. Gson reads the keys onto the fields, some
 * through adapters that turn numbers into booleans and strings into doubles, and the same fields
 * map to table columns. The static helpers work through MainApplication.userDao: getUserDataBase
 * reads the stored row back, and the two update helpers rewrite a single column of the row whose
 * _id matches the given user. Setters only change the object in memory, so a change reaches the
 * table only through its matching helper.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The signed-in field worker with the company settings sent with it, table "user". The table
 * holds the one signed-in user; bookings point at its _id in their user_id column.
 */
@DatabaseTable(tableName = "user")
public class User implements Serializable {

    /**
     * Column name shared by the id field mapping and the where clause in updateColumn, so the two
     * cannot drift apart.
     */
    private static final String KEY_ID = "_id";

    /**
     * A plain id rather than a generated one: the value comes from the JSON and must be set before
     * any row can be matched by it.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private int id;

    /**
     * The worker's id on the server; visits name it as their contractor_id or subworker_id.
     */
    @SerializedName("user_id")
    @DatabaseField(columnName = "user_id")
    private int user_id;

    /**
     * Stored in the row, so it survives app restarts for as long as the row is kept.
     */
    @SerializedName("access_token")
    @DatabaseField(columnName = "access_token")
    private String access_token;

    @SerializedName("twilio_access_token")
    @DatabaseField(columnName = "twilio_access_token")
    private String twilio_access_token;

    @SerializedName("username")
    @DatabaseField(columnName = "username")
    private String username;

    @SerializedName("avatar")
    @DatabaseField(columnName = "avatar")
    private String avatar;

    @SerializedName("company_id")
    @DatabaseField(columnName = "company_id")
    private int company_id;

    @SerializedName("company_name")
    @DatabaseField(columnName = "company_name")
    private String company_name;

    @SerializedName("country_id")
    @DatabaseField(columnName = "country_id")
    private int countryId;

    @SerializedName("country_code")
    @DatabaseField(columnName = "country_code")
    private String country_code;

    @SerializedName("country_key")
    @DatabaseField(columnName = "country_key")
    private int country_key;

    @SerializedName("currency_symbol")
    @DatabaseField(columnName = "currency_symbol")
    private String currency_symbol;

    @SerializedName("date_format")
    @DatabaseField(columnName = "date_format")
    private String date_format;

    @SerializedName("time_format")
    @DatabaseField(columnName = "time_format")
    private String time_format;

    @SerializedName("user_time_zone")
    @DatabaseField(columnName = "user_time_zone")
    private String user_time_zone;

    @SerializedName("google_maps_api_key_for_mobile")
    @DatabaseField(columnName = "google_maps_api_key_for_mobile")
    private String google_maps_api_key_for_mobile;

    @SerializedName("user_role")
    @DatabaseField(columnName = "user_role")
    private String user_role;

    @SerializedName("assignment_method_message")
    @DatabaseField(columnName = "assignment_method_message")
    private String assignment_method_message;

    @SerializedName("workers_name_singular")
    @DatabaseField(columnName = "workers_name_singular")
    private String workers_name_singular;

    /**
     * The initializer runs because Gson uses the no-arg constructor, so "GST" remains when the
     * JSON omits vatName. A row read back from the table takes whatever the column holds.
     */
    @SerializedName("vatName")
    @DatabaseField(columnName = "vatName")
    private String vatName = "GST";

    /**
     * Parsed through StringToDoubleAdapter; a missing key leaves the primitive at 0.0.
     */
    @SerializedName("vatValue")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "vatValue")
    private double vatValue;

    /**
     * Like lon, parsed through StringToDoubleAdapter and left at 0.0 when absent, so 0.0 cannot be
     * told apart from a real coordinate of zero.
     */
    @SerializedName("lat")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "lat")
    private double lat;

    @SerializedName("lon")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "lon")
    private double lon;

    /**
     * The only flag boxed as Boolean, so it is null when the key is absent instead of false;
     * unboxing it without a check throws.
     */
    @SerializedName("show_update_needed_in_app")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "show_update_needed_in_app")
    private Boolean show_update_needed_in_app;

    /**
     * This flag and those below are primitives, so a key missing from the JSON reads as false.
     */
    @SerializedName("activate_accept_reject_alarm")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "activate_accept_reject_alarm")
    private boolean activate_accept_reject_alarm;

    @SerializedName("activate_leave_now_alarm")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "activate_leave_now_alarm")
    private boolean activate_leave_now_alarm;

    @SerializedName("activate_today_process")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "activate_today_process")
    private boolean activate_today_process;

    @SerializedName("allow_assign_invoice")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "allow_assign_invoice")
    private boolean allow_assign_invoice;

    @SerializedName("allow_fieldworker_add_booking")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "allow_fieldworker_add_booking")
    private boolean allow_fieldworker_add_booking;

    @SerializedName("allow_subworkers")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "allow_subworkers")
    private boolean allow_subworkers;

    @SerializedName("enable_previous_day_alarm")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "enable_previous_day_alarm")
    private boolean enable_previous_day_alarm;

    @SerializedName("has_properties")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "has_properties")
    private boolean has_properties;

    @SerializedName("has_subworkers")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "has_subworkers")
    private boolean has_subworkers;

    @SerializedName("include_tax")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "include_tax")
    private boolean include_tax;

    @SerializedName("is_office_user")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_office_user")
    private boolean is_office_user;

    @SerializedName("is_universal_user")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_universal_user")
    private boolean is_universal_user;

    @SerializedName("service_always_accepted")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "service_always_accepted")
    private boolean service_always_accepted;

    @SerializedName("show_billing_info_for_fieldworker")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "show_billing_info_for_fieldworker")
    private boolean show_billing_info_for_fieldworker;

    @SerializedName("show_fieldworker_share")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "show_fieldworker_share")
    private boolean show_fieldworker_share;

    @SerializedName("show_free_parking")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "show_free_parking")
    private boolean show_free_parking;

    @SerializedName("type_upload_photos_check_in")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "type_upload_photos_check_in")
    private boolean type_upload_photos_check_in;

    @SerializedName("upload_image_forms")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "upload_image_forms")
    private boolean upload_image_forms;

    @SerializedName("upload_photos_check_in")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "upload_photos_check_in")
    private boolean upload_photos_check_in;
    public User() {
    }

    public int getId() {
        return id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    /**
     * Changes the object only; saveTwilioAccessToken must be called to write the value to the
     * table.
     */
    public void setTwilio_access_token(String twilio_access_token) {
        this.twilio_access_token = twilio_access_token;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getCompany_id() {
        return company_id;
    }

    public String getCompany_name() {
        return company_name;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountry_code() {
        return country_code;
    }

    public int getCountry_key() {
        return country_key;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public String getDate_format() {
        return date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public String getUser_time_zone() {
        return user_time_zone;
    }

    /**
     * Changes the object only; UpdateTimeZone writes it to the stored row.
     */
    public void setUser_time_zone(String user_time_zone) {
        this.user_time_zone = user_time_zone;
    }

    public String getGoogle_maps_api_key_for_mobile() {
        return google_maps_api_key_for_mobile;
    }

    public String getUser_role() {
        return user_role;
    }

    public String getAssignment_method_message() {
        return assignment_method_message;
    }

    public String getWorkers_name_singular() {
        return workers_name_singular;
    }

    public String getVatName() {
        return vatName;
    }

    public double getVatValue() {
        return vatValue;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Can return null when the server omitted the key, so compare it with Boolean.TRUE rather than
     * unboxing it.
     */
    public Boolean getShow_update_needed_in_app() {
        return show_update_needed_in_app;
    }

    public boolean isActivate_accept_reject_alarm() {
        return activate_accept_reject_alarm;
    }

    public boolean isActivate_leave_now_alarm() {
        return activate_leave_now_alarm;
    }

    public boolean isActivate_today_process() {
        return activate_today_process;
    }

    public boolean isAllow_assign_invoice() {
        return allow_assign_invoice;
    }

    public boolean isAllow_fieldworker_add_booking() {
        return allow_fieldworker_add_booking;
    }

    public boolean isAllow_subworkers() {
        return allow_subworkers;
    }

    public boolean isEnable_previous_day_alarm() {
        return enable_previous_day_alarm;
    }

    public boolean isHas_properties() {
        return has_properties;
    }

    public boolean isHas_subworkers() {
        return has_subworkers;
    }

    public boolean isInclude_tax() {
        return include_tax;
    }

    public boolean isIs_office_user() {
        return is_office_user;
    }

    public boolean isIs_universal_user() {
        return is_universal_user;
    }

    public boolean isService_always_accepted() {
        return service_always_accepted;
    }

    public boolean isShow_billing_info_for_fieldworker() {
        return show_billing_info_for_fieldworker;
    }

    public boolean isShow_fieldworker_share() {
        return show_fieldworker_share;
    }

    public boolean isShow_free_parking() {
        return show_free_parking;
    }

    public boolean isType_upload_photos_check_in() {
        return type_upload_photos_check_in;
    }

    public boolean isUpload_image_forms() {
        return upload_image_forms;
    }

    public boolean isUpload_photos_check_in() {
        return upload_photos_check_in;
    }

    ///////////////////////////////////////////////////////////////////////////
    // functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The stored signed-in user, or null when nobody is signed in.
     */
    public static User getUserDataBase() {
        try {
            // The table holds at most the signed-in user, so the first row is that user;
            // queryForFirst gives null on an empty table.
            return MainApplication.userDao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Also reached on a database error, which callers cannot tell apart from no one being
        // signed in.
        return null;
    }

    /**
     * Writes only the time zone column, so a User holding nothing but a valid id and zone can be
     * passed without overwriting other columns.
     */
    public static void UpdateTimeZone(User user) {
        updateColumn(user, "user_time_zone", user == null ? null : user.getUser_time_zone());
    }

    public static void saveTwilioAccessToken(User user) {
        // Reads the field directly because the class has no getter for it.
        updateColumn(user, "twilio_access_token", user == null ? null : user.twilio_access_token);
    }

    /**
     * Builds UPDATE user SET column = value WHERE _id = user's id. For example, a user with id 5
     * and zone "Australia/Sydney" changes only row 5's user_time_zone. If no row has that id,
     * nothing changes and no row is created.
     */
    private static void updateColumn(User user, String column, String value) {
        // A null user means there is no row to target, so nothing is written.
        if (user == null) {
            return;
        }
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            // A null value writes SQL NULL into the column.
            updateBuilder.updateColumnValue(column, value);
            updateBuilder.where().eq(KEY_ID, user.getId());
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
