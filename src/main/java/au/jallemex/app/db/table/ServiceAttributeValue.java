package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The value filled in for a ServiceAttribute: value (the text, or for set and multiselect a JSON
 * array of {value_id, cost}), value_id of a chosen list value, and its cost.
 */
@DatabaseTable(tableName = "serviceAttributeValue")
public class ServiceAttributeValue implements Serializable {

    private static final String KEY_SERVICE_ATTRIBUTE_ID = "service_attribute_id";
    private static final String KEY_ATTRIBUTE_ID = "attribute_id";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_SERVICE_ATTRIBUTE_ID, foreign = true, foreignAutoRefresh = true)
    private transient ServiceAttribute service_attribute;

    @SerializedName("attribute_id")
    @DatabaseField(columnName = KEY_ATTRIBUTE_ID)
    private int attribute_id;

    @SerializedName("value")
    @DatabaseField(columnName = "value")
    private String value;

    @SerializedName("value_id")
    @DatabaseField(columnName = "value_id")
    private String value_id;

    @SerializedName("cost")
    @DatabaseField(columnName = "cost")
    private String cost;

    public ServiceAttributeValue() {
    }

    public ServiceAttribute getService_attribute() {
        return service_attribute;
    }

    public void setService_attribute(ServiceAttribute service_attribute) {
        this.service_attribute = service_attribute;
    }

    public String getValue() {
        return value;
    }

    private static ServiceAttributeValue getByServiceAttribute(String serviceAttributeId) {
        try {
            return MainApplication.serviceattributevalueDao.queryBuilder().where().eq(KEY_SERVICE_ATTRIBUTE_ID, new SelectArg(serviceAttributeId)).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The value stored for the service attribute, or "" when there is none.
     */
    public static String getServiceAtrributeID(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getByServiceAttribute(serviceAttributeId);
        return attributeValue != null && attributeValue.value != null ? attributeValue.value : "";
    }

    /**
     * The chosen list value id stored for the service attribute, or "" when there is none.
     */
    public static String getServiceAtrributeValueID(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getByServiceAttribute(serviceAttributeId);
        return attributeValue != null && attributeValue.value_id != null ? attributeValue.value_id : "";
    }

    /**
     * The cost stored for the service attribute, or "" when there is none.
     */
    public static String getServiceAttributeValueCostByAttributeId(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getByServiceAttribute(serviceAttributeId);
        return attributeValue != null && attributeValue.cost != null ? attributeValue.cost : "";
    }

    /**
     * The value of the booked service's attribute with this variable name, or "" when there is
     * none.
     */
    public static String getServiceAttributeIDByName(String variableName, int bookingServiceId) {
        try {
            QueryBuilder<ServiceAttribute, Integer> attributes = MainApplication.serviceattributeDao.queryBuilder();
            attributes.where().eq(ServiceAttribute.KEY_BOOKING_SERVICE_ID, bookingServiceId).and().eq(ServiceAttribute.KEY_VARIABLE_NAME, new SelectArg(variableName));
            ServiceAttributeValue attributeValue = MainApplication.serviceattributevalueDao.queryBuilder().join(attributes).queryForFirst();
            if (attributeValue != null && attributeValue.value != null)
                return attributeValue.value;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes the values stored for this catalogue attribute id.
     */
    public static void delete(int attributeId) {
        try {
            DeleteBuilder<ServiceAttributeValue, Integer> deleteBuilder = MainApplication.serviceattributevalueDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_ATTRIBUTE_ID, attributeId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the values of the service attribute with this id.
     */
    public static void deleteByAttributeId(String serviceAttributeId) {
        try {
            DeleteBuilder<ServiceAttributeValue, Integer> deleteBuilder = MainApplication.serviceattributevalueDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_SERVICE_ATTRIBUTE_ID, new SelectArg(serviceAttributeId));
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
