/*
 * Maps a booking both as a Gson model of the server's JSON and as an ORMLite row. Downloads pass
 * through IdOrObjectAdapterFactory, which also accepts a bare id. saveBookings then writes the
 * customer, invoice and estimate, then the booking row, then clears and rewrites the child tables
 * keyed by the booking id. Local edits go through updateBooking, which marks the row unsynced
 * until the offline sender clears it. The query helpers filter on the login user and feed the
 * lists, dashboard and calendar. Parcelable carries only the row's own scalar columns between
 * screens.
 */
package au.jallemex.app.db.table;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * ORMLite row of table "booking" and Gson model of a downloaded booking. saveBookings stores a
 * downloaded booking with its customer, visits, services, addresses and answers, and writes one
 * bookingDashboard row per visit, which the dashboard and calendar queries read.
 */
@DatabaseTable(tableName = "booking")
@JsonAdapter(Booking.IdOrObjectAdapterFactory.class)
public class Booking implements Serializable, Parcelable {

    private static final String TAG = "Booking";

    /**
     * Column names used in the query builders; each must equal the columnName of its field below,
     * or the queries name a column that does not exist.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_STATUS = "status";
    public static final String KEY_CONVERT_STATUS = "convert_status";
    public static final String KEY_BOOKING_START = "booking_start";
    public static final String KEY_JOB_REQUEST = "job_request";
    public static final String KEY_IS_CHANGE = "is_change";
    public static final String KEY_IS_SYNC = "is_sync";
    public static final String KEY_CHANGE_STATUS = "change_status";

    /**
     * ORMLite stores enums by their name, and Gson reads them by name. A name the enum does not
     * know gives null from Gson.
     */
    public enum BusinessType {
        physical,
        virtual
    }

    /**
     * The list queries exclude rows with ne(convert_status, estimate). saveBookings replaces a
     * null with booking, because SQL "!=" against NULL is never true and would hide such rows.
     */
    public enum ConvertStatus {
        booking,
        estimate,
        invoice
    }

    /**
     * The server's booking id is the primary key, so createOrUpdate in saveBookings replaces the
     * stored copy of a booking downloaded again.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName("booking_num")
    @DatabaseField(columnName = "booking_num")
    private String booking_num;

    @SerializedName("status")
    @DatabaseField(columnName = KEY_STATUS)
    private String status;

    @SerializedName("accept_status")
    @DatabaseField(columnName = "accept_status")
    private String accept_status;

    @SerializedName("convert_status")
    @DatabaseField(columnName = KEY_CONVERT_STATUS)
    private ConvertStatus convert_status;

    @SerializedName("business_type")
    @DatabaseField(columnName = "business_type")
    private BusinessType business_type;

    @SerializedName("timezone")
    @DatabaseField(columnName = "timezone")
    private String timezone;

    @SerializedName("booking_start")
    @DatabaseField(columnName = KEY_BOOKING_START, persisterClass = DateStringSQLiteType.class)
    private Date booking_start;

    @SerializedName("booking_end")
    @DatabaseField(columnName = "booking_end", persisterClass = DateStringSQLiteType.class)
    private Date booking_end;

    @SerializedName("created")
    @DatabaseField(columnName = "created")
    private String created;

    /**
     * Local id of the User row the booking was downloaded for; the dashboard queries filter on it.
     */
    @DatabaseField(columnName = KEY_USER_ID)
    private int user_id;

    /**
     * Only the customer's id is stored, in customer_id. foreignAutoRefresh loads the full Customer
     * row when a booking is read, which is why saveBookings writes the customer before the
     * booking.
     */
    @SerializedName("customer")
    @DatabaseField(columnName = "customer_id", foreign = true, foreignAutoRefresh = true)
    private Customer customer;

    @SerializedName("description")
    @DatabaseField(columnName = "description")
    private String description;

    /**
     * Lat and lon arrive through StringToDoubleAdapter and stay 0.0 when the JSON leaves them out.
     */
    @SerializedName("lat")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "lat")
    private double lat;

    @SerializedName("lon")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "lon")
    private double lon;

    @SerializedName("unit_lot_number")
    @DatabaseField(columnName = "unit_lot_number")
    private String unit_lot_number;

    @SerializedName("street_number")
    @DatabaseField(columnName = "street_number")
    private String street_number;

    @SerializedName("street_address")
    @DatabaseField(columnName = "street_address")
    private String street_address;

    @SerializedName("suburb")
    @DatabaseField(columnName = "suburb")
    private String suburb;

    @SerializedName("state")
    @DatabaseField(columnName = "state")
    private String state;

    @SerializedName("postcode")
    @DatabaseField(columnName = "postcode")
    private String postcode;

    @SerializedName("po_box")
    @DatabaseField(columnName = "po_box")
    private String po_box;

    @SerializedName("booking_address")
    @DatabaseField(columnName = "booking_address")
    private String booking_address;

    @SerializedName("booking_distance")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "booking_distance")
    private double booking_distance;

    /**
     * Travel time to the booking in seconds.
     */
    @SerializedName("booking_duration")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "booking_duration")
    private double booking_duration;

    @SerializedName("property_type")
    @DatabaseField(columnName = "property_type")
    private String property_type;

    @SerializedName("gst")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "gst")
    private double gst;

    @SerializedName("vat_percentage")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "vat_percentage")
    private double vat_percentage;

    @SerializedName("sub_total")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "sub_total")
    private double sub_total;

    @SerializedName("total_discount")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "total_discount")
    private double total_discount;

    @SerializedName("call_out_fee")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "call_out_fee")
    private double call_out_fee;

    @SerializedName("cancellation_fee")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "cancellation_fee")
    private double cancellation_fee;

    @SerializedName("qoute")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "qoute")
    private double qoute;

    /**
     * Stored under "contractor_share", the column name that updateBookingContractorShare writes
     * directly.
     */
    @SerializedName("contractor_share")
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "contractor_share")
    private double mContractor_share;

    @SerializedName("why")
    @DatabaseField(columnName = "why")
    private String why;

    @SerializedName("is_to_follow")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_to_follow")
    private boolean is_to_follow;

    @SerializedName("to_follow")
    @DatabaseField(columnName = "to_follow", persisterClass = DateStringSQLiteType.class)
    private Date to_follow;

    @SerializedName("free_parking")
    @DatabaseField(columnName = "free_parking")
    private int free_parking;

    @SerializedName("is_free")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_free")
    private boolean is_free;

    /**
     * Set while a change of the booking waits for the office's approval.
     */
    @SerializedName("is_change")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_IS_CHANGE)
    private boolean is_change;

    @SerializedName("is_visited")
    @DatabaseField(columnName = "is_visited")
    private int is_visited;

    @SerializedName("clone")
    @DatabaseField(columnName = "clone")
    private int clone;

    @SerializedName("service_id")
    @DatabaseField(columnName = "service_id")
    private int serviceId;

    @SerializedName("job_start_time")
    @DatabaseField(columnName = "job_start_time", persisterClass = DateStringSQLiteType.class)
    private Date job_start_time;

    @SerializedName("job_finish_time")
    @DatabaseField(columnName = "job_finish_time", persisterClass = DateStringSQLiteType.class)
    private Date job_finish_time;

    @SerializedName("job_status_time")
    @DatabaseField(columnName = "job_status_time", persisterClass = DateStringSQLiteType.class)
    private Date job_status_time;

    @SerializedName("job_extra_comments")
    @DatabaseField(columnName = "job_extra_comments")
    private String job_extra_comments;

    @SerializedName("onsite_client_name")
    @DatabaseField(columnName = "onsite_client_name")
    private String onsite_client_name;

    @SerializedName("estimate_time_to_arrive")
    @DatabaseField(columnName = "estimate_time_to_arrive")
    private String estimate_time_to_arrive;

    @SerializedName("estimate_time_to_finish")
    @DatabaseField(columnName = "estimate_time_to_finish")
    private String estimate_time_to_finish;

    @SerializedName("scheduled_visit_job_status")
    @DatabaseField(columnName = "scheduled_visit_job_status")
    private int scheduled_visit_job_status;

    /**
     * The JSON name is is_job_request, but the column is job_request, matching KEY_JOB_REQUEST
     * used by the calendar query.
     */
    @SerializedName("is_job_request")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_JOB_REQUEST)
    private boolean job_request;

    /**
     * Id of the business address the job is done at; 0 when the job is done at the customer's
     * address.
     */
    @SerializedName("business_address")
    @DatabaseField(columnName = "business_address")
    private int business_address;

    /**
     * False while the booking holds changes made offline that SendOfflineAsyncTask has not sent.
     */
    @DatabaseField(columnName = KEY_IS_SYNC)
    private boolean is_sync = true;

    /**
     * True when the status was changed offline and still has to be sent on its own.
     */
    @DatabaseField(columnName = KEY_CHANGE_STATUS)
    private boolean change_status;

    /**
     * The invoice is written to its own table before the booking, and only its id is kept in
     * invoice_id.
     */
    @SerializedName("invoices")
    @DatabaseField(columnName = "invoice_id", foreign = true, foreignAutoRefresh = true)
    private Invoice invoices;

    /**
     * The estimate sent with the booking; it is stored in its own table, which points back here.
     */
    @SerializedName("estimates")
    private Estimate estimates;

    /**
     * On a row read from the database these are lazy ORMLite collections that query the child
     * table when iterated. On a booking built by Gson they hold the downloaded lists.
     * saveDependents writes these lists into the child tables.
     */
    @SerializedName("addresses")
    @ForeignCollectionField(eager = false)
    private Collection<BookingAddress> addresses;

    @SerializedName("bookingMultipleDays")
    @ForeignCollectionField(eager = false)
    private Collection<BookingMultipleDays> bookingMultipleDays;

    @SerializedName("bookingService")
    @ForeignCollectionField(eager = false)
    private Collection<BookingService> bookingService;

    @SerializedName("selectedProperties")
    @ForeignCollectionField(eager = false)
    private Collection<BookingSelectedProperties> selectedProperties;

    @SerializedName("timeSuggestions")
    @ForeignCollectionField(eager = false)
    private Collection<BookingTimeSuggestions> timeSuggestions;

    @SerializedName("updateBookingAnswers")
    @ForeignCollectionField(eager = false)
    private Collection<UpdateBookingAnswer> updateBookingAnswers;

    @SerializedName("complaints")
    @ForeignCollectionField(eager = false)
    private Collection<Complaint> complaints;

    /**
     * Needed by ORMLite and Gson, which build the object first and then set its fields.
     */
    public Booking() {
    }

    /**
     * Gives 0 when id is null, for example on a Booking just created with new Booking(), so
     * callers never unbox null.
     */
    public int getId() {
        return id == null ? 0 : id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBooking_num() {
        return booking_num;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAccept_status() {
        return accept_status;
    }

    public ConvertStatus getConvert_status() {
        return convert_status;
    }

    public BusinessType getBusiness_type() {
        return business_type;
    }

    public String getTimezone() {
        return timezone;
    }

    public Date getBooking_start() {
        return booking_start;
    }

    public void setBooking_start(Date booking_start) {
        this.booking_start = booking_start;
    }

    public Date getBooking_end() {
        return booking_end;
    }

    public void setBooking_end(Date booking_end) {
        this.booking_end = booking_end;
    }

    public String getCreated() {
        return created;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getDescription() {
        return description;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public String getStreet_number() {
        return street_number;
    }

    public String getStreet_address() {
        return street_address;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getState() {
        return state;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getPo_box() {
        return po_box;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public double getBooking_distance() {
        return booking_distance;
    }

    public void setBooking_distance(double booking_distance) {
        this.booking_distance = booking_distance;
    }

    public double getBooking_duration() {
        return booking_duration;
    }

    public String getProperty_type() {
        return property_type;
    }

    public double getGst() {
        return gst;
    }

    public double getVat_percentage() {
        return vat_percentage;
    }

    public double getSub_total() {
        return sub_total;
    }

    public double getTotal_discount() {
        return total_discount;
    }

    public double getCall_out_fee() {
        return call_out_fee;
    }

    public double getCancellation_fee() {
        return cancellation_fee;
    }

    public double getQoute() {
        return qoute;
    }

    public double getmContractor_share() {
        return mContractor_share;
    }

    public void setmContractor_share(double mContractor_share) {
        this.mContractor_share = mContractor_share;
    }

    public String getWhy() {
        return why;
    }

    public void setWhy(String why) {
        this.why = why;
    }

    public boolean getIs_to_follow() {
        return is_to_follow;
    }

    public Date getTo_follow() {
        return to_follow;
    }

    public int getFree_parking() {
        return free_parking;
    }

    public boolean getIs_free() {
        return is_free;
    }

    public boolean getIs_change() {
        return is_change;
    }

    public int getIs_visited() {
        return is_visited;
    }

    public void setIs_visited(int is_visited) {
        this.is_visited = is_visited;
    }

    public int getClone() {
        return clone;
    }

    public int getServiceId() {
        return serviceId;
    }

    public Date getJob_start_time() {
        return job_start_time;
    }

    public void setJob_start_time(Date job_start_time) {
        this.job_start_time = job_start_time;
    }

    public Date getJob_finish_time() {
        return job_finish_time;
    }

    public void setJob_finish_time(Date job_finish_time) {
        this.job_finish_time = job_finish_time;
    }

    public void setJob_status_time(Date job_status_time) {
        this.job_status_time = job_status_time;
    }

    public String getJob_extra_comments() {
        return job_extra_comments;
    }

    public void setJob_extra_comments(String job_extra_comments) {
        this.job_extra_comments = job_extra_comments;
    }

    public String getOnsite_client_name() {
        return onsite_client_name;
    }

    public String getEstimate_time_to_arrive() {
        return estimate_time_to_arrive;
    }

    public String getEstimate_time_to_finish() {
        return estimate_time_to_finish;
    }

    public void setScheduled_visit_job_status(int scheduled_visit_job_status) {
        this.scheduled_visit_job_status = scheduled_visit_job_status;
    }

    public boolean isJob_request() {
        return job_request;
    }

    public int getBusiness_address() {
        return business_address;
    }

    public void setSyncStatus(boolean is_sync) {
        this.is_sync = is_sync;
    }

    public void setChange_status(boolean change_status) {
        this.change_status = change_status;
    }

    public Invoice getInvoices() {
        return invoices;
    }

    public Collection<BookingAddress> getAddresses() {
        return addresses;
    }

    public Collection<BookingMultipleDays> getBookingMultipleDays() {
        return bookingMultipleDays;
    }

    public Collection<BookingService> getBookingService() {
        return bookingService;
    }

    public Collection<BookingSelectedProperties> getSelectedProperties() {
        return selectedProperties;
    }

    public Collection<BookingTimeSuggestions> getTimeSuggestions() {
        return timeSuggestions;
    }

    public Collection<UpdateBookingAnswer> getUpdateBookingAnswers() {
        return updateBookingAnswers;
    }

    ///////////////////////////////////////////////////////////////////////////
    // functions
    ///////////////////////////////////////////////////////////////////////////

    public static Booking getByID(Integer id) {
        // Returns null at once, so a null id never reaches queryForId.
        if (id == null) {
            return null;
        }
        try {
            return MainApplication.bookingDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores each downloaded booking for the login user. Rows that hang off the booking (visits,
     * services, addresses, answers, dashboard rows) are deleted first and written again from the
     * download, so the local copy follows the server's.
     */
    public static void saveBookings(ArrayList<Booking> bookings) {
        if (bookings == null) {
            return;
        }
        // The login user is read once for the whole list. When there is none, user_id keeps
        // whatever value the object already has, and the dashboard queries, which filter on the
        // login user's id, may not find the row.
        User user = MainApplication.getLoginUser();
        for (Booking booking : bookings) {
            try {
                // A booking without an id has no primary key to save under, so it is skipped.
                if (booking == null || booking.id == null) {
                    continue;
                }
                if (user != null) {
                    booking.user_id = user.getId();
                }
                // Filled in so the ne(convert_status, estimate) filters in the list queries keep
                // the row; see ConvertStatus.
                if (booking.convert_status == null) {
                    booking.convert_status = ConvertStatus.booking;
                }
                // The downloaded copy counts as matching the server. Because createOrUpdate
                // replaces the whole row, an unsent offline change to the same booking is
                // overwritten here.
                booking.is_sync = true;
                booking.change_status = false;

                // The customer is saved first, so the customer_id stored on the booking refers to
                // a row that exists when foreignAutoRefresh loads it.
                if (booking.customer != null) {
                    ArrayList<Customer> customers = new ArrayList<>();
                    customers.add(booking.customer);
                    Customer.saveCustomers(customers);
                }
                if (booking.invoices != null) {
                    // The back reference is set before the save, so the invoice row stores this
                    // booking's id.
                    booking.invoices.setBooking(booking);
                    MainApplication.invoiceDao.createOrUpdate(booking.invoices);
                }
                // estimates has no column on this table, so it is kept only in the estimate table,
                // which points back to this booking.
                if (booking.estimates != null) {
                    booking.estimates.setBooking(booking);
                    MainApplication.estimateDao.createOrUpdate(booking.estimates);
                }
                MainApplication.bookingDao.createOrUpdate(booking);

                // Delete runs before save; in the other order, the rows just written would be
                // removed again. Children dropped on the server disappear locally because the
                // whole set is rewritten.
                deleteDependents(booking.getId());
                booking.saveDependents();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears every child table that saveDependents rewrites from a booking, keyed by the booking
     * id. Complaint rows are not among the tables cleared here. It throws on the first failure,
     * and the tables already cleared stay cleared.
     */
    private static void deleteDependents(int bookingId) throws SQLException {
        BookingDashboard.delete(bookingId);
        BookingService.delete(bookingId);
        UpdateBookingAnswer.delete(bookingId);
        BookingAddress.deleteByBookingId(bookingId);
        BookingMultipleDays.deleteByBookingId(bookingId);

        DeleteBuilder<BookingSelectedProperties, String> properties = MainApplication.bookingSelectedPropertiesDao.deleteBuilder();
        properties.where().eq(BookingSelectedProperties.KEY_BOOKING_ID, bookingId);
        properties.delete();

        DeleteBuilder<ServiceTechnicians, Integer> technicians = MainApplication.serviceTechniciansDao.deleteBuilder();
        // Uses the literal column name "booking_id" of the ServiceTechnicians table rather than a
        // constant.
        technicians.where().eq("booking_id", bookingId);
        technicians.delete();

        DeleteBuilder<BookingTimeSuggestions, Integer> suggestions = MainApplication.bookingTimeSuggestions.deleteBuilder();
        suggestions.where().eq(BookingTimeSuggestions.KEY_BOOKING_ID, bookingId);
        suggestions.delete();
    }

    /**
     * Writes each downloaded child collection. Every child is first given this booking, or its
     * service, as its parent, so the foreign column holds the right id. Each collection is copied
     * into a list before the loop, which reads a lazy collection completely up front.
     */
    private void saveDependents() throws SQLException {
        if (bookingService != null) {
            for (BookingService service : new ArrayList<>(bookingService)) {
                service.setBooking(this);
                BookingService.save(service);
                // Products, attributes and technicians of a service are written right after that
                // service, with the service as their parent.
                if (service.getBookingServiceProducts() != null) {
                    for (BookingServiceProducts product : new ArrayList<>(service.getBookingServiceProducts())) {
                        product.setBookingService(service);
                        product.save();
                    }
                }
                if (service.getServiceAttributes() != null) {
                    for (ServiceAttribute attribute : new ArrayList<>(service.getServiceAttributes())) {
                        attribute.save(service);
                    }
                }
                if (service.getTechnicians_arr() != null) {
                    for (ServiceTechnicians technician : new ArrayList<>(service.getTechnicians_arr())) {
                        technician.save(service);
                    }
                }
            }
        }
        if (complaints != null) {
            for (Complaint complaint : new ArrayList<>(complaints)) {
                complaint.setBooking(this);
                complaint.setBookingID(getId());
                complaint.createOrupdate();
            }
        }
        if (addresses != null) {
            for (BookingAddress address : new ArrayList<>(addresses)) {
                address.setBooking(this);
                MainApplication.bookingAddressDao.createOrUpdate(address);
            }
        }
        if (selectedProperties != null) {
            for (BookingSelectedProperties property : new ArrayList<>(selectedProperties)) {
                property.setBooking(this);
                property.save();
            }
        }
        if (timeSuggestions != null) {
            for (BookingTimeSuggestions suggestion : new ArrayList<>(timeSuggestions)) {
                suggestion.setBooking(this);
                suggestion.save();
            }
        }
        if (updateBookingAnswers != null) {
            for (UpdateBookingAnswer answer : new ArrayList<>(updateBookingAnswers)) {
                answer.setBooking(this);
                MainApplication.updateBookingAnswerDao.createOrUpdate(answer);
            }
        }
        if (bookingMultipleDays != null) {
            // Visits are numbered from 1 in the order of the collection; three visits give
            // dashboard rows with countVisit 1, 2 and 3.
            int countVisit = 1;
            for (BookingMultipleDays visit : new ArrayList<>(bookingMultipleDays)) {
                visit.setBooking(this);
                BookingMultipleDays.createOrupdateDate(visit);
                visit.saveChildren();

                BookingDashboard dashboard = new BookingDashboard();
                // The dashboard row takes the visit's id, so saving the booking again replaces
                // each visit's dashboard row rather than adding one.
                dashboard.set_id(visit.getId());
                dashboard.setBooking(this);
                dashboard.setBooking_id(getId());
                dashboard.setBookingMultipleDays(visit);
                dashboard.setStart_date(visit.getDateStart());
                dashboard.setEnd_date(visit.getDateEnd());
                dashboard.setCountVisit(countVisit++);
                // Contractor and subworker ids are copied onto the dashboard row, because the
                // calendar query filters dashboard rows on those columns.
                dashboard.setContractor_id(visit.getContractor_id());
                dashboard.setSubworker_id(visit.getSubworker_id());
                dashboard.setVisit_status(visit.getVisit_status());
                MainApplication.bookingDashboardDao.createOrUpdate(dashboard);
            }
        }
    }

    /**
     * Writes a visit's dashboard row under the visit's id, so each visit has one row.
     */
    public void saveDashboardDate(BookingDashboard bookingDashboard) {
        try {
            bookingDashboard.setBooking(this);
            bookingDashboard.setBooking_id(getId());
            // Without a visit attached, the dashboard row keeps the id it already has.
            if (bookingDashboard.getBookingMultipleDays() != null) {
                bookingDashboard.set_id(bookingDashboard.getBookingMultipleDays().getId());
            }
            MainApplication.bookingDashboardDao.createOrUpdate(bookingDashboard);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Child rows go first and the booking row last. The customer, invoice and estimate rows are
     * not among those deleted.
     */
    public static void DeleteBookingByID(int bookingId) {
        try {
            deleteDependents(bookingId);
            MainApplication.bookingDao.deleteById(bookingId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the row as it is, keeping its sync flag.
     */
    public void updateStartJob() {
        // Writes every column as the object holds it, including is_sync, so a flag set earlier is
        // kept.
        try {
            MainApplication.bookingDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a change made offline: the booking is flagged for SendOfflineAsyncTask.
     */
    public void updateBooking() {
        // The flag is set before the save, so getBookingsNotSync finds this booking until
        // setIsSyncByBookingID sets it back to true.
        is_sync = false;
        updateStartJob();
    }

    /**
     * Stores a change that the server already has.
     */
    public static void updateBooking(Booking booking) {
        // Unlike the instance updateBooking, this does not touch is_sync; a booking already marked
        // unsynced stays that way.
        if (booking != null) {
            booking.updateStartJob();
        }
    }

    /**
     * Changes only the is_sync column of one row, so other columns changed meanwhile in the
     * database are left alone, unlike updateStartJob, which writes the whole object.
     */
    public static void setIsSyncByBookingID(int bookingId, boolean isSync) {
        try {
            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_IS_SYNC, isSync);
            updateBuilder.where().eq(KEY_ID, bookingId);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateBookingContractorShare(int bookingId, double contractorShare) {
        try {
            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            // The literal column name must match mContractor_share's columnName; only that column
            // of the one booking changes.
            updateBuilder.updateColumnValue("contractor_share", contractorShare);
            updateBuilder.where().eq(KEY_ID, bookingId);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateTodayScheduledVisitJobStatus(int jobStatus, int bookingId, Date jobStatusTime) {
        // Reads the stored row first, so the other columns come from the database, then writes the
        // whole row back. Nothing happens when no booking has this id.
        Booking booking = getByID(bookingId);
        if (booking != null) {
            booking.scheduled_visit_job_status = jobStatus;
            booking.job_status_time = jobStatusTime;
            booking.updateStartJob();
        }
    }

    public static void updateTodayScheduledVisitEstimateTimeArrival(int bookingId, String estimateTimeToArrive) {
        try {
            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            // A single-column update, so the rest of the row keeps its stored values.
            updateBuilder.updateColumnValue("estimate_time_to_arrive", estimateTimeToArrive);
            updateBuilder.where().eq(KEY_ID, bookingId);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bookings of the user that hold offline changes not yet sent.
     */
    public static List<Booking> getBookingsNotSync(User user) {
        if (user == null) {
            return new ArrayList<>();
        }
        try {
            // The booking's user_id holds the User's local id, from getId.
            return MainApplication.bookingDao.queryBuilder().where().eq(KEY_USER_ID, user.getId()).and().eq(KEY_IS_SYNC, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static Booking getBookingsNotSync(User user, int bookingId) {
        if (user == null) {
            return null;
        }
        try {
            // Null when the booking is synced, belongs to another user, or is not stored.
            return MainApplication.bookingDao.queryBuilder().where().eq(KEY_USER_ID, user.getId()).and().eq(KEY_ID, bookingId).and().eq(KEY_IS_SYNC, false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Booking getBookingsChangeStatusAndIsSyncFalse(User user, int bookingId) {
        if (user == null) {
            return null;
        }
        try {
            // Matches only when both flags show a status change made offline that has not been
            // sent yet.
            return MainApplication.bookingDao.queryBuilder().where().eq(KEY_USER_ID, user.getId()).and().eq(KEY_ID, bookingId)
                    .and().eq(KEY_IS_SYNC, false).and().eq(KEY_CHANGE_STATUS, true).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bookings of the login user with at least one visit assigned to the login user that still
     * waits for an accept or decline, nearest first.
     */
    public static List<Booking> getAcceptDeclineBookings() {
        List<Booking> bookings = new ArrayList<>();
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return bookings;
        }
        try {
            // Visit filter: status exactly "pending" and the login user is the contractor or the
            // subworker. Visits compare with user.getUser_id(), while bookings compare with
            // user.getId().
            QueryBuilder<BookingMultipleDays, Integer> visits = MainApplication.bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> visitWhere = visits.where();
            visitWhere.and(visitWhere.eq(BookingMultipleDays.KEY_VISIT_STATUS, "pending"),
                    visitWhere.or(visitWhere.eq(BookingMultipleDays.KEY_CONTRACTOR_ID, user.getUser_id()),
                            visitWhere.eq(BookingMultipleDays.KEY_SUBWORKER_ID, user.getUser_id())));

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            // The join links visits to their booking through the visit's foreign field, and
            // ORMLite ANDs the visit conditions with the booking conditions. distinct() lists a
            // booking with two pending visits only once.
            bookingQueryBuilder.join(visits);
            bookingQueryBuilder.distinct();
            // Status is compared as exact text, so only "CANCELLED" in upper case is excluded.
            bookingQueryBuilder.where().eq(KEY_USER_ID, user.getId())
                    .and().ne(KEY_STATUS, "CANCELLED")
                    .and().ne(KEY_CONVERT_STATUS, ConvertStatus.estimate);
            bookingQueryBuilder.orderBy(KEY_BOOKING_START, true);
            bookings = bookingQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookings;
    }

    /**
     * Bookings of the login user whose status is AWAITING UPDATE, oldest first.
     */
    public static List<Booking> getBookingsAwaitingUpdate() {
        List<Booking> bookings = new ArrayList<>();
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return bookings;
        }
        try {
            // Only exact "AWAITING UPDATE" matches; ascending booking_start puts the oldest first.
            bookings = MainApplication.bookingDao.queryBuilder().orderBy(KEY_BOOKING_START, true).where()
                    .eq(KEY_USER_ID, user.getId()).and().eq(KEY_STATUS, "AWAITING UPDATE")
                    .and().ne(KEY_CONVERT_STATUS, ConvertStatus.estimate).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookings;
    }

    /**
     * Every visit row of the login user's bookings for the calendar, by start time. Estimates,
     * job requests, ON HOLD and CANCELLED bookings are left out.
     */
    public static List<BookingDashboard> getBookingsByUserOrderByTime() {
        List<BookingDashboard> dashboards = new ArrayList<>();
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return dashboards;
        }
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            // Keeps only scheduled bookings of this user: a null booking_start, job requests, ON
            // HOLD, CANCELLED and estimates are dropped.
            bookingQueryBuilder.where().isNotNull(KEY_BOOKING_START)
                    .and().eq(KEY_USER_ID, user.getId())
                    .and().ne(KEY_JOB_REQUEST, true)
                    .and().ne(KEY_STATUS, "ON HOLD")
                    .and().ne(KEY_STATUS, "CANCELLED")
                    .and().ne(KEY_CONVERT_STATUS, ConvertStatus.estimate);

            QueryBuilder<BookingDashboard, Integer> dashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            // The join ANDs these booking conditions with the dashboard's contractor-or-subworker
            // condition, so a visit row appears only when both its booking and its own assignment
            // match.
            dashboardQueryBuilder.join(bookingQueryBuilder);
            dashboardQueryBuilder.where().eq(BookingDashboard.KEY_CONTRACTOR_ID, user.getUser_id())
                    .or().eq(BookingDashboard.KEY_SUBWORKER_ID, user.getUser_id());
            // Orders by the dashboard's own start_date, so two visits of one booking take their
            // own places in time.
            dashboardQueryBuilder.orderBy("start_date", true);
            dashboards = dashboardQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dashboards;
    }

    /**
     * Number of visits of the login user's bookings with this status, as text. With countVisits
     * false the bookings are counted instead of their visits.
     */
    public static String getTotalStatus(String status, boolean countVisits) {
        User user = MainApplication.getLoginUser();
        if (user == null || status == null) {
            return "0";
        }
        // The visit count is delegated to BookingDashboard. The booking count below upper-cases
        // the status, so "completed" counts rows stored as "COMPLETED".
        if (countVisits) {
            return "" + BookingDashboard.getBookingsDateBybookingStatusCount(user, status);
        }
        try {
            // countOf gives a long, which is turned into text by appending it to the empty string.
            return "" + MainApplication.bookingDao.queryBuilder().where().eq(KEY_USER_ID, user.getId())
                    .and().eq(KEY_STATUS, status.toUpperCase()).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * The login user's bookings whose number, address or customer's name holds the text, latest
     * start first.
     */
    public static List<Booking> searchBookings(String text) {
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return new ArrayList<>();
        }
        // The text is wrapped as "%text%", so it can match anywhere; % or _ typed by the user act
        // as wildcards, and a null text becomes "%null%". SQLite's LIKE ignores case for ASCII
        // letters.
        String pattern = "%" + text + "%";
        try {
            QueryBuilder<Customer, Integer> customerQueryBuilder = MainApplication.customerDao.queryBuilder();
            // A subquery of customer ids whose name matches, or whose first and last names joined
            // by a space match. IFNULL keeps one missing part from making the whole joined text
            // NULL in SQLite; a customer with only a first name is matched against that name
            // followed by a space.
            customerQueryBuilder.selectColumns("_id").where().like("name", new SelectArg(pattern))
                    .or().raw("(IFNULL(first_name1, '') || ' ' || IFNULL(last_name1, '')) LIKE ?", new SelectArg(SqlType.STRING, pattern));

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.and(where.eq(KEY_USER_ID, user.getId()),
                    where.or(where.like("booking_num", new SelectArg(pattern)),
                            where.like("booking_address", new SelectArg(pattern)),
                            where.raw("(IFNULL(street_number, '') || ' ' || IFNULL(street_address, '') || ' ' || IFNULL(suburb, '')) LIKE ?", new SelectArg(SqlType.STRING, pattern)),
                            where.in("customer_id", customerQueryBuilder)));
            // Latest start first; bookings without a start time sort after those with one, since
            // SQLite places NULL lowest.
            return bookingQueryBuilder.orderBy(KEY_BOOKING_START, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable: the booking row's own columns; related rows are read again from the database
    ///////////////////////////////////////////////////////////////////////////

    protected Booking(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; a change on one side
        // needs the same change on the other. The customer, invoice, collections and the other
        // columns not written arrive as null, 0 or false.
        id = in.readInt();
        booking_num = in.readString();
        status = in.readString();
        accept_status = in.readString();
        String convert = in.readString();
        // The text comes from name() on the writing side, so valueOf finds the constant; null
        // stands for a missing enum.
        convert_status = convert == null ? null : ConvertStatus.valueOf(convert);
        String business = in.readString();
        business_type = business == null ? null : BusinessType.valueOf(business);
        timezone = in.readString();
        booking_start = readDate(in);
        booking_end = readDate(in);
        user_id = in.readInt();
        description = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        unit_lot_number = in.readString();
        street_number = in.readString();
        street_address = in.readString();
        suburb = in.readString();
        state = in.readString();
        postcode = in.readString();
        booking_address = in.readString();
        qoute = in.readDouble();
        mContractor_share = in.readDouble();
        is_change = in.readByte() != 0;
        job_request = in.readByte() != 0;
        business_address = in.readInt();
        // is_sync is carried over so that a booking passed between screens keeps its
        // pending-offline mark.
        is_sync = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written as 0, so the receiving copy has id 0 rather than null.
        dest.writeInt(getId());
        dest.writeString(booking_num);
        dest.writeString(status);
        dest.writeString(accept_status);
        dest.writeString(convert_status == null ? null : convert_status.name());
        dest.writeString(business_type == null ? null : business_type.name());
        dest.writeString(timezone);
        writeDate(dest, booking_start);
        writeDate(dest, booking_end);
        dest.writeInt(user_id);
        dest.writeString(description);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(unit_lot_number);
        dest.writeString(street_number);
        dest.writeString(street_address);
        dest.writeString(suburb);
        dest.writeString(state);
        dest.writeString(postcode);
        dest.writeString(booking_address);
        dest.writeDouble(qoute);
        dest.writeDouble(mContractor_share);
        dest.writeByte((byte) (is_change ? 1 : 0));
        dest.writeByte((byte) (job_request ? 1 : 0));
        dest.writeInt(business_address);
        dest.writeByte((byte) (is_sync ? 1 : 0));
    }

    private static void writeDate(Parcel dest, Date date) {
        // Long.MIN_VALUE marks a null date, so a Date holding exactly that time would come back as
        // null.
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Booking> CREATOR = new Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    /**
     * Service lines name their booking by id only ("original_booking_id": 12). Such a number is
     * read as a booking holding just that id; an object is read as a whole booking.
     */
    public static class IdOrObjectAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // Writing always produces a full object, so a booking read from a bare id is
                    // written as an object holding that id and default values.
                    delegate.write(out, value);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    JsonToken token = in.peek();
                    // A quoted id is accepted too: " 12 " is trimmed and parsed to 12. Text that
                    // is not a number throws NumberFormatException out of read. A JSON null goes
                    // to the delegate.
                    if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
                        Booking booking = new Booking();
                        booking.id = Integer.parseInt(in.nextString().trim());
                        return (T) booking;
                    }
                    return delegate.read(in);
                }
            };
        }
    }
}
