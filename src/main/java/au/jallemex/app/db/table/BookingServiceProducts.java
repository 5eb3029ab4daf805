/*
 * Holds one product line of a booked service: what was used, how much of it, and its cost, markup,
 * discount, sale price, subtotal and tax, as the server sends them in JSON and as ORMLite stores
 * them in SQLite. The parent service is attached with setBookingService before save, so the row
 * carries booking_service_id. No amount is computed here; each getter and setter only reads or
 * writes its field.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A product used on one booked service. is_custom is 1 for a free-text product and 0 for a
 * product of the service's catalogue (productID then holds its copy product id).
 */
@DatabaseTable(tableName = "bookingServiceProducts")
public class BookingServiceProducts implements Serializable {

    private static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_SERVICE_ID = "booking_service_id";

    /**
     * Serves as both the JSON id and the row id. allowGeneratedIdInsert lets a server id read from
     * JSON be inserted as given, while a null id makes SQLite assign one on insert.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_SERVICE_ID, foreign = true)
    private transient BookingService bookingService;

    @SerializedName("product")
    @DatabaseField(columnName = "product")
    private String product;

    @SerializedName("product_id")
    @DatabaseField(columnName = "product_id")
    private int productID;

    @SerializedName("is_custom")
    @DatabaseField(columnName = "is_custom")
    private int is_custom;

    /**
     * The alternate key means a payload that sends ltr instead of quantity still fills this same
     * field and column.
     */
    @SerializedName(value = "quantity", alternate = {"ltr"})
    @DatabaseField(columnName = "quantity")
    private double quantity;

    /**
     * A boxed Double, unlike most amounts here, so a missing discount stays null instead of
     * becoming 0. Code calling getDiscount must handle null.
     */
    @SerializedName("discount")
    @DatabaseField(columnName = "discount")
    private Double discount;

    @SerializedName("discount_type")
    @DatabaseField(columnName = "discount_type")
    private String discountType;

    @SerializedName("product_cost")
    @DatabaseField(columnName = "product_cost")
    private double productCost;

    @SerializedName("markup")
    @DatabaseField(columnName = "markup")
    private double markup;

    @SerializedName("markup_type")
    @DatabaseField(columnName = "markup_type")
    private String markup_type;

    @SerializedName("sale_price")
    @DatabaseField(columnName = "sale_price")
    private double sale_price;

    @SerializedName("sub_total")
    @DatabaseField(columnName = "sub_total")
    private double subTotal;

    @SerializedName("product_tax")
    @DatabaseField(columnName = "product_tax")
    private double product_tax;

    /**
     * Boxed like the discount, so an absent tax rate id stays null.
     */
    @SerializedName("tax_rate_id")
    @DatabaseField(columnName = "tax_rate_id")
    private Integer tax_rate_id;

    /**
     * The JSON key tax_rate is stored in the column tax_rate_value. The field is boxed, so it can
     * be null when no rate was sent.
     */
    @SerializedName("tax_rate")
    @DatabaseField(columnName = "tax_rate_value")
    private Double tax_rate_value;

    public BookingServiceProducts() {
    }

    public void setBookingService(BookingService bookingService) {
        this.bookingService = bookingService;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public int getIs_custom() {
        return is_custom;
    }

    public void setIs_custom(int is_custom) {
        this.is_custom = is_custom;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public double getProductCost() {
        return productCost;
    }

    public void setProductCost(double productCost) {
        this.productCost = productCost;
    }

    public double getMarkup() {
        return markup;
    }

    public void setMarkup(double markup) {
        this.markup = markup;
    }

    public String getMarkup_type() {
        return markup_type;
    }

    public void setMarkup_type(String markup_type) {
        this.markup_type = markup_type;
    }

    public double getSale_price() {
        return sale_price;
    }

    public void setSale_price(double sale_price) {
        this.sale_price = sale_price;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getProduct_tax() {
        return product_tax;
    }

    public void setProduct_tax(double product_tax) {
        this.product_tax = product_tax;
    }

    public Integer getTax_rate_id() {
        return tax_rate_id;
    }

    public void setTax_rate_id(Integer tax_rate_id) {
        this.tax_rate_id = tax_rate_id;
    }

    public Double getTax_rate_value() {
        return tax_rate_value;
    }

    public void setTax_rate_value(Double tax_rate_value) {
        this.tax_rate_value = tax_rate_value;
    }

    /**
     * Inserts when the id is null or not yet in the table, and updates the existing row otherwise.
     * An SQL error is printed and not passed on.
     */
    public void save() {
        try {
            MainApplication.bookingServiceProductsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite deletes by the object's id, so the object must carry the id it was stored with, or
     * no row matches. Errors are only printed.
     */
    public static void delete(BookingServiceProducts bookingServiceProducts) {
        try {
            MainApplication.bookingServiceProductsDao.delete(bookingServiceProducts);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
