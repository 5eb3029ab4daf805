/*
 * Maps one selectable value of a list-type contractor attribute both to a Gson JSON shape and to
 * an ORMLite row in the contractorAttributeListValue table. The owning ContractorAttribute is
 * linked through setContractorAttribute. ORMLite writes only that object's id into
 * contractor_attribute_id, so the link has to be set before the row is written, or the column is
 * left empty. Prices and times arrive and stay as text, and only cost is numeric.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One choice of a list attribute (ContractorAttribute), with the cost it adds.
 */
@DatabaseTable(tableName = "contractorAttributeListValue")
public class ContractorAttributeListValue implements Serializable {

    private static final String KEY_ID = "_id";
    /**
     * Public column name of the parent link, for ORMLite queries that pick out the values of one
     * attribute.
     */
    public static final String KEY_CONTRACTOR_ATTRIBUTE_ID = "contractor_attribute_id";

    /**
     * Gson fills this from the JSON "id" key. With allowGeneratedIdInsert, ORMLite inserts a
     * non-null id as given, and a null id lets the database assign one.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_CONTRACTOR_ATTRIBUTE_ID, foreign = true)
    private transient ContractorAttribute contractorAttribute;

    @SerializedName("attribute_id")
    @DatabaseField(columnName = "attribute_id")
    private int attribute_id;

    @SerializedName("attribute_value_id")
    @DatabaseField(columnName = "attribute_value_id")
    private int attribute_value_id;

    @SerializedName("attribute_value")
    @DatabaseField(columnName = "attribute_value")
    private String attribute_value;

    @SerializedName("images")
    @DatabaseField(columnName = "images")
    private String images;

    @SerializedName("extra_info")
    @DatabaseField(columnName = "extra_info")
    private String extra_info;

    /**
     * Kept as the text received, as is additional_time, so callers must parse it before any
     * arithmetic.
     */
    @SerializedName("unit_price")
    @DatabaseField(columnName = "unit_price")
    private String unit_price;

    @SerializedName("additional_time")
    @DatabaseField(columnName = "additional_time")
    private String additional_time;

    /**
     * A Double rather than a double, so a missing cost stays null instead of becoming 0.
     */
    @SerializedName("cost")
    @DatabaseField(columnName = "cost")
    private Double cost;

    @SerializedName("dependency")
    @DatabaseField(columnName = "dependency")
    private String dependency;

    @SerializedName("is_deleted")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_deleted")
    private boolean is_deleted;

    public ContractorAttributeListValue() {
    }

    /**
     * Sets the parent whose id goes into contractor_attribute_id. The field is transient, so the
     * link is gone after the object passes through Gson or Java serialization and must be set
     * again before storing.
     */
    public void setContractorAttribute(ContractorAttribute contractorAttribute) {
        this.contractorAttribute = contractorAttribute;
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public void setAttribute_id(int attribute_id) {
        this.attribute_id = attribute_id;
    }

    public int getAttribute_value_id() {
        return attribute_value_id;
    }

    public void setAttribute_value_id(int attribute_value_id) {
        this.attribute_value_id = attribute_value_id;
    }

    public String getAttribute_value() {
        return attribute_value;
    }

    public void setAttribute_value(String attribute_value) {
        this.attribute_value = attribute_value;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(String extra_info) {
        this.extra_info = extra_info;
    }

    public String getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(String unit_price) {
        this.unit_price = unit_price;
    }

    public String getAdditional_time() {
        return additional_time;
    }

    public void setAdditional_time(String additional_time) {
        this.additional_time = additional_time;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public String getDependency() {
        return dependency;
    }

    public void setDependency(String dependency) {
        this.dependency = dependency;
    }

    /**
     * Returns the flag as parsed; nothing in this class filters on it.
     */
    public boolean is_deleted() {
        return is_deleted;
    }
}
