/*
 * Maps one custom field of a customer to an ORMLite row and a Gson object, with a lazy collection
 * of its value rows. The static delete works in two steps. It first removes the value rows through
 * a subquery of the customer's field ids, then removes the fields themselves. The order matters:
 * deleting the fields first would leave the subquery nothing to match, and the value rows would
 * stay behind. SQL errors are printed and swallowed, so callers get no signal when a step fails.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;

/**
 * A company-defined custom field of a customer, with its values.
 */
@DatabaseTable(tableName = "customerCustomField")
public class CustomerCustomField implements Serializable {

    /**
     * Kept private; it is used only as the single column selected by the id subquery in
     * deleteCustomerCustomField.
     */
    private static final String KEY_ID = "_id";
    /**
     * Column holding the parent customer's id; both deletes filter on it.
     */
    public static final String KEY_CUSTOMER_ID = "customer_id";

    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_CUSTOMER_ID, foreign = true)
    private transient Customer customer;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    /**
     * With unknownEnumName, a stored name that matches no constant is read as the constant named
     * unknown instead of failing the whole query.
     */
    @SerializedName("view_type_contractor")
    @DatabaseField(columnName = "view_type_contractor", unknownEnumName = "unknown")
    private ContractorAttribute.ViewTypeContractor viewTypeContractor;

    /**
     * With eager=false, a field loaded from the database gets a lazy collection that queries the
     * values table each time it is iterated; an instance built by Gson holds whatever collection
     * Gson created from "values".
     */
    @SerializedName("values")
    @ForeignCollectionField(eager = false)
    private Collection<CustomerCustomFieldValues> customerCustomFieldValues;

    public CustomerCustomField() {
    }

    public Integer getId() {
        return id;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
        return viewTypeContractor;
    }

    public void setViewTypeContractor(ContractorAttribute.ViewTypeContractor viewTypeContractor) {
        this.viewTypeContractor = viewTypeContractor;
    }

    public Collection<CustomerCustomFieldValues> getCustomerCustomFieldValues() {
        return customerCustomFieldValues;
    }

    public void setCustomerCustomFieldValues(Collection<CustomerCustomFieldValues> customerCustomFieldValues) {
        this.customerCustomFieldValues = customerCustomFieldValues;
    }

    /**
     * Removes the customer's custom fields together with their values.
     */
    public static void deleteCustomerCustomField(Customer customer) {
        try {
            // Example: customer 7 owns fields 3 and 4. This step runs DELETE on the values table
            // WHERE customer_custom_field_id IN (SELECT _id ... WHERE customer_id = 7), which
            // removes the values of fields 3 and 4.
            DeleteBuilder<CustomerCustomFieldValues, Integer> valuesDelete = MainApplication.customerCustomFieldValuesDao.deleteBuilder();
            QueryBuilder<CustomerCustomField, Integer> fieldIds = MainApplication.customerCustomFieldsDao.queryBuilder().selectColumns(KEY_ID);
            fieldIds.where().eq(KEY_CUSTOMER_ID, customer.getId());
            valuesDelete.where().in(CustomerCustomFieldValues.KEY_CUSTOMER_CUSTOM_FIELD_ID, fieldIds);
            valuesDelete.delete();
            // Only after the values are gone are the customer's field rows removed, here fields 3
            // and 4.
            DeleteBuilder<CustomerCustomField, Integer> deleteBuilder = MainApplication.customerCustomFieldsDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_CUSTOMER_ID, customer.getId());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
