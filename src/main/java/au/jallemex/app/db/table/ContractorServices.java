/*
 * Describes one service a contractor offers, mapped to JSON through Gson and to the
 * contractorServices table through ORMLite, with the service id as primary key. save writes the
 * tax rate first, then the service, then each attribute, rate and product with a link back to this
 * service, because the children's foreign columns need the parent's id. A read through getByID
 * loads the tax rate and the attribute and rate collections. products has no column, so it is null
 * on a loaded service. Parcelable is done by writing the whole object as one Serializable, so
 * every field it reaches must be serializable too.
 */
package au.jallemex.app.db.table;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A service the contractor offers, keyed by the service id, with its attributes, rates and tax
 * rate. Passed between screens as a Parcelable that carries the object in serialized form.
 */
@DatabaseTable(tableName = "contractorServices")
public class ContractorServices implements Serializable, Parcelable {

    private static final String KEY_ID = "_id";

    /**
     * How a service is charged: a fixed one-off price, or by the time it takes.
     */
    public enum ChargeBY {
        /**
         * Gson and ORMLite both match these by constant name, so JSON values and stored text must
         * be exactly one_off or time. Renaming a constant breaks both, and an unknown JSON value
         * leaves charge_by null.
         */
        one_off,
        time
    }

    @SerializedName("service_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer service_id;

    @SerializedName("contractor_service_name")
    @DatabaseField(columnName = "contractor_service_name")
    private String contractor_service_name;

    @SerializedName("contractor_service_min_price")
    @DatabaseField(columnName = "contractor_service_min_price")
    private double contractor_service_min_price;

    @SerializedName("contractor_price_equasion")
    @DatabaseField(columnName = "contractor_price_equasion")
    private String contractor_price_equasion;

    @SerializedName("estimate_hours")
    @DatabaseField(columnName = "estimate_hours")
    private double estimate_hours;

    @SerializedName("charge_by")
    @DatabaseField(columnName = "charge_by")
    private ChargeBY charge_by;

    @SerializedName("category_id")
    @DatabaseField(columnName = "category_id")
    private int category_id;

    /**
     * Raw type word from the server; isCountable interprets it.
     */
    @SerializedName("is_countable")
    @DatabaseField(columnName = "is_countable")
    private String countable;

    @SerializedName("is_free")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_free")
    private boolean is_free;

    @SerializedName("allow_recurring")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "allow_recurring")
    private boolean allow_recurring;

    @SerializedName("for_products")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "for_products")
    private boolean for_products;

    @SerializedName("quantity_title")
    @DatabaseField(columnName = "quantity_title")
    private String quantityTitle;

    @SerializedName("quantity_description")
    @DatabaseField(columnName = "quantity_description")
    private String quantityDescription;

    @SerializedName("quantity_image_compressed")
    @DatabaseField(columnName = "quantity_image_compressed")
    private String quantityImageCompressed;

    @SerializedName("unit_label")
    @DatabaseField(columnName = "unit_label")
    private String unitLabel;

    @SerializedName("service_location")
    @DatabaseField(columnName = "service_location")
    private String service_location;

    /**
     * DataType.SERIALIZABLE stores the whole list as one serialized value in a single column, not
     * as separate rows.
     */
    @SerializedName("images")
    @DatabaseField(columnName = "images", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> images;

    /**
     * Only the tax rate's id is stored in tax_rate_id. foreignAutoRefresh makes ORMLite load the
     * full ServicesTaxRate whenever a service is read.
     */
    @SerializedName("tax_rate")
    @DatabaseField(columnName = "tax_rate_id", foreign = true, foreignAutoRefresh = true)
    private ServicesTaxRate tax_rate;

    /**
     * Eager, so attributes are loaded with the service. maxEagerLevel 2 lets eager collections
     * inside each attribute load one level further.
     */
    @SerializedName("contractor_attribute")
    @ForeignCollectionField(eager = true, maxEagerLevel = 2)
    private Collection<ContractorAttribute> contractor_attribute;

    @SerializedName("service_rates")
    @ForeignCollectionField(eager = true)
    private Collection<ServiceRates> serviceRates;

    /**
     * Products offered with the service, as downloaded; stored as ServicesProducts rows by save.
     */
    @SerializedName("products")
    private ArrayList<ServicesProducts> products;

    public ContractorServices() {
    }

    public Integer getId() {
        return service_id;
    }

    public Integer getService_id() {
        return service_id;
    }

    public String getContractor_service_name() {
        return contractor_service_name;
    }

    public double getContractor_service_min_price() {
        return contractor_service_min_price;
    }

    public String getContractor_price_equasion() {
        return contractor_price_equasion;
    }

    public double getEstimate_hours() {
        return estimate_hours;
    }

    public ChargeBY getCharge_by() {
        return charge_by;
    }

    public int getCategory_id() {
        return category_id;
    }

    /**
     * Same type words as BookingService: only "int" in any case counts as countable.
     */
    public boolean isCountable() {
        // For example "INT" or "int" gives true, while null or "float" gives false.
        return countable != null && countable.equalsIgnoreCase("int");
    }

    public boolean getIs_free() {
        return is_free;
    }

    public boolean isAllow_recurring() {
        return allow_recurring;
    }

    public boolean isFor_products() {
        return for_products;
    }

    public String getQuantityTitle() {
        return quantityTitle;
    }

    public String getQuantityDescription() {
        return quantityDescription;
    }

    public String getQuantityImageCompressed() {
        return quantityImageCompressed;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public String getService_location() {
        return service_location;
    }

    /**
     * Never null: a service without images gives an empty list.
     */
    public List<String> getImages() {
        // Replaces null with a new list kept in the field, so items a caller adds to the returned
        // list change this service.
        if (images == null)
            images = new ArrayList<>();
        return images;
    }

    public ServicesTaxRate getTax_rate() {
        return tax_rate;
    }

    public Integer getTax_rate_id() {
        // The tax rate's id, or null when the service has no tax rate.
        return tax_rate != null ? tax_rate.getTaxRateId() : null;
    }

    public Collection<ContractorAttribute> getContractor_attribute() {
        return contractor_attribute;
    }

    public List<ServiceRates> getServiceRates() {
        // Returns a copy, so changes to the returned list do not reach the stored collection. Null
        // when no rates were loaded or parsed.
        return serviceRates != null ? new ArrayList<>(serviceRates) : null;
    }

    /**
     * Stores the service with its tax rate, attributes (with their list values), rates and
     * products.
     */
    public void save() {
        try {
            // The tax rate is written before the service, and only when it has an id, so that the
            // tax_rate_id stored by the next line refers to an existing row.
            if (tax_rate != null && tax_rate.getTaxRateId() != null)
                tax_rate.save();
            // Inserts or updates by service_id, so saving a service already on the device
            // overwrites its row.
            MainApplication.contractorServicesDao.createOrUpdate(this);
            if (contractor_attribute != null) {
                for (ContractorAttribute attribute : contractor_attribute)
                    attribute.save(this);
            }
            if (serviceRates != null) {
                for (ServiceRates rate : serviceRates) {
                    // The parent is set before the write so the rate's service column is filled.
                    rate.setContractorServices(this);
                    MainApplication.serviceRatesDao.createOrUpdate(rate);
                }
            }
            if (products != null) {
                for (ServicesProducts product : products) {
                    product.setContractorServices(this);
                    product.setCopy_product_id(product.getCopy_id());
                    product.save();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static ContractorServices getByID(int serviceId) {
        try {
            // queryForFirst gives null when no row has this id, and a database error also ends in
            // null.
            return MainApplication.contractorServicesDao.queryBuilder().where().eq(KEY_ID, serviceId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ContractorServices getContractorServiceByServicesId(int serviceId) {
        return getByID(serviceId);
    }

    /**
     * Number of stored services; 0 when no user is logged in or on a database error.
     */
    public static int getContractorServicesCount(User user) {
        // The user is used only for this null check. The count is of the whole table.
        if (user == null)
            return 0;
        try {
            // countOf returns a long, which is narrowed to int.
            return (int) MainApplication.contractorServicesDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The entire object graph, collections included, is written as one serialized value.
        dest.writeSerializable(this);
    }

    public static final Creator<ContractorServices> CREATOR = new Creator<ContractorServices>() {
        @Override
        public ContractorServices createFromParcel(Parcel in) {
            // Deserializing builds a new object, so the receiver gets a copy, not the sender's
            // instance.
            return (ContractorServices) in.readSerializable();
        }

        @Override
        public ContractorServices[] newArray(int size) {
            return new ContractorServices[size];
        }
    };
}
