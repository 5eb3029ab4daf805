/*
 * Maps a customer between the server's JSON (through Gson annotations) and a local ORMLite table,
 * and holds the static queries and save routines for customers, their contacts and their custom
 * fields. Gson fills the fields. saveCustomers or update then write the customer row and walk the
 * in-memory contact and custom-field collections, linking each child back to this customer before
 * createOrUpdate. Custom-field values of set or multi-select type are packed into a single
 * JSON-array row. Reads go through customerDao, and getCustomerByQuickSearch refills one static
 * list that every caller shares.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table and Gson mapping for one customer; only fields with a DatabaseField annotation are
 * columns, the rest exist only in memory after a JSON parse.
 */
@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "unused"})
@DatabaseTable(tableName = "customer")
public class Customer implements Serializable {

    private static final String TAG = "customer";
    //SQLite column name
    private static final String KEY_CUSTOMER_ID = "_id";
    // Column names used both by the DatabaseField annotations and by the queries in
    // getCustomerByQuickSearch, getCustomerByID and delete; changing one renames the column.
    private static final String KEY_CUSTOMER_NAME = "name";
    private static final String KEY_CUSTOMER_EMAIL1 = "email1";
    private static final String KEY_CUSTOMER_EMAIL2 = "email2";
    private static final String KEY_CUSTOMER_EMAIL3 = "email3";
    private static final String KEY_CUSTOMER_MOBILE1 = "mobile1";
    private static final String KEY_CUSTOMER_MOBILE2 = "mobile2";
    private static final String KEY_CUSTOMER_MOBILE3 = "mobile3";
    private static final String KEY_CUSTOMER_PHONE1 = "phone1";
    private static final String KEY_CUSTOMER_PHONE2 = "phone2";
    private static final String KEY_CUSTOMER_PHONE3 = "phone3";
    private static final String KEY_CUSTOMER_COUNTRY = "country";
    private static final String KEY_CUSTOMER_FAX = "fax";
    private static final String KEY_CUSTOMER_TYPE = "customer_type";
    // These non-static finals still count as compile-time constants because they are initialised
    // with literals, so the DatabaseField annotations on address, state, postcode and the other
    // fields can use them.
    private final String KEY_CUSTOMER_ADDRESS = "address";
    private final String KEY_POSTCODE = "postcode";
    private final String KEY_FIRST_NAME1 = "first_name1";
    private final String KEY_LAST_NAME1 = "last_name1";
    private final String KEY_STATE = "state";
    private final String KEY_STREET_ADDRESS = "street_address";
    private final String KEY_BUSINESS_NAME = "business_name";
    private final String KEY_USER_ROLE = "user_role";
    private final String KEY_COUNTRY_CODE = "country_code";
    // JSON column name
    private final String JSON_CUSTOMER_ID = "customer_id";
    private final String JSON_CUSTOMER_NAME = "name";
    private final String JSON_CUSTOMER_EMAIL1 = "email1";
    private final String JSON_CUSTOMER_EMAIL2 = "email2";
    private final String JSON_CUSTOMER_EMAIL3 = "email3";
    // The phone and mobile JSON keys carry an "updated" suffix while their columns do not, so the
    // JSON key and the column name differ for these six fields.
    private final String JSON_CUSTOMER_MOBILE1 = "mobile1updated";
    private final String JSON_CUSTOMER_MOBILE2 = "mobile2updated";
    private final String JSON_CUSTOMER_MOBILE3 = "mobile3updated";
    private final String JSON_CUSTOMER_PHONE1 = "phone1updated";
    private final String JSON_CUSTOMER_PHONE2 = "phone2updated";
    private final String JSON_CUSTOMER_PHONE3 = "phone3updated";
    private final String JSON_CUSTOMER_COUNTRY = "country";
    private final String JSON_CUSTOMER_ADDRESS = "address";
    private final String JSON_CUSTOMER_FAX = "fax";
    private final String JSON_UNIT_LOT_NUMBER = "unit_lot_number";
    private final String JSON_STREET_NUMBER = "street_number";
    private final String JSON_STREET_ADDRESS = "street_address";
    private final String JSON_SUBURB = "suburb";
    private final String JSON_STATE = "state";
    private final String JSON_POSTCODE = "postcode";
    private final String JSON_FIRST_NAME1 = "first_name1";
    private final String JSON_LAST_NAME1 = "last_name1";
    private final String JSON_CUSTOMER_TYPE = "customer_type";
    private final String JSON_BUSINESS_NAME = "business_name";
    private final String JSON_PO_BOX = "po_box";
    private final String JSON_COMPANY_NAME = "company_name";
    private final String JSON_TITLE1 = "title1";
    private final String JSON_CUSTOMERTYPE_ID = "customer_type_id";
    private final String JSON_CONTACTS = "contacts";
    private final String JSON_USER_ROLE = "user_role";
    private final String JSON_CUSTOMER_AVATAR = "customer_avatar";
    private final String JSON_GET_FIRST_TIME_OFFER = "get_first_time_offer";
    private final String JSON_COUNTRY_CODE = "country_code";
    private final String JSON_CUSTOM_FIELDS = "custom_fields";
    // One static list shared by every getCustomerByQuickSearch call; each search clears and
    // refills this same object, so a list returned earlier changes when a later search runs.
    public static List<Customer> quickSearchCustomerList = new ArrayList<>();
    // Lazy foreign collection of bookings that point at this customer; ORMLite reads it from the
    // database only when it is iterated.
    @ForeignCollectionField(eager = false)
    private Collection<Booking> bookings;
    // Primary key, stored in column _id and read from JSON key customer_id; the server's id is
    // used as is, with no generated id.
    @SerializedName("customer_id")
    @DatabaseField(id = true, columnName = KEY_CUSTOMER_ID)
    private Integer id;
    @SerializedName("name")
    @DatabaseField(columnName = KEY_CUSTOMER_NAME)
    private String name;
    @SerializedName("email1")
    @DatabaseField(columnName = KEY_CUSTOMER_EMAIL1)
    private String email1;
    @SerializedName("email2")
    @DatabaseField(columnName = KEY_CUSTOMER_EMAIL2)
    private String email2;
    @SerializedName("email3")
    @DatabaseField(columnName = KEY_CUSTOMER_EMAIL3)
    private String email3;
    // Read from JSON key mobile1updated but stored in column mobile1.
    @SerializedName("mobile1updated")
    @DatabaseField(columnName = KEY_CUSTOMER_MOBILE1)
    private String mobile1;
    @SerializedName("mobile2updated")
    @DatabaseField(columnName = KEY_CUSTOMER_MOBILE2)
    private String mobile2;
    @SerializedName("mobile3updated")
    @DatabaseField(columnName = KEY_CUSTOMER_MOBILE3)
    private String mobile3;
    @SerializedName("phone1updated")
    @DatabaseField(columnName = KEY_CUSTOMER_PHONE1)
    private String phone1;
    @SerializedName("phone2updated")
    @DatabaseField(columnName = KEY_CUSTOMER_PHONE2)
    private String phone2;
    @SerializedName("phone3updated")
    @DatabaseField(columnName = KEY_CUSTOMER_PHONE3)
    private String phone3;
    @SerializedName("country")
    @DatabaseField(columnName = KEY_CUSTOMER_COUNTRY)
    private String country;
    @SerializedName("address")
    @DatabaseField(columnName = KEY_CUSTOMER_ADDRESS)
    private String address;
    @SerializedName("fax")
    @DatabaseField(columnName = KEY_CUSTOMER_FAX)
    private String fax;
    @SerializedName("customer_type")
    @DatabaseField(columnName = KEY_CUSTOMER_TYPE)
    private String customer_type;
    @SerializedName("business_name")
    @DatabaseField(columnName = KEY_BUSINESS_NAME)
    private String business_name;
    // This field and street_number have no DatabaseField, so they survive only while the parsed
    // object is in memory; a customer loaded from the table has them null.
    @SerializedName("unit_lot_number")
    private String unit_lot_number;

    @SerializedName("street_number")
    private String street_number;

    @SerializedName("street_address")
    @DatabaseField(columnName = KEY_STREET_ADDRESS)
    private String street_address;
    // JSON value converted by StringToDoubleAdapter; not a column, so a customer read from the
    // database has lat 0.0.
    @SerializedName("lat")
    @JsonAdapter(StringToDoubleAdapter.class)
    private double lat;

    @SerializedName("lon")
    @JsonAdapter(StringToDoubleAdapter.class)
    private double lon;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("title1")
    private String title1;

    @SerializedName("company_name")
    private String company_name;

    @SerializedName("notes")
    private String notes;

    // JSON value converted by NumberToBooleanAdapter; not stored, so it is false for a customer
    // loaded from the table.
    @SerializedName("as_booking_address")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean as_booking_address;

    @SerializedName("get_first_time_offer")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean first_time_offer;

    @SerializedName("country_code")
    private String country_code;

    @SerializedName("last_name1")
    @DatabaseField(columnName = KEY_LAST_NAME1)
    private String last_name1;

    @SerializedName("first_name1")
    @DatabaseField(columnName = KEY_FIRST_NAME1)
    private String first_name1;

    @SerializedName("postcode")
    @DatabaseField(columnName = KEY_POSTCODE)
    private String postcode;

    @SerializedName("state")
    @DatabaseField(columnName = KEY_STATE)
    private String state;

    @SerializedName("suburb")
    private String suburb;

    // Not a column; a customer loaded from the database has 0 here.
    @SerializedName("customer_type_id")
    private int customertype_id;

    @SerializedName("po_box")
    private String po_box;

    @SerializedName("customer_avatar")
    private String customer_avatar;

    @SerializedName("user_role")
    @DatabaseField(columnName = KEY_USER_ROLE)
    private String user_role;

    // From Gson this is a plain collection. From the database it is a lazy ORMLite collection,
    // which update copies into an ArrayList before the stored rows are deleted.
    @ForeignCollectionField(eager = false)
    @SerializedName("custom_fields")
    private Collection<CustomerCustomField> custom_fields;

    // Filled from JSON key contacts; saveCustomerContacts links each element to this customer
    // before writing it.
    @ForeignCollectionField(eager = false)
    @SerializedName(JSON_CONTACTS)
    private Collection<CustomerContact> customerContacts;

    // No-argument constructor that ORMLite and Gson use to build instances before setting fields.
    public Customer() {
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Collection<CustomerCustomField> getCustom_fields() {
        return custom_fields;
    }

    public void setCustom_fields(Collection<CustomerCustomField> custom_fields) {
        this.custom_fields = custom_fields;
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

    // A null note is replaced by "" and stored back into the field, so later reads of the field
    // see "" as well.
    public String getNotes() {
        if (notes == null) {
            notes = "";
        }
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isAs_booking_address() {
        return as_booking_address;
    }

    public void setAs_booking_address(boolean as_booking_address) {
        this.as_booking_address = as_booking_address;
    }

    // Same null-to-empty replacement as getNotes; the field itself becomes "".
    public String getCountry_code() {
        if (country_code == null) {
            country_code = "";
        }
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public Collection<CustomerContact> getCustomerContacts() {
        return customerContacts;
    }

    public void setCustomerContacts(Collection<CustomerContact> customerContacts) {
        this.customerContacts = customerContacts;
    }

    public String getCustomer_avatar() {
        return customer_avatar;
    }

    public void setCustomer_avatar(String customer_avatar) {
        this.customer_avatar = customer_avatar;
    }

    public int getCustomertype_id() {
        return customertype_id;
    }

    public void setCustomertype_id(int customertype_id) {
        this.customertype_id = customertype_id;
    }

    public String getTitle1() {
        return title1;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getPo_box() {
        return po_box;
    }

    public void setPo_box(String po_box) {
        this.po_box = po_box;
    }

    public String getCustomer_type() {
        return customer_type;
    }

    public void setCustomer_type(String customer_type) {
        this.customer_type = customer_type;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Returns "" for null without changing the field, unlike getMobile2 and getMobile3, which
    // write "" into the field.
    public String getEmail1() {
        return email1 == null ? "" : email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2 == null ? "" : email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3 == null ? "" : email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public String getMobile1() {
        return mobile1 == null ? "" : mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        if (mobile2 == null) {
            mobile2 = "";
        }
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getMobile3() {
        if (mobile3 == null) {
            mobile3 = "";
        }
        return mobile3;
    }

    public void setMobile3(String mobile3) {
        this.mobile3 = mobile3;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
    }

    // A non-null value is passed through Utils.decodeRequestObjects and the result replaces the
    // field, so each later call works on the value stored by the previous one.
    public String getStreet_number() {
        if (this.street_number != null) {
            this.street_number = Utils.decodeRequestObjects(street_number);
        }
        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    // Same pattern as getStreet_number: the field is overwritten with the result of
    // Utils.decodeRequestObjects on each call where it is non-null.
    public String getStreet_address() {

        if (this.street_address != null) {
            this.street_address = Utils.decodeRequestObjects(street_address);
        }

        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    // Non-null values are processed by Utils.decodeRequestObjects and stored back; null is
    // replaced by "" and stored, so after this call suburb is never null.
    public String getSuburb() {
        if (this.suburb != null) {
            this.suburb = Utils.decodeRequestObjects(this.suburb);
        } else {
            this.suburb = "";
        }
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    // The field is replaced by the processed value whenever it is non-null; null is returned
    // unchanged.
    public String getState() {
        if (this.state != null) {
            this.state = Utils.decodeRequestObjects(state);
        }
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    // Same write-back as getState; a null postcode stays null.
    public String getPostcode() {
        if (this.postcode != null) {
            this.postcode = Utils.decodeRequestObjects(postcode);
        }
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getFirst_name1() {
        return first_name1 == null ? "" : first_name1;
    }

    public void setFirst_name1(String first_name1) {
        this.first_name1 = first_name1;
    }

    public String getLast_name1() {
        return last_name1 == null ? "" : last_name1;
    }

    public void setLast_name1(String last_name1) {
        this.last_name1 = last_name1;
    }

    public Collection<Booking> getBookings() {
        return bookings;
    }

    public void setBookings(Collection<Booking> bookings) {
        this.bookings = bookings;
    }

    // Returns the name, which is null when no name was set or parsed.
    @Override
    public String toString() {
        return name;
    }

    ///////////////////////////////////////////////////////////////////////////
    //functions
    ///////////////////////////////////////////////////////////////////////////
    public static Customer getCustomerByID(Integer id) {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }
        try {
            // Equality on the _id column; queryForFirst yields null when no row matches, and an
            // SQLException is printed and also ends in null.
            return MainApplication.customerDao.queryBuilder().where().eq(KEY_CUSTOMER_ID, id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    // A null user returns null; otherwise user plays no part in the query.
    public static List<Customer> getCustomerByQuickSearch(User user, String query) {
        if (user == null) {
            return null;
        }

        try {
            // The shared static list is emptied before the query, so a failed query leaves it
            // empty and the method returns null.
            quickSearchCustomerList.clear();
            QueryBuilder<Customer, Integer> builder = MainApplication.customerDao.queryBuilder();
            // Twelve LIKE conditions joined by OR across name, three emails, three mobiles, three
            // phones, fax and country. The query is wrapped in % for a substring match and bound
            // through SelectArg as a parameter. For example "041" matches a row whose mobile2 is
            // "0412 000 000". A null query becomes the text "null" through concatenation.
            builder.where().like(KEY_CUSTOMER_NAME, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_EMAIL1, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_EMAIL2, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_EMAIL3, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_MOBILE1, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_MOBILE2, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_MOBILE3, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_PHONE1, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_PHONE2, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_PHONE3, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_FAX, new SelectArg("%" + query + "%")).or()
                    .like(KEY_CUSTOMER_COUNTRY, new SelectArg("%" + query + "%"));
            // The prepared SQL is only built here for the debug logs.
            String statement = builder.prepareStatementString();
            Log.d(TAG, "query = " + statement);
            List<Customer> customerList = builder.query();

            // The results are copied into the static list, and that same static list is what
            // callers receive.
            quickSearchCustomerList.addAll(customerList);

            Log.d(TAG, "query = " + statement + "quickSearchEstimatesList size is " + quickSearchCustomerList.size());

            return quickSearchCustomerList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void update() {
        try {
            // Custom field rows for this customer are deleted first, then re-created from the
            // in-memory custom_fields. Without the delete, fields the server no longer sends would
            // stay in the database. Loaded from the database, the fields and their values are lazy
            // collections that would read back empty after the delete, so they are copied first.
            if (custom_fields != null) {
                custom_fields = new ArrayList<>(custom_fields);
                for (CustomerCustomField customerCustomField : custom_fields) {
                    if (customerCustomField.getCustomerCustomFieldValues() != null) {
                        customerCustomField.setCustomerCustomFieldValues(new ArrayList<>(customerCustomField.getCustomerCustomFieldValues()));
                    }
                }
            }
            // Deletes this customer's custom-field rows before the copies made above are written
            // again by saveCustomerAttribute.
            CustomerCustomField.deleteCustomerCustomField(this);
            // update writes only an existing row; a customer not yet in the table is not inserted
            // by this call.
            MainApplication.customerDao.update(Customer.this);
            // Writes the copied custom fields and their values back, linked to this customer.
            saveCustomerAttribute(Customer.this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Removes the customer row whose _id equals id; when no row matches, nothing changes. Errors
    // are recorded in Crashlytics and not rethrown.
    public static void delete(int id) {
        try {
            DeleteBuilder<Customer, Integer> deleteBuilder = MainApplication.customerDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_CUSTOMER_ID, id);
            deleteBuilder.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // For each customer in order: CustomerContact.delete is called with its id, then save writes
    // the row and its contacts, then the custom fields are written. A single try wraps the loop,
    // so an exception stops every customer after the one that failed.
    public static void saveCustomers(ArrayList<Customer> customerList) {
        try {
            for (Customer customer : customerList) {
                // Runs before save so that the contacts written next come only from the customer's
                // current customerContacts.
                CustomerContact.delete(customer.getId());
                customer.save();
                customer.saveCustomerAttribute(customer);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Links each custom field to the given customer and writes it with createOrUpdate, then writes
    // its values; a null or empty collection writes nothing.
    public void saveCustomerAttribute(Customer customer) {
        Collection<CustomerCustomField> customerCustomFields = customer.getCustom_fields();
        if (customerCustomFields != null && customerCustomFields.size() > 0) {
            for (CustomerCustomField customerCustomField : customerCustomFields) {
                customerCustomField.setCustomer(customer);
                try {
                    // A null view type is set to unknown before the write, so stored fields always
                    // have a view type.
                    if (customerCustomField.getViewTypeContractor() == null) {
                        customerCustomField.setViewTypeContractor(ContractorAttribute.ViewTypeContractor.unknown);
                    }
                    MainApplication.customerCustomFieldsDao.createOrUpdate(customerCustomField);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                saveCustomerAttributeValue(customerCustomField);
            }
        }
    }

    // Writes the values of one custom field. For set and multiselect types, the first value is
    // rewritten to hold a JSON array of every value, that one row is saved, and the loop stops.
    // For any other type, each value is saved as it is.
    public void saveCustomerAttributeValue(CustomerCustomField customerCustomField) {
        Collection<CustomerCustomFieldValues> customerCustomFieldValues = customerCustomField.getCustomerCustomFieldValues();
        if (customerCustomFieldValues != null && customerCustomFieldValues.size() > 0) {
            for (CustomerCustomFieldValues customerCustomFieldValue : customerCustomFieldValues) {
                customerCustomFieldValue.setCustomerCustomField(customerCustomField);

                // A new array for each outer iteration; it stays empty unless the view type is set
                // or multiselect.
                JSONArray jsonArr = new JSONArray();
                /// SET AND MULTI-SELECT: store all values as one JSON array
                if (customerCustomField.getViewTypeContractor() != null) {
                    switch (customerCustomField.getViewTypeContractor()) {
                        case set:
                        case multiselect:
                            // Walks the whole value collection, including the element the outer
                            // loop is on, so the array describes every selected value. For
                            // example, values with ids 5 and 6 give two objects, with _id 5 and
                            // with _id 6.
                            for (CustomerCustomFieldValues customerCustomFieldValue1 : customerCustomFieldValues) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("_id", customerCustomFieldValue1.getId());
                                    // The value is concatenated onto "", so the JSON holds its
                                    // string form; a null value becomes "null".
                                    obj.put("value", "" + customerCustomFieldValue1.getValue());
                                    obj.put("original_customer_attribute_id", customerCustomField.getId());
                                    obj.put("attribute_value_id", customerCustomFieldValue1.getAttributeValueID());
                                    jsonArr.put(obj);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }

                            break;
                    }

                    // Replaces the current element's own value with the array text. Only a set or
                    // multiselect field with at least one value reaches this.
                    if (jsonArr.length() > 0) {
                        customerCustomFieldValue.setValue(jsonArr.toString());
                        Log.i(TAG, "jsonArr" + jsonArr.toString());
                    }
                }

                try {
                    MainApplication.customerCustomFieldValuesDao.createOrUpdate(customerCustomFieldValue);
                    // After the first set or multiselect row is saved, the loop ends, so only one
                    // row holds the combined array. If createOrUpdate throws, the break is skipped
                    // and the next element builds and saves the array again.
                    if (customerCustomField.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.set) {
                        break;
                    } else if (customerCustomField.getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.multiselect) {
                        break;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Inserts or updates the customer row, then its contacts; an SQLException on the customer row
    // skips the contacts.
    private void save() {
        try {
            MainApplication.customerDao.createOrUpdate(this);
            saveCustomerContacts(Customer.this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Sets the back-reference on each contact so its foreign key points at this customer, then
    // inserts or updates it. One try wraps the loop, so the first SQLException leaves the
    // remaining contacts unwritten.
    private void saveCustomerContacts(Customer customer) {
        Collection<CustomerContact> customerContacts = customer.getCustomerContacts();
        if (customerContacts != null && customerContacts.size() > 0) {
            try {
                for (CustomerContact customerContact1 : customerContacts) {
                    customerContact1.setCustomer(customer);
                    MainApplication.customerContactDao.createOrUpdate(customerContact1);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isFirst_time_offer() {
        return first_time_offer;
    }

    public void setFirst_time_offer(boolean first_time_offer) {
        this.first_time_offer = first_time_offer;
    }

    // Exposes the log tag that this class uses in its Log calls.
    public static String getTAG() {
        return TAG;
    }
}
