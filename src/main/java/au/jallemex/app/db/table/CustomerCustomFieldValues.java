package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A value of a customer custom field. For set and multiselect fields one row holds all chosen
 * values as a JSON array (see Customer.saveCustomerAttributeValue).
 */
@DatabaseTable(tableName = "customerCustomFieldValues")
public class CustomerCustomFieldValues implements Serializable {

    private static final String KEY_ID = "_id";
    public static final String KEY_CUSTOMER_CUSTOM_FIELD_ID = "customer_custom_field_id";

    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_CUSTOMER_CUSTOM_FIELD_ID, foreign = true)
    private transient CustomerCustomField customerCustomField;

    @SerializedName("value")
    @DatabaseField(columnName = "value")
    private String value;

    @SerializedName("attribute_value_id")
    @DatabaseField(columnName = "attribute_value_id")
    private int attributeValueID;

    public CustomerCustomFieldValues() {
    }

    public Integer getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getAttributeValueID() {
        return attributeValueID;
    }

    public void setCustomerCustomField(CustomerCustomField customerCustomField) {
        this.customerCustomField = customerCustomField;
    }
}
