package au.jallemex.app.api.respone.customer;

import au.jallemex.app.db.table.ContractorServices;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A rate a contractor service can be quoted at (for example a weekend rate), stored under its
 * service.
 */
@DatabaseTable(tableName = "serviceRates")
public class ServiceRates implements Serializable {

    public static final String KEY_CONTRACTOR_SERVICE_ID = "contractor_service_id";

    @SerializedName("rate_id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @SerializedName("rate_name")
    @DatabaseField(columnName = "rate_name")
    private String name;

    @SerializedName("rate")
    @DatabaseField(columnName = "rate")
    private double rate;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_CONTRACTOR_SERVICE_ID, foreign = true)
    private transient ContractorServices contractorServices;

    public ServiceRates() {
    }

    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
    }
}
