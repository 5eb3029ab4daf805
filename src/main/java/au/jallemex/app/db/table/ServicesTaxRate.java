package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A tax rate services and products can be charged with. service_tax is the tax amount worked out
 * for a quote and is not stored.
 */
@DatabaseTable(tableName = "servicesTaxRate")
public class ServicesTaxRate implements Serializable {

    private static final String KEY_TAX_RATE_ID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_TAX_RATE_VALUE = "tax_rate_value";

    @SerializedName("tax_rate_id")
    @DatabaseField(columnName = KEY_TAX_RATE_ID, id = true)
    private Integer taxRateId;

    @SerializedName("name")
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    @SerializedName("tax_rate_value")
    @DatabaseField(columnName = KEY_TAX_RATE_VALUE)
    private double taxRateValue;

    private double service_tax;

    public ServicesTaxRate() {
    }

    public Integer getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(Integer taxRateId) {
        this.taxRateId = taxRateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTaxRateValue() {
        return taxRateValue;
    }

    public void setTaxRateValue(double taxRateValue) {
        this.taxRateValue = taxRateValue;
    }

    public double getService_tax() {
        return service_tax;
    }

    public void setService_tax(double service_tax) {
        this.service_tax = service_tax;
    }

    /**
     * Shown as the name in tax rate spinners.
     */
    @Override
    public String toString() {
        return name;
    }

    public void save() {
        try {
            MainApplication.servicesTaxRatesDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored tax rate; an empty list on a database error.
     */
    public static List<ServicesTaxRate> getServicesTaxRates() {
        try {
            return MainApplication.servicesTaxRatesDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The stored tax rate with this id, or null when the id is null or not stored.
     */
    public static ServicesTaxRate getServicesTaxRatesValueById(Integer taxRateId) {
        if (taxRateId == null)
            return null;
        try {
            return MainApplication.servicesTaxRatesDao.queryBuilder().where().eq(KEY_TAX_RATE_ID, taxRateId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
