/*
 * Describes one attribute of a contractor service as the server sends it: its name and variable
 * name, view type, default value, limits, image links, flags and ordering, plus its list of
 * choices. Gson fills the fields, with the boolean flags read through NumberToBooleanAdapter, and
 * ORMLite stores them in table contractorAttribute under the owning ContractorServices.
 * save(service) links the attribute to its service and writes it first, then points each list
 * value back at it and writes those, so the values reference an attribute that already has a row.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;

/**
 * One attribute (question) of a contractor service, filled in when quoting the service. List
 * attributes (dropdown, Enum, set, multiselect) hold their choices in
 * contractorAttributeListValue.
 */
@DatabaseTable(tableName = "contractorAttribute")
public class ContractorAttribute implements Serializable {

    private static final String KEY_ID = "_id";
    /**
     * Names the foreign column that holds the owning service's id, filled from the object passed
     * to setContractorServices.
     */
    public static final String KEY_CONTRACTOR_SERVICE_ID = "contractor_service_id";

    /**
     * View types of service and customer attributes. The names are the type words the server
     * sends; unknown stands for a missing type.
     */
    public enum ViewTypeContractor {
        /**
         * Gson and ORMLite both match these constants by their exact names, so renaming one,
         * including the capitalised Enum, breaks reading the server's type words and already
         * stored rows.
         */
        text_input,
        long_text,
        checkbox,
        dropdown,
        Enum,
        set,
        multiselect,
        date,
        time,
        /**
         * This is the target of unknownEnumName below: a stored name matching no constant loads as
         * unknown instead of failing. Gson does not use it; an unmatched JSON word leaves the
         * field null.
         */
        unknown
    }

    /**
     * A server id from JSON is inserted as given because of allowGeneratedIdInsert. A null id
     * makes SQLite assign one, and ORMLite writes the new value back into this field.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_ID, foreign = true)
    private transient ContractorServices contractorServices;

    /**
     * Boxed, so an attribute sent without this id keeps null instead of 0.
     */
    @SerializedName("attribute_id")
    @DatabaseField(columnName = "attribute_id")
    private Integer attribute_id;

    @SerializedName("service_id")
    @DatabaseField(columnName = "service_id")
    private int service_id;

    @SerializedName("contractor_attribute_name")
    @DatabaseField(columnName = "contractor_attribute_name")
    private String contractor_attribute_name;

    @SerializedName("contractor_attribute_variable_name")
    @DatabaseField(columnName = "contractor_attribute_variable_name")
    private String contractor_attribute_variable_name;

    @SerializedName("contractor_attribute_type")
    @DatabaseField(columnName = "contractor_attribute_type", unknownEnumName = "unknown")
    private ViewTypeContractor contractor_attribute_type;

    @SerializedName("contractor_attribute_type_id")
    @DatabaseField(columnName = "contractor_attribute_type_id")
    private int contractor_attribute_type_id;

    @SerializedName("contractor_attribute_default_value")
    @DatabaseField(columnName = "contractor_attribute_default_value")
    private String contractor_attribute_default_value;

    @SerializedName("contractor_company_id")
    @DatabaseField(columnName = "contractor_company_id")
    private int contractor_company_id;

    @SerializedName("contractor_extra_info")
    @DatabaseField(columnName = "contractor_extra_info")
    private String contractor_extra_info;

    /**
     * This and the following boolean flags are read from JSON through NumberToBooleanAdapter and
     * stored by ORMLite as boolean columns.
     */
    @SerializedName("contractor_is_list")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "contractor_is_list")
    private boolean contractor_is_list;

    @SerializedName("contractor_is_price_attribute")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "contractor_is_price_attribute")
    private boolean contractor_is_price_attribute;

    @SerializedName("contractor_is_readonly")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "contractor_is_readonly")
    private boolean contractor_is_readonly;

    /**
     * Kept as text, like max, min and the default value; nothing in this class parses or checks
     * these strings.
     */
    @SerializedName("cost")
    @DatabaseField(columnName = "cost")
    private String cost;

    @SerializedName("default_image")
    @DatabaseField(columnName = "default_image")
    private String defaultImage;

    @SerializedName("default_image_compressed")
    @DatabaseField(columnName = "default_image_compressed")
    private String defaultImageCompressed;

    @SerializedName("default_image_large")
    @DatabaseField(columnName = "default_image_large")
    private String defaultImageLarge;

    @SerializedName("is_mandatory")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_mandatory")
    private boolean isMandatory;

    @SerializedName("is_hidden")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_hidden")
    private boolean is_hidden;

    @SerializedName("is_hidden_customer")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_hidden_customer")
    private boolean is_hidden_customer;

    @SerializedName("is_deleted")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_deleted")
    private boolean is_deleted;

    @SerializedName("is_new")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_new")
    private boolean isNew;

    @SerializedName("max")
    @DatabaseField(columnName = "max")
    private String max;

    @SerializedName("min")
    @DatabaseField(columnName = "min")
    private String min;

    @SerializedName("title")
    @DatabaseField(columnName = "title")
    private String title;

    /**
     * The JSON key order is stored in column attribute_order, which avoids ORDER, a reserved SQL
     * word.
     */
    @SerializedName("order")
    @DatabaseField(columnName = "attribute_order")
    private int order;

    @SerializedName("position_in_pager")
    @DatabaseField(columnName = "position_in_pager")
    private int position_in_pager;

    /**
     * Eager, so loading an attribute from the database also loads its list values through their
     * foreign key. Coming from JSON, Gson fills it from list_values as a plain collection. Saving
     * the attribute does not write this collection by itself, which is why save stores each value.
     */
    @SerializedName("list_values")
    @ForeignCollectionField(eager = true)
    private Collection<ContractorAttributeListValue> contractorAttributeListValue;

    public ContractorAttribute() {
    }

    /**
     * Null until the attribute gets an id, either from JSON or from its first insert.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ContractorServices getContractorServices() {
        return contractorServices;
    }

    /**
     * Sets the parent whose id goes into contractor_service_id. save calls this with its own
     * argument, so a value set here earlier is replaced.
     */
    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
    }

    public Integer getAttribute_id() {
        return attribute_id;
    }

    public void setAttribute_id(Integer attribute_id) {
        this.attribute_id = attribute_id;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    public String getContractor_attribute_name() {
        return contractor_attribute_name;
    }

    public void setContractor_attribute_name(String contractor_attribute_name) {
        this.contractor_attribute_name = contractor_attribute_name;
    }

    public String getContractor_attribute_variable_name() {
        return contractor_attribute_variable_name;
    }

    public void setContractor_attribute_variable_name(String contractor_attribute_variable_name) {
        this.contractor_attribute_variable_name = contractor_attribute_variable_name;
    }

    /**
     * Can be unknown when read from a row holding an unrecognised name, or null when the JSON had
     * no type or an unmatched one.
     */
    public ViewTypeContractor getContractor_attribute_type() {
        return contractor_attribute_type;
    }

    public void setContractor_attribute_type(ViewTypeContractor contractor_attribute_type) {
        this.contractor_attribute_type = contractor_attribute_type;
    }

    public int getContractor_attribute_type_id() {
        return contractor_attribute_type_id;
    }

    public void setContractor_attribute_type_id(int contractor_attribute_type_id) {
        this.contractor_attribute_type_id = contractor_attribute_type_id;
    }

    public String getContractor_attribute_default_value() {
        return contractor_attribute_default_value;
    }

    public void setContractor_attribute_default_value(String contractor_attribute_default_value) {
        this.contractor_attribute_default_value = contractor_attribute_default_value;
    }

    public int getContractor_company_id() {
        return contractor_company_id;
    }

    public void setContractor_company_id(int contractor_company_id) {
        this.contractor_company_id = contractor_company_id;
    }

    public String getContractor_extra_info() {
        return contractor_extra_info;
    }

    public void setContractor_extra_info(String contractor_extra_info) {
        this.contractor_extra_info = contractor_extra_info;
    }

    public boolean getContractor_is_list() {
        return contractor_is_list;
    }

    public void setContractor_is_list(boolean contractor_is_list) {
        this.contractor_is_list = contractor_is_list;
    }

    public boolean getContractor_is_price_attribute() {
        return contractor_is_price_attribute;
    }

    public void setContractor_is_price_attribute(boolean contractor_is_price_attribute) {
        this.contractor_is_price_attribute = contractor_is_price_attribute;
    }

    public boolean getContractor_is_readonly() {
        return contractor_is_readonly;
    }

    public void setContractor_is_readonly(boolean contractor_is_readonly) {
        this.contractor_is_readonly = contractor_is_readonly;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }

    public String getDefaultImageCompressed() {
        return defaultImageCompressed;
    }

    public void setDefaultImageCompressed(String defaultImageCompressed) {
        this.defaultImageCompressed = defaultImageCompressed;
    }

    public String getDefaultImageLarge() {
        return defaultImageLarge;
    }

    public void setDefaultImageLarge(String defaultImageLarge) {
        this.defaultImageLarge = defaultImageLarge;
    }

    public boolean getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(boolean isMandatory) {
        this.isMandatory = isMandatory;
    }

    public boolean is_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(boolean is_hidden) {
        this.is_hidden = is_hidden;
    }

    public boolean isIs_hidden_customer() {
        return is_hidden_customer;
    }

    public void setIs_hidden_customer(boolean is_hidden_customer) {
        this.is_hidden_customer = is_hidden_customer;
    }

    /**
     * Has no setter, so this flag only ever comes from JSON or from the stored row.
     */
    public boolean is_deleted() {
        return is_deleted;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getPosition_in_pager() {
        return position_in_pager;
    }

    public void setPosition_in_pager(int position_in_pager) {
        this.position_in_pager = position_in_pager;
    }

    /**
     * Null when the JSON had no list_values; save checks for that before iterating.
     */
    public Collection<ContractorAttributeListValue> getContractorAttributeListValue() {
        return contractorAttributeListValue;
    }

    /**
     * save only inserts or updates the values currently in the collection, so rows of values
     * dropped from it are not deleted.
     */
    public void setContractorAttributeListValue(Collection<ContractorAttributeListValue> contractorAttributeListValue) {
        this.contractorAttributeListValue = contractorAttributeListValue;
    }

    /**
     * Stores the attribute under its service, then its list values under it.
     */
    public void save(ContractorServices service) {
        try {
            // Linking first means the attribute row is written with the service's id. A null
            // service leaves contractor_service_id empty.
            setContractorServices(service);
            // Inserts when the id is null or not found and updates otherwise. After an insert,
            // ORMLite sets the generated id on this object, and the list values then reference
            // that id.
            MainApplication.contractorAttributeDao.createOrUpdate(this);
            // A null collection, as when the JSON sent no list_values, just skips writing values.
            if (contractorAttributeListValue != null) {
                for (ContractorAttributeListValue listValue : contractorAttributeListValue) {
                    // Each value is pointed at this attribute before its own write, so its foreign
                    // column holds this attribute's id.
                    listValue.setContractorAttribute(this);
                    MainApplication.contractorAttributeListValueDao.createOrUpdate(listValue);
                }
            }
        } catch (SQLException e) {
            // An SQL error stops all remaining writes, so an attribute can end up stored without
            // some of its values, and the caller is not told.
            e.printStackTrace();
        }
    }
}
