/*
 * Maps a booking's job-site address both to a local SQLite row through ORMLite and to the server's
 * JSON through Gson. Each field's JSON key matches its column name, so an object parsed from a
 * response can be stored as it is. Each row points back to its Booking through the booking_id
 * column. deleteByBookingId removes all addresses of one booking through the shared DAO held by
 * MainApplication.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * One address of a booking (a booking may have several job sites), table "bookingAddress".
 */
@DatabaseTable(tableName = "bookingAddress")
public class BookingAddress implements Serializable {

    /**
     * The column name for the foreign key. It is shared by the booking field's annotation and the
     * delete query so that the two cannot drift apart.
     */
    public static final String KEY_BOOKING_ID = "booking_id";

    /**
     * The row id is generated when left null. allowGeneratedIdInsert lets a row keep an id that is
     * already set, such as one parsed from JSON, instead of being renumbered on insert.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    /**
     * Only the Booking's id is stored in this column. foreignAutoRefresh makes ORMLite load the
     * full Booking whenever an address is read from the table. This field has no JSON key, so Gson
     * leaves it null and setBooking must be called before the address is stored.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    @SerializedName("booking_address")
    @DatabaseField(columnName = "booking_address")
    private String booking_address;

    @SerializedName("marker_label")
    @DatabaseField(columnName = "marker_label")
    private String marker_label;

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

    @SerializedName("country_code")
    @DatabaseField(columnName = "country_code")
    private String country_code;

    /**
     * A primitive int, so an address whose JSON lacks this key keeps the value 0.
     */
    @SerializedName("property_type_id")
    @DatabaseField(columnName = "property_type_id")
    private int property_type_id;

    /**
     * The adapter turns the coordinate into a double, since the JSON carries it as a string. The
     * column stores the plain double, and a missing value stays 0.0.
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
     * The no-argument constructor is needed by ORMLite and Gson, which build instances and then
     * fill their fields.
     */
    public BookingAddress() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public void setBooking_address(String booking_address) {
        this.booking_address = booking_address;
    }

    public String getMarker_label() {
        return marker_label;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
    }

    public String getStreet_number() {
        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    public String getStreet_address() {
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getPo_box() {
        return po_box;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public int getProperty_type_id() {
        return property_type_id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * This is package-private, so only classes in this package can clear a booking's addresses.
     * Any SQLException is passed on to the caller.
     */
    static void deleteByBookingId(int bookingId) throws SQLException {
        // The DAO comes from a static field on MainApplication, so it must be set up before this
        // runs.
        DeleteBuilder<BookingAddress, String> deleteBuilder = MainApplication.bookingAddressDao.deleteBuilder();
        // Matches every row whose booking_id equals the given id. Zero matching rows simply
        // deletes nothing.
        deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
        deleteBuilder.delete();
    }
}
