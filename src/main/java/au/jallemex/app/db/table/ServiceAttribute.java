package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An attribute of a booked service (BookingService), keyed by its text id; attributeID is the id
 * of the attribute in the service catalogue. Its filled-in values are ServiceAttributeValue rows.
 */
@DatabaseTable(tableName = "serviceAttribute")
public class ServiceAttribute implements Serializable {

    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_SERVICE_ID = "booking_service_id";
    public static final String KEY_VARIABLE_NAME = "variable_name";

    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_SERVICE_ID, foreign = true)
    private transient BookingService bookingService;

    @SerializedName("attribute_id")
    @DatabaseField(columnName = "attribute_id")
    private int attributeID;

    @SerializedName("attribute_name")
    @DatabaseField(columnName = "attribute_name")
    private String serviceAttrubuteName;

    @SerializedName("variable_name")
    @DatabaseField(columnName = KEY_VARIABLE_NAME)
    private String serviceAttributeVariableName;

    @SerializedName("view_type_contractor")
    @DatabaseField(columnName = "view_type_contractor", unknownEnumName = "unknown")
    private ContractorAttribute.ViewTypeContractor viewTypeContractor;

    @SerializedName("is_hidden")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_hidden")
    private boolean is_hidden;

    @SerializedName("values")
    @ForeignCollectionField(eager = false)
    private Collection<ServiceAttributeValue> values;

    public ServiceAttribute() {
    }

    public String getId() {
        return id;
    }

    public int getAttributeID() {
        return attributeID;
    }

    public String getServiceAttrubuteName() {
        return serviceAttrubuteName;
    }

    public String getServiceAttributeVariableName() {
        return serviceAttributeVariableName;
    }

    public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
        return viewTypeContractor;
    }

    public boolean is_hidden() {
        return is_hidden;
    }

    /**
     * Stores the attribute under the booked service, then its values under it.
     */
    public void save(BookingService service) {
        try {
            bookingService = service;
            MainApplication.serviceattributeDao.createOrUpdate(this);
            if (values != null) {
                for (ServiceAttributeValue value : values) {
                    value.setService_attribute(this);
                    MainApplication.serviceattributevalueDao.createOrUpdate(value);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every attribute of the booked service with this id.
     */
    public static void delete(int bookingServiceId) {
        try {
            DeleteBuilder<ServiceAttribute, Integer> deleteBuilder = MainApplication.serviceattributeDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_SERVICE_ID, bookingServiceId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The values of all attributes of the booked service; an empty list on a database error.
     */
    public static List<ServiceAttributeValue> getValuesByService(BookingService bookingService) {
        try {
            QueryBuilder<ServiceAttribute, Integer> attributes = MainApplication.serviceattributeDao.queryBuilder();
            attributes.where().eq(KEY_BOOKING_SERVICE_ID, bookingService.getId());
            QueryBuilder<ServiceAttributeValue, Integer> values = MainApplication.serviceattributevalueDao.queryBuilder();
            return values.join(attributes).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
