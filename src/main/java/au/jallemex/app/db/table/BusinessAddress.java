/*
 * Stores business addresses in a local database table and reads them from JSON, with each field
 * carrying both its column name and its JSON key. Latitude and longitude arrive as JSON values and
 * are turned into doubles by an adapter. The static helpers all go through the shared DAO held on
 * MainApplication. saveBusinessAddress clears the table and then writes each given address, so
 * afterwards the table holds only that list. getAllAddresses reads every row back, and a database
 * error makes it return null instead of a list.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "businessAddress")
public class BusinessAddress {

    @DatabaseField(columnName = "_id", id = true)
    @SerializedName(value = "business_address_id")
    private Integer id;

    @DatabaseField(columnName = "company_id")
    @SerializedName(value = "company_id")
    private int company_id;

    @DatabaseField(columnName = "full_address")
    @SerializedName(value = "full_address")
    private String full_address;

    @DatabaseField(columnName = "street_address")
    @SerializedName(value = "street_address")
    private String street_address;

    @DatabaseField(columnName = "suburb")
    @SerializedName(value = "suburb")
    private String suburb;

    @DatabaseField(columnName = "state")
    @SerializedName(value = "state")
    private String state;

    @DatabaseField(columnName = "unit_lot_number")
    @SerializedName(value = "unit_lot_number")
    private String unit_lot_number;

    @DatabaseField(columnName = "street_number")
    @SerializedName(value = "street_number")
    private String street_number;

    @DatabaseField(columnName = "postcode")
    @SerializedName(value = "postcode")
    private String postcode;

    @DatabaseField(columnName = "country_code")
    @SerializedName(value = "country_code")
    private String country_code;

    @DatabaseField(columnName = "country_name")
    @SerializedName(value = "country_name")
    private String country_name;

    /**
     * lat and lon may stay null when the JSON leaves them out; the getters below hide that null.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "lat")
    @SerializedName(value = "lat")
    private Double lat;

    @JsonAdapter(StringToDoubleAdapter.class)
    @DatabaseField(columnName = "lon")
    @SerializedName(value = "lon")
    private Double lon;

    private static final String KEY_BUSINESS_ADDRESS_ID = "_id";
    private static final String KEY_BUSINESS_ADDRESS_COMPANY_ID = "company_id";
    private static final String KEY_BUSINESS_ADDRESS_FULL_ADDRESS = "full_address";
    private static final String KEY_BUSINESS_ADDRESS_STREET_ADDRESS = "street_address";
    private static final String KEY_BUSINESS_ADDRESS_SUBURB = "suburb";
    private static final String KEY_BUSINESS_ADDRESS_STATE = "state";
    private static final String KEY_BUSINESS_ADDRESS_UNIT_LOT_NUMBER = "unit_lot_number";
    private static final String KEY_BUSINESS_ADDRESS_STREET_NUMBER = "street_number";
    private static final String KEY_BUSINESS_ADDRESS_POSTCODE = "postcode";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_CODE = "country_code";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_NAME = "country_name";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_LAT = "lat";
    private final String KEY_BUSINESS_ADDRESS_COUNTRY_LON = "lon";

    private final String JSON_BUSINESS_ADDRESS_ID = "business_address_id";
    private final String JSON_BUSINESS_ADDRESS_COMPANY_ID = "company_id";
    private final String JSON_BUSINESS_ADDRESS_FULL_ADDRESS = "full_address";
    private final String JSON_BUSINESS_ADDRESS_STREET_ADDRESS = "street_address";
    private final String JSON_BUSINESS_ADDRESS_SUBURB = "suburb";
    private final String JSON_BUSINESS_ADDRESS_STATE = "state";
    private final String JSON_BUSINESS_ADDRESS_UNIT_LOT_NUMBER = "unit_lot_number";
    private final String JSON_BUSINESS_ADDRESS_STREET_NUMBER = "street_number";
    private final String JSON_BUSINESS_ADDRESS_POSTCODE = "postcode";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_CODE = "country_code";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_NAME = "country_name";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_LAT = "lat";
    private final String JSON_BUSINESS_ADDRESS_COUNTRY_LON = "lon";

    public BusinessAddress() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public String getFull_address() {
        return full_address;
    }

    public void setFull_address(String full_address) {
        this.full_address = full_address;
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

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    /**
     * A missing latitude reads as 0.0 while the stored field stays null, so callers cannot tell a
     * missing value from a real zero coordinate; getLon does the same.
     */
    public Double getLat() {
        if (lat == null)
            return 0.0;
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        if (lon == null)
            return 0.0;
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    /**
     * Replaces the whole table with the given list, and an empty list leaves the table empty.
     * deleteAll and save catch their own SQLExceptions and only print them, so a failed row is
     * skipped and the loop goes on. The outer catch sees other exceptions, such as a null list
     * failing in the for loop, after the table has already been cleared.
     */
    public static void saveBusinessAddress(ArrayList<BusinessAddress> addresses){
        try {
            // The delete has to run before the inserts; otherwise rows missing from the new list
            // would stay in the table next to the new ones.
            deleteAll();
            for (BusinessAddress address : addresses) {
                address.save();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            // Inserts when no row has this id yet and updates the existing row otherwise, so
            // calling save twice on the same address leaves a single row.
            MainApplication.businessAddressDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<BusinessAddress> getAllAddresses() {
        try {

            // No where clause is added, so the query selects every row in the table.
            QueryBuilder<BusinessAddress, Integer> bookingStatusBuilder = MainApplication.businessAddressDao.queryBuilder();

            Log.d("BusinessAddress",
                    "Query bookingStatusBuilder ID ID ID ID    " + bookingStatusBuilder.prepareStatementString());

            List<BusinessAddress> list = bookingStatusBuilder.query();

            Log.d("BusinessAddress", "Query bookingStatusBuilder" + list);


            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after an SQLException, so callers must handle null as well as an empty
        // list.
        return null;
    }

    public static void deleteAll() {
        try {
            // A delete builder with no where clause removes every row in the table.
            MainApplication.businessAddressDao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
