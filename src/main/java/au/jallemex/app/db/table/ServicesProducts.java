/*
 * Maps one product line of a contractor service both to the servicesProducts table through ORMLite
 * and to server JSON through Gson annotations, so one object can be parsed from a response, saved
 * and read back. The row key is not set directly: ORMLite fetches it through getM_id, which joins
 * copy_id with the owning service's id, so copy_id and contractorServices must both be set before
 * save or delete. Static helpers look rows up by that key or by owning service. Every database
 * call goes through the shared DAO on MainApplication and prints and swallows a SQLException
 * rather than rethrowing it.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "servicesProducts")
public class ServicesProducts implements Serializable {

    /**
     * The static queries name columns by these strings, so each must equal the columnName in the
     * matching DatabaseField annotation below or the where clause will target the wrong column.
     */
    private static final String KEY_PRODUCT_ID = "copy_product_id";
    private static final String KEY_ID = "_id";
    private static final String KEY_SERVICE_ID = "service_id";
    private static final String KEY_CONTRACTOR_SERVICE_ID = "contractor_service_id";
    private final String KEY_PRODUCT = "product";
    private final String KEY_ITEM_CODE = "item_code";
    private final String KEY_TAX_RATE_ID = "tax_rate_id";
    private final String KEY_PRODUCT_UNIT_LABEL = "product_unit_label";
    private final String KEY_PRODUCT_COST = "product_cost";
    private final String KEY_PRODUCT_MARKUP = "markup";
    private final String KEY_PRODUCT_MARKUP_TYPE = "markup_type";
    private final String KEY_PRODUCT_ATTACHMENT_ID = "attachment_id";
    private final String KEY_PRODUCT_AVAILABLE = "available";
    private final String KEY_PRODUCT_VISIBILITY = "visibility";
    private final String KEY_PRODUCT_DESCRIPTION = "description";
    private final String KEY_TAX_RATE_NAME = "tax_rate_name";
    private final String KEY_TAX_RATE_VALUE = "tax_rate_value";
    private final String KEY_PRODUCT_SUB_TOTAL = "sub_total";
    // ******* JSON Keys *******

    private final String JSON_PRODUCT_ID = "product_id";
    private final String JSON_ID = "id";
    private final String JSON_PRODUCT = "product";
    private final String JSON_ITEM_CODE = "item_code";
    private final String JSON_TAX_RATE_ID = "tax_rate_id";
    private final String JSON_PRODUCT_UNIT_LABEL = "product_unit_label";
    private final String JSON_PRODUCT_COST = "product_cost";
    private final String JSON_PRODUCT_MARKUP = "markup";
    private final String JSON_PRODUCT_MARKUP_TYPE = "markup_type";
    private final String JSON_PRODUCT_ATTACHMENT_ID = "attachment_id";
    private final String JSON_PRODUCT_AVAILABLE = "available";
    private final String JSON_PRODUCT_VISIBILITY = "visibility";
    private final String JSON_PRODUCT_DESCRIPTION = "description";
    private final String JSON_TAX_RATE_NAME = "tax_rate_name";
    private final String JSON_TAX_RATE_VALUE = "tax_rate_value";
    private final String JSON_PRODUCT_SUB_TOTAL = "sub_total";


    /**
     * ORMLite builds each row object through this no-argument constructor before filling its
     * fields, so it must stay.
     */
    public ServicesProducts() {
    }


    // ******* Server use only JSON *******
    @SerializedName(JSON_ID)
    private int copy_id;
    /**
     * copy_id above and product_id here carry no DatabaseField, so they are filled only from JSON
     * or setters; a row loaded from the table leaves both at the int default 0.
     */
    @SerializedName(JSON_PRODUCT_ID)
    private int product_id;

    @SerializedName(JSON_TAX_RATE_ID)
    @DatabaseField(columnName = "tax_rate_id")
    private int taxRateId;
    /**
     * productCost and markup are boxed Doubles and so stay null when the JSON omits them, while
     * taxRateValue and sub_total fall back to 0.
     */
    @SerializedName(JSON_PRODUCT_COST)
    @DatabaseField(columnName = "product_cost")
    private Double productCost;
    @SerializedName(JSON_PRODUCT_MARKUP)
    @DatabaseField(columnName = "markup")
    private Double markup;
    @SerializedName(JSON_PRODUCT_MARKUP_TYPE)
    @DatabaseField(columnName = "markup_type")
    private String markup_type;

    @SerializedName(JSON_ITEM_CODE)
    @DatabaseField(columnName = "item_code")
    private String itemCode;

    @SerializedName(JSON_PRODUCT_UNIT_LABEL)
    @DatabaseField(columnName = "product_unit_label")
    private String productUnitLabel;
    @SerializedName(JSON_PRODUCT)
    @DatabaseField(columnName = "product")
    private String product;
    @DatabaseField(columnName = "description")
    @SerializedName(JSON_PRODUCT_DESCRIPTION)
    private String description;
    @DatabaseField(columnName = "copy_product_id")
    private int copy_product_id;

    /**
     * Only the service's id is stored in contractor_service_id; foreignAutoRefresh makes ORMLite
     * load the full ContractorServices when a row is read, which getM_id needs for getService_id.
     */
    @DatabaseField(columnName = "contractor_service_id", foreign = true, foreignAutoRefresh = true)
    private ContractorServices contractorServices;

    @DatabaseField(columnName = "attachment_id")
    @SerializedName(JSON_PRODUCT_ATTACHMENT_ID)
    private int attachmentId;
    @DatabaseField(columnName = "available")
    @SerializedName(JSON_PRODUCT_AVAILABLE)
    private int available;
    @DatabaseField(columnName = "visibility")
    @SerializedName(JSON_PRODUCT_VISIBILITY)
    private String visibility;
    @DatabaseField(columnName = "tax_rate_name")
    @SerializedName(JSON_TAX_RATE_NAME)
    private String taxRateName;
    @DatabaseField(columnName = "tax_rate_value")
    @SerializedName(JSON_TAX_RATE_VALUE)
    private double taxRateValue;

    @DatabaseField(columnName = "sub_total")
    @SerializedName(JSON_PRODUCT_SUB_TOTAL)
    private double sub_total;

    public String getMarkup_type() {
        return markup_type;
    }

    public void setMarkup_type(String markup_type) {
        this.markup_type = markup_type;
    }

    public double getSub_total() {
        return sub_total;
    }

    public void setSub_total(double sub_total) {
        this.sub_total = sub_total;
    }

    /**
     * useGetSet makes ORMLite read this key through getM_id and write it through setM_id instead
     * of touching the field, so the key saved is always the computed one, not whatever setM_id
     * last put in m_id.
     */
    @DatabaseField(columnName = KEY_ID, id = true, useGetSet = true)
    private String m_id;
    // ******* Getters Setters *******

    public ContractorServices getContractorServices() {
        return contractorServices;
    }

    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
    }

    public int getProduct_id() {
        return product_id;
    }

    public void setProduct_id(int product_id) {
        this.product_id = product_id;
    }

    public Double getMarkup() {
        return markup;
    }

    public Double getProductCost() {
        return productCost;
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public int getAvailable() {
        return available;
    }

    public int getCopy_id() {
        return copy_id;
    }

    public void setCopy_id(int copy_id) {
        this.copy_id = copy_id;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getTaxRateId() {
        return taxRateId;
    }

    public String getDescription() {
        return description;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getProduct() {
        return product;
    }

    public String getProductUnitLabel() {
        return productUnitLabel;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getTaxRateName() {
        return taxRateName;
    }

    public double getTaxRateValue() {
        return taxRateValue;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // The stored id is composed of the product copy id and the owning service id
    public String getM_id() {
        // For example copy_id 42 under a service whose id is 7 gives "42-7"; Locale.US keeps the
        // digits ASCII whatever the device locale. contractorServices must be set, or this throws
        // a NullPointerException.
        return String.format(Locale.US, "%s-%d", copy_id, contractorServices.getService_id());
    }

    /**
     * getM_id never reads the value kept here, so setting it does not change the stored key.
     */
    public void setM_id(String m_id) {
        this.m_id = m_id;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setMarkup(Double markup) {
        this.markup = markup;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getCopy_product_id() {
        return copy_product_id;
    }

    public void setCopy_product_id(int copy_product_id) {
        this.copy_product_id = copy_product_id;
    }

    public void setProductCost(Double productCost) {
        this.productCost = productCost;
    }

    public void setProductUnitLabel(String productUnitLabel) {
        this.productUnitLabel = productUnitLabel;
    }

    /**
     * The argument is unboxed into an int field, so passing null throws a NullPointerException.
     */
    public void setTaxRateId(Integer taxRateId) {
        this.taxRateId = taxRateId;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public void setTaxRateName(String taxRateName) {
        this.taxRateName = taxRateName;
    }

    public void setTaxRateValue(double taxRateValue) {
        this.taxRateValue = taxRateValue;
    }

    // ******* Dao *******
    public void save() {
        // createOrUpdate inserts when no row has the key from getM_id and updates that row
        // otherwise, so saving the same copy_id under the same service twice leaves one row. A
        // failure is only printed; the caller cannot tell it happened.
        try {
            MainApplication.servicesProductsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of rows ORMLite deleted, matched by the key from getM_id; 0 means either
     * no matching row or a swallowed SQLException.
     */
    public int delete() {
        try {
            return MainApplication.servicesProductsDao.delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    // ******* Dao *******

    @Override
    public String toString() {
        // Returns the product name alone, so the result can be null.
        return product;
    }

    /**
     * Returns every row whose contractor_service_id equals serviceId.getId(), in no set order. An
     * empty list comes back both when nothing matches and when the query fails, so the caller
     * cannot tell the two apart.
     */
    public static List<ServicesProducts> getServiceProducts(ContractorServices serviceId) {
        List<ServicesProducts> serviceProducts = new ArrayList<>();
        try {
            QueryBuilder<ServicesProducts, Integer> queryBuilder = MainApplication.servicesProductsDao.queryBuilder();
            queryBuilder.where().eq(KEY_CONTRACTOR_SERVICE_ID, serviceId.getId());
            serviceProducts = queryBuilder.query();
            Log.d("ServiceProducts", "Query all Service Products" + serviceProducts);
            return serviceProducts;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return serviceProducts;
    }

    /**
     * Looks a row up by the composite key in the form getM_id builds, such as "42-7"; returns null
     * when no row matches or the query throws.
     */
    public static ServicesProducts getServiceProductByID(String id) {
        ServicesProducts servicesProducts = null;

        try {
            QueryBuilder<ServicesProducts, Integer> queryBuilder = MainApplication.servicesProductsDao.queryBuilder();
            queryBuilder.where().eq(KEY_ID, id);
            servicesProducts = queryBuilder.queryForFirst();
            Log.d("serviceProduct", "Query service product by ID" + servicesProducts);
            return servicesProducts;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return servicesProducts;
    }
}
