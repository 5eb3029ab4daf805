/*
 * Maps one service line of a booking both to the bookingService table through ORMLite and to
 * server JSON through Gson, with each field carrying a column name and, where present, a JSON key.
 * Static helpers run all reads and deletes through the shared bookingServiceDao from
 * MainApplication. The finders build where clauses on booking_id, service_id, clone, _id and
 * is_new_service. The delete helpers query rows and pass each one to delete(BookingService), which
 * removes attribute, attribute value and product rows before the service row itself. save writes a
 * row with createOrUpdate and then may call into the contractor dashboard, depending on a
 * SharedPreferences counter; the helpers catch their errors and print or report them instead of
 * throwing.
 */
package au.jallemex.app.db.table;

import static au.jallemex.app.app.MainApplication.bookingServiceDao;

import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The table name must match the raw SQL in getMaxClone, which names bookingService directly.
 */
@DatabaseTable(tableName = "bookingService")
public class BookingService implements Serializable {
    /**
     * KEY_ constants are column names used in DatabaseField annotations and where clauses; only
     * the static ones can be used by the static query helpers, since static methods cannot read
     * instance fields.
     */
    private static final String KEY_SERVICE_ID = "_id";
    private final String KEY_SERVICE_SERVICE_NAME = "service_name";
    private final String KEY_SERVICE_MIN_PRICE = "min_price";
    private final String KEY_SERVICE_QUANTITY = "quantity";
    private final String KEY_SERVICE_UNIT_PRICE = "unit_price";
    private final String KEY_SERVICE_TOTAL = "total";
    private static final String KEY_SERVICE_CLONE = "clone";
    private static final String KEY_SERVICE_ID_OR = "service_id";
    private final String KEY_SERVICE_CONSIDER_MIN_PRICE = "consider_min_price";
    private final String KEY_PRICE_EQUASION = "price_equasion";
    private final String KEY_QUANTITY_VARIABLE_NAME = "quantity_variable_name";
    private final String KEY_UNIT_PRICE_VARIABLE_NAME = "unit_price_variable_name";
    private static final String KEY_IS_COUNTABLE = "is_countable";
    private final String KEY_CHARGE_BY = "charge_by";
    private final String KEY_SERVICE_TIME = "service_time";
    private final String KEY_ESTIMATE_HOURS = "estimate_hours";
    private final String KEY_SERVICE_MANUAL = "service_manual";
    private final String KEY_SERVICE_RATE = "service_rate";
    private final String KEY_EXTRA_CHARGE = "extra_charge";
    private final String KEY_IS_FREE = "is_free";
    private final String KEY_ZONE_ID = "zone_id";
    private final String KEY_FOR_PRODUCTS = "for_products";
    private final String KEY_TAX_RATE_ID = "tax_rate_id";
    private final String KEY_TAX_RATE_VALUE = "tax_rate_value";
    private final String KEY_TAX_SERVICE_TAX = "service_tax";
    private final String KEY_SERVICE_IS_CUSTOM = "is_custom";
    private final String KEY_SERVICE_ITEM_TITLE = "item_title";
    private final String JSON_IS_COUNTABLE = "is_countable";
    private final String JSON_SERVICE_ATTRIBUTE = "service_attribute";
    private static final String KEY_SERVICE_IS_NEW_SERVICE = "is_new_service";


    /**
     * JSON_ constants are Gson keys; most equal the column name, but the row id arrives as
     * original_contractor_service_booking_id, the booking as original_booking_id and the tax rate
     * value as tax_value, so a column name and its JSON key can change independently.
     */
    private final String JSON_SERVICE_ID = "original_contractor_service_booking_id";
    private final String JSON_SERVICE_SERVICE_NAME = "service_name";
    private final String JSON_SERVICE_MIN_PRICE = "min_price";
    private final String JSON_SERVICE_QUANTITY = "quantity";
    private final String JSON_SERVICE_UNIT_PRICE = "unit_price";
    private final String JSON_SERVICE_TOTAL = "total";
    private final String JSON_BOOKING = "original_booking_id";
    private final String JSON_SERVICE_CLONE = "clone";
    private final String JSON_SERVICE_ID_OR = "service_id";
    private final String JSON_SERVICE_SERVICE_CONSIDER_MIN_PRICE = "consider_min_price";
    private final String JSON_PRICE_EQUASION = "price_equasion";
    private final String JSON_QUANTITY_VARIABLE_NAME = "quantity_variable_name";
    private final String JSON_UNIT_PRICE_VARIABLE_NAME = "unit_price_variable_name";
    private final String JSON_ESTIMATE_HOURS = "estimate_hours";
    private final String JSON_CHARGE_BY = "charge_by";
    private final String JSON_SERVICE_TIME = "service_time";
    private final String JSON_SERVICE_PRODUCTS = "service_products";
    private final String JSON_SERVICE_MANUAL = "service_manual";
    private final String JSON_SERVICE_RATE = "service_rate";
    private final String JSON_EXTRA_CHARGE = "extra_charge";
    private final String JSON_ZONE_ID = "zone_id";
    private final String JSON_FOR_PRODUCTS = "for_products";
    private final String JSON_IS_FREE = "is_free";
    private final String JSON_TAX_RATE_ID = "tax_rate_id";
    private final String JSON_TAX_RATE_VALUE = "tax_value";
    private final String JSON_SERVICE_TAX = "service_tax";
    private final String JSON_SERVICE_IS_CUSTOM = "is_custom";
    private final String JSON_SERVICE_ITEM_TITLE = "item_title";
    private final String JSON_SERVICE_TECHNICIANS = "technicians_arr";
    /**
     * Log tag for the SQL text printed by the finders and the raw MAX result.
     */
    private static final String TAG = "BookingService";

    public Collection<ServiceTechnicians> getTechnicians_arr() {
        return technicians_arr;
    }

    public void setTechnicians_arr(Collection<ServiceTechnicians> technicians_arr) {
        this.technicians_arr = technicians_arr;
    }

    /**
     * Lazy ORMLite foreign collection of technicians tied to this service; Gson fills it from the
     * technicians_arr array, while on a row read from the database each iteration queries the
     * ServiceTechnicians table.
     */
    @SerializedName(JSON_SERVICE_TECHNICIANS)
    @ForeignCollectionField(eager = false)
    private Collection<ServiceTechnicians> technicians_arr;

    public boolean isIs_custom() {
        return is_custom;
    }

    public void setIs_custom(boolean is_custom) {
        this.is_custom = is_custom;
    }

    /**
     * Gson reads is_custom through NumberToBooleanAdapter rather than as a plain JSON boolean;
     * ORMLite stores it as a boolean column.
     */
    @DatabaseField(columnName = KEY_SERVICE_IS_CUSTOM)
    @SerializedName(JSON_SERVICE_IS_CUSTOM)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_custom;

    public String getItem_title() {
        return item_title;
    }

    public void setItem_title(String item_title) {
        this.item_title = item_title;
    }

    @DatabaseField(columnName = KEY_SERVICE_ITEM_TITLE)
    @SerializedName(JSON_SERVICE_ITEM_TITLE)
    private String item_title;

    public double getDiscount_amount() {
        return discount_amount;
    }

    public void setDiscount_amount(double discount_amount) {
        this.discount_amount = discount_amount;
    }

    /**
     * Stored locally but has no SerializedName, so Gson matches it by the field name
     * discount_amount.
     */
    @DatabaseField(columnName = "discount_amount")
    private double discount_amount;

    public double getService_tax() {
        return service_tax;
    }

    public void setService_tax(double service_tax) {
        this.service_tax = service_tax;
    }

    public double getTax_rate_value() {
        return tax_rate_value;
    }

    public void setTax_rate_value(double tax_rate_value) {
        this.tax_rate_value = tax_rate_value;
    }

    public int getTax_rate_id() {
        return tax_rate_id;
    }

    public void setTax_rate_id(int tax_rate_id) {
        this.tax_rate_id = tax_rate_id;
    }

    public boolean isFor_products() {
        return for_products;
    }

    public void setFor_products(boolean for_products) {
        this.for_products = for_products;
    }

    public int getZone_id() {
        return zone_id;
    }

    public void setZone_id(int zone_id) {
        this.zone_id = zone_id;
    }

    public double getExtraCharge() {
        return extraCharge;
    }

    public void setExtraCharge(double extraCharge) {
        this.extraCharge = extraCharge;
    }

    public int getServiceRateID() {
        return serviceRateID;
    }

    public void setServiceRateID(int serviceRateID) {
        this.serviceRateID = serviceRateID;
    }

    /**
     * Countability is kept as the string countable: true only when it equals int ignoring case, so
     * null, float or any other text gives false; for example a server value INT reads as
     * countable.
     */
    public boolean isCountable() {
        if (countable != null && countable.equalsIgnoreCase("int"))
            return true;
        return false;
    }

    /**
     * Writes the string form that isCountable reads, so true stores int and false stores float,
     * replacing whatever text came from the server.
     */
    public void setCountable(boolean countable) {
        if (countable)
            this.countable = "int";
        else
            this.countable = "float";
    }

    public double getService_time() {
        return service_time;
    }

    public void setService_time(double service_time) {
        this.service_time = service_time;
    }

    public ContractorServices.ChargeBY getChargeBY() {
        return chargeBY;
    }


    public void setChargeBY(ContractorServices.ChargeBY chargeBY) {
        this.chargeBY = chargeBY;
    }


    /**
     * ORMLite persists the ChargeBY enum in the charge_by column by its name by default, so
     * renaming enum constants breaks reading rows already stored.
     */
    @DatabaseField(columnName = "charge_by")
    @SerializedName(JSON_CHARGE_BY)
    private ContractorServices.ChargeBY chargeBY;
    @DatabaseField(columnName = "service_time")
    @SerializedName(JSON_SERVICE_TIME)
    private double service_time;

    @DatabaseField(columnName = "extra_charge")
    @SerializedName(JSON_EXTRA_CHARGE)
    private double extraCharge;

    @DatabaseField(columnName = "service_rate")
    @SerializedName(JSON_SERVICE_RATE)
    private int serviceRateID;

    public boolean isExpand() {
        return isExpand;
    }

    public boolean isServiceManualExpand() {
        return isServiceManualExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public void setServiceManualExpand(boolean serviceManualExpand) {
        isServiceManualExpand = serviceManualExpand;
    }

    /**
     * Neither flag has a DatabaseField, so ORMLite never stores them and each object read from the
     * table starts with both false.
     */
    private boolean isExpand;
    private boolean isServiceManualExpand;
    @DatabaseField(columnName = "estimate_hours")
    @SerializedName(JSON_ESTIMATE_HOURS)
    private double estimate_hours;

    public double getEstimate_hours() {
        return estimate_hours;
    }

    public void setEstimate_hours(double estimate_hours) {
        this.estimate_hours = estimate_hours;
    }

    /**
     * These three strings are stored and sent as given; priceEquation keeps the column and key
     * spelled price_equasion, so that spelling must stay to match stored rows and JSON.
     */
    @SerializedName(JSON_UNIT_PRICE_VARIABLE_NAME)
    @DatabaseField(columnName = "unit_price_variable_name")
    private String unit_price_variable_name;
    @SerializedName(JSON_QUANTITY_VARIABLE_NAME)
    @DatabaseField(columnName = "quantity_variable_name")
    private String quantity_variable_name;
    @SerializedName(JSON_PRICE_EQUASION)
    @DatabaseField(columnName = "price_equasion")
    private String priceEquation;

    public String getUnit_price_variable_name() {
        return unit_price_variable_name;
    }

    public void setUnit_price_variable_name(String unit_price_variable_name) {
        this.unit_price_variable_name = unit_price_variable_name;
    }

    public String getQuantity_variable_name() {
        return quantity_variable_name;
    }

    public void setQuantity_variable_name(String quantity_variable_name) {
        this.quantity_variable_name = quantity_variable_name;
    }

    public String getPriceEquation() {
        return priceEquation;
    }

    public void setPriceEquation(String priceEquation) {
        this.priceEquation = priceEquation;
    }

    /**
     * Local flag with no SerializedName, defaulting to false; it is the column that getNewServices
     * and getNewServicesByBookingID filter on, and so decides which rows the deleteServicesByFlag
     * helpers remove.
     */
    @DatabaseField(columnName = KEY_SERVICE_IS_NEW_SERVICE)
    private boolean is_new_service = false;

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean getIsNewService() {
        return is_new_service;
    }

    /**
     * Unboxes the argument into the primitive field, so passing null throws NullPointerException.
     */
    public void setIsNewService(Boolean is_new_service) {
        this.is_new_service = is_new_service;
    }

    /**
     * Primary key of the table, taken from original_contractor_service_booking_id in JSON;
     * createOrUpdate in save uses it to choose between insert and update.
     */
    @SerializedName(JSON_SERVICE_ID)
    @DatabaseField(columnName = KEY_SERVICE_ID, id = true)
    private Integer id;

    /**
     * Unboxes id, so callers must ensure the id has been set from JSON, the database or setId
     * before calling.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getConsider_min_price() {
        return consider_min_price;
    }

    public void setConsider_min_price(int consider_min_price) {
        this.consider_min_price = consider_min_price;
    }

    @DatabaseField(columnName = KEY_SERVICE_CONSIDER_MIN_PRICE)
    @SerializedName(JSON_SERVICE_SERVICE_CONSIDER_MIN_PRICE)
    private int consider_min_price;

    /**
     * Replaces a null name with an empty string and keeps it in the field, so after one call the
     * object no longer holds null; toString reads the field directly and can return null before
     * any getter call.
     */
    public String getService_name() {
        if (service_name == null)
            service_name = "";
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    @DatabaseField(columnName = KEY_SERVICE_SERVICE_NAME)
    @SerializedName(JSON_SERVICE_SERVICE_NAME)
    private String service_name;

    public boolean isAllow_recurring() {
        return allow_recurring;
    }

    public void setAllow_recurring(boolean allow_recurring) {
        this.allow_recurring = allow_recurring;
    }

    /**
     * Only Gson maps this flag, through NumberToBooleanAdapter; with no DatabaseField it reads as
     * false on any service loaded back from the table.
     */
    @SerializedName("allow_recurring")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean allow_recurring;


    public double getMin_price() {
        return min_price;
    }

    public void setMin_price(double min_price) {
        this.min_price = min_price;
    }

    @SerializedName(JSON_SERVICE_MIN_PRICE)
    @DatabaseField(columnName = KEY_SERVICE_MIN_PRICE)
    private double min_price;

    /**
     * Quantity is kept as text; like unit_price, a null value is turned into an empty string and
     * stored in the field on read.
     */
    public String getQuantity() {
        if (quantity == null)
            quantity = "";
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    @SerializedName(JSON_SERVICE_QUANTITY)
    @DatabaseField(columnName = KEY_SERVICE_QUANTITY)
    private String quantity;

    public String getUnit_price() {
        if (unit_price == null)
            unit_price = "";
        return unit_price;
    }

    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public void setUnit_price(String unit_price) {
        this.unit_price = unit_price;
    }

    @SerializedName(JSON_SERVICE_UNIT_PRICE)
    @DatabaseField(columnName = KEY_SERVICE_UNIT_PRICE)
    private String unit_price;

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    @SerializedName(JSON_SERVICE_TOTAL)
    @DatabaseField(columnName = KEY_SERVICE_TOTAL)
    private double total;

    /**
     * Text column behind isCountable and setCountable, holding int or float when set locally.
     */
    @SerializedName(JSON_IS_COUNTABLE)
    @DatabaseField(columnName = KEY_IS_COUNTABLE)
    private String countable;

    @SerializedName(JSON_TAX_RATE_ID)
    @DatabaseField(columnName = "tax_rate_id")
    private int tax_rate_id;

    /**
     * The column is tax_rate_value but the JSON key is tax_value.
     */
    @SerializedName(JSON_TAX_RATE_VALUE)
    @DatabaseField(columnName = "tax_rate_value")
    private double tax_rate_value;

    @SerializedName(JSON_SERVICE_TAX)
    @DatabaseField(columnName = "service_tax")
    private double service_tax;

    @SerializedName(JSON_FOR_PRODUCTS)
    @DatabaseField(columnName = "for_products")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean for_products;

    @SerializedName(JSON_ZONE_ID)
    @DatabaseField(columnName = "zone_id")
    private int zone_id;

    @SerializedName("is_free")
    @DatabaseField(columnName = "is_free")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_free;

    /**
     * Foreign key column booking_id holding the parent booking's id; foreignAutoRefresh makes
     * ORMLite load the whole Booking whenever this row is read, and the literal booking_id in the
     * finders targets this column.
     */
    @DatabaseField(columnName = "booking_id", foreign = true, foreignAutoRefresh = true)
    @SerializedName(JSON_BOOKING)
    private Booking booking;

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    /**
     * Lazy collection of attributes; delete(BookingService) iterates it to remove the linked
     * attribute rows before the service row.
     */
    @SerializedName(JSON_SERVICE_ATTRIBUTE)
    @ForeignCollectionField(eager = false)
    private Collection<ServiceAttribute> serviceAttributes;

    public Collection<ServiceAttribute> getServiceAttributes() {
        return serviceAttributes;
    }

    /**
     * Lazy collection of product rows under this service, filled by Gson from service_products;
     * delete(BookingService) removes each before the service row.
     */
    @SerializedName(JSON_SERVICE_PRODUCTS)
    @ForeignCollectionField(eager = false)
    private Collection<BookingServiceProducts> bookingServiceProducts;

    public void setServiceAttributes(Collection<ServiceAttribute> serviceAttributes) {
        this.serviceAttributes = serviceAttributes;
    }

    public Collection<BookingServiceProducts> getBookingServiceProducts() {
        return bookingServiceProducts;
    }

    public void setBookingServiceProducts(Collection<BookingServiceProducts> bookingServiceProducts) {
        this.bookingServiceProducts = bookingServiceProducts;
    }

    /**
     * Separates rows that share the same booking_id and service_id; getMaxClone, getClones and
     * getServiceByServiceIDAndClone read it.
     */
    @SerializedName(JSON_SERVICE_CLONE)
    @DatabaseField(columnName = KEY_SERVICE_CLONE)
    private int clone;

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    /**
     * Id held in the service_id column, distinct from the row key in _id; getClones can find
     * several rows with the same booking and service_id, so the single-row finders return
     * whichever row the query yields first.
     */
    @SerializedName(JSON_SERVICE_ID_OR)
    @DatabaseField(columnName = KEY_SERVICE_ID_OR)
    private int serviceID;

    public int getServiceID() {
        return serviceID;
    }

    public void setServiceID(int serviceID) {
        this.serviceID = serviceID;
    }

    @SerializedName(JSON_SERVICE_MANUAL)
    @DatabaseField(columnName = KEY_SERVICE_MANUAL)
    private String serviceManual;

    public String getServiceManual() {
        return serviceManual;
    }

    public void setServiceManual(String serviceManual) {
        this.serviceManual = serviceManual;
    }

    /**
     * For each attribute it calls ServiceAttribute.delete with this service's id and removes
     * attribute values by the attribute's attribute id and by its own id, then deletes each
     * product row, and only then the service row. Any exception stops the remaining steps, leaving
     * the service row in place, and is reported to Crashlytics rather than thrown.
     */
    public static void delete(BookingService bookingService) {
        try {
            // Iterating the lazy collection queries the attribute table; if the collection is null
            // the loop throws, the catch takes it, and no row is deleted.
            for (ServiceAttribute attribute : bookingService.getServiceAttributes()) {
                int attId = attribute.getAttributeID();

                ServiceAttribute.delete(bookingService.getId());
                ServiceAttributeValue.delete(attId);
                ServiceAttributeValue.deleteByAttributeId(attribute.getId());
            }

            for (BookingServiceProducts bookingServiceProduct : bookingService.getBookingServiceProducts())
                BookingServiceProducts.delete(bookingServiceProduct);

            bookingServiceDao.delete(bookingService);
        } catch (Exception e) {
            // Reporting is wrapped again so a failure inside Crashlytics is itself recorded
            // instead of escaping to the caller.
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            } catch (Exception e2) {
                FirebaseCrashlytics.getInstance().recordException(e2);
                e2.printStackTrace();
            }
        }
    }

    /**
     * ORMLite needs a no-argument constructor to build row objects by reflection.
     */
    public BookingService() {

    }

    @Override
    public String toString() {
        return service_name;
    }

    /**
     * Saves this instance through the static save, with the same preference check afterwards.
     */
    public void update() {
        save(this);
    }

    /**
     * Inserts the row or updates the one with the same id, then reads count from the COUNT
     * preferences, where a missing value defaults to 0; when the value is 0, case ignored, it
     * calls ContractorDashBoardNew.prepareAcceptDeclineAlarm. A SQLException skips the preference
     * check and is only printed, and foreign collections are not written by createOrUpdate.
     */
    public static void save(final BookingService service) {
        try {
            bookingServiceDao.createOrUpdate(service);
            SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("COUNT", MainApplication.getContext().MODE_PRIVATE);
            String resultFromPref = preferences.getString("count", "0");
            if (resultFromPref != null && resultFromPref.equalsIgnoreCase("0")) {
                ContractorDashBoardNew.prepareAcceptDeclineAlarm();
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row whose is_new_service column is true, across all bookings, through
     * delete(BookingService). When no user is logged in the finder returns null, size() then
     * throws, and the catch ends the call with nothing deleted.
     */
    public static void deleteServicesByFlag() {
        try {
            List<BookingService> newServices = getNewServices(MainApplication.getLoginUser());
            for (int i = 0; i < newServices.size(); i++) {
                delete(newServices.get(i));
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                FirebaseCrashlytics.getInstance().recordException(e2);
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns all rows with is_new_service true; the user is only checked for null and does not
     * filter the result. Returns null without a user or on SQLException, and an empty list when no
     * row matches.
     */
    public static List<BookingService> getNewServices(User loggedInUser) {

        if (loggedInUser == null)
            return null;

        List<BookingService> bookingServices = null;
        try {
            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = bookingServiceDao.queryBuilder();

            Where<BookingService, Integer> where = bookingServiceQueryBuilder.where();

            where.eq(KEY_SERVICE_IS_NEW_SERVICE, true).query();

            // Logs the SQL text; the where clause stays attached to the builder, so the query
            // below runs with the same filter.
            Log.d(TAG, "query = " + bookingServiceQueryBuilder.prepareStatementString());

            bookingServices = bookingServiceQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingServices;
    }

    //For Services Flag
    public static void deleteServicesByFlagAndBookingID(int bookingID) {
        // Same steps as deleteServicesByFlag, limited to one booking; a null list from the finder
        // ends in the catch with nothing deleted.
        try {
            List<BookingService> newServices = getNewServicesByBookingID(MainApplication.getLoginUser(), bookingID);
            for (int i = 0; i < newServices.size(); i++) {
                delete(newServices.get(i));
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                FirebaseCrashlytics.getInstance().recordException(e2);
                e2.printStackTrace();
            }
        }
    }

    /**
     * Adds booking_id = bookingID to the is_new_service filter; returns null without a user or on
     * SQLException, like getNewServices.
     */
    public static List<BookingService> getNewServicesByBookingID(User loggedInUser, Integer bookingID) {

        if (loggedInUser == null)
            return null;

        List<BookingService> bookingServices = null;
        try {
            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = bookingServiceDao.queryBuilder();

            Where<BookingService, Integer> where = bookingServiceQueryBuilder.where();

            where.eq(KEY_SERVICE_IS_NEW_SERVICE, true)
                    .and()
                    .eq("booking_id", bookingID)
                    .query();
            Log.d(TAG, "query = " + bookingServiceQueryBuilder.prepareStatementString());

            bookingServices = bookingServiceQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingServices;
    }


    /**
     * Deletes every service of the booking, each through delete(BookingService) so its children go
     * first; that method handles its own failures, so one failing service does not stop the
     * others, and only a failed query ends the call early.
     */
    public static void deleteBookingServices(int bookingID) {
        try {
            List<BookingService> bookingServices = bookingServiceDao.queryBuilder().where().eq("booking_id", bookingID).query();
            for (int i = 0; i < bookingServices.size(); i++) {
                delete(bookingServices.get(i));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    //Delete Services By Booking ID
    public static void delete(int booking_id) {
        // Runs the same booking_id query and per-row delete loop as deleteBookingServices.
        try {
            List<BookingService> bookingServices = bookingServiceDao.queryBuilder().where().eq("booking_id", booking_id).query();
            for (int i = 0; i < bookingServices.size(); i++) {
                delete(bookingServices.get(i));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    //Delete Services By Service ID
    public static void deleteBookingServiceById(int bookingID) {
        // Despite the parameter name, the value is matched against _id, the service row's own key,
        // so at most one service is removed; no match does nothing.
        try {
            BookingService bookingService = bookingServiceDao.queryBuilder().where().eq(KEY_SERVICE_ID, bookingID).queryForFirst();
            if (bookingService != null) {
                delete(bookingService);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Looks up one row by its _id; null input returns null without a query, and a missing row or
     * SQLException also gives null.
     */
    public static BookingService getBookingServiceByID(Integer bookingServiceID) {

        if (bookingServiceID == null)
            return null;

        BookingService bookingService = null;
        try {
            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = bookingServiceDao.queryBuilder();

            Where<BookingService, Integer> where = bookingServiceQueryBuilder.where();

            where.eq(KEY_SERVICE_ID, bookingServiceID);
            bookingService = bookingServiceQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingService;
    }

    /**
     * Finds the row for one booking, service_id and clone number; only serviceID is checked for
     * null before querying, and no match returns null.
     */
    public static BookingService getServiceByServiceIDAndClone(Integer booking_id, Integer serviceID, Integer cloneId) {

        if (serviceID == null)
            return null;

        BookingService bookingService = null;
        try {
            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = bookingServiceDao.queryBuilder();

            bookingServiceQueryBuilder.where().eq("booking_id", booking_id).and().eq(KEY_SERVICE_ID_OR, serviceID).and().eq(KEY_SERVICE_CLONE, cloneId);

            bookingService = bookingServiceQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingService;
    }

    /**
     * Same as getServiceByServiceIDAndClone without the clone filter, so with several clones it
     * returns whichever matching row the query yields first.
     */
    public static BookingService getServiceByServiceIdAndBookingId(Integer booking_id, Integer serviceId) {

        if (serviceId == null)
            return null;

        BookingService bookingService = null;
        try {
            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = bookingServiceDao.queryBuilder();

            bookingServiceQueryBuilder.where().eq("booking_id", booking_id).and().eq(KEY_SERVICE_ID_OR, serviceId);
            bookingService = bookingServiceQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingService;
    }

    /**
     * Matches service_id alone across all bookings and returns the first hit, or null.
     */
    public static BookingService getServiceByServiceID(Integer serviceId) {

        if (serviceId == null)
            return null;

        BookingService bookingService = null;
        try {
            QueryBuilder<BookingService, Integer> bookingServiceQueryBuilder = bookingServiceDao.queryBuilder();

            bookingServiceQueryBuilder.where().eq(KEY_SERVICE_ID_OR, serviceId);

            bookingService = bookingServiceQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookingService;
    }

    /**
     * Returns the highest clone for a booking and service, or null on SQLException. For rows with
     * clones 0, 1 and 3 the result is 3; with no matching rows SQL MAX yields NULL, so the result
     * is null. Both ids are written into the SQL text, so a null id becomes booking_id = null,
     * which matches no row and also gives null.
     */
    public static String getMaxClone(Integer booking_id, Integer service_id) {

        String result = null;
        GenericRawResults<String[]> rawResults;
        try {
            rawResults =
                    bookingServiceDao.queryRaw("select MAX(clone)FROM bookingService WHERE booking_id = " + booking_id + " And service_id = " + service_id + ";");
            // Raw results come back as string arrays, so row 0, column 0 holds the MAX value as
            // text, and callers parse it themselves if they need a number.
            result = rawResults.getResults().get(0)[0];
            Log.d(TAG, "result = " + result);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Collects the clone value of each row for the booking and service, in query order; no rows
     * give an empty list, and a SQLException thrown by the query, before the list is built, gives
     * null.
     */
    public static ArrayList<Integer> getClones(Integer booking_id, Integer service_id) {
        List<BookingService> bookingServices = null;
        ArrayList<Integer> clones = null;
        try {
            bookingServices =
                    bookingServiceDao.queryBuilder().where().eq("booking_id", booking_id).and().eq(KEY_SERVICE_ID_OR, service_id).query();
            clones = new ArrayList<>();
            for (int i = 0; i < bookingServices.size(); i++)
                clones.add(bookingServices.get(i).getClone());

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return clones;
    }

    /**
     * Returns the booking's services that have a ServiceTechnicians row whose contractor_id is the
     * logged-in user's id. ORMLite's join links the two builders through a foreign field between
     * the tables, and distinct stops a service with several matching technician rows from
     * repeating. No user or any exception leaves the empty list.
     */
    public static List<BookingService> getServicesForLoggedFieldworker(int booking_id) {
        List<BookingService> services = new ArrayList<>();
        try {

            if (MainApplication.getLoginUser() == null)
                return services;

            QueryBuilder<ServiceTechnicians, Integer> innerQuery = MainApplication.serviceTechniciansDao.queryBuilder();
            // Both builders filter on booking_id, each on its own table; the inner one also keeps
            // only rows assigned to the current user.
            innerQuery.where().eq("booking_id", booking_id).and().eq("contractor_id", MainApplication.getLoginUser().getUser_id());

            QueryBuilder<BookingService, Integer> outerQuery = MainApplication.bookingServiceDao.queryBuilder();
            outerQuery.where().eq("booking_id", booking_id);
            outerQuery.distinct();

            outerQuery.join(innerQuery);

            services = outerQuery.query();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return services;
    }
}
