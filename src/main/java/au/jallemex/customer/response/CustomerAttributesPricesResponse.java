/*
 * Gson fills the top level with the authrezed flag and a Result. Result holds the price breakdown
 * as numbers, plus PriceAttributes as formatted text and a per-attribute list of value prices.
 * Every member is read-only except total_price, which is set after parsing.
 */
package au.jallemex.customer.response;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorAttribute;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson model of the price the server works out for one service of a new booking and the attribute
 * values chosen for it. total_price is not sent: the quote screen fills it with the display text.
 */
public class CustomerAttributesPricesResponse implements Serializable {

    /**
     * The key keeps the server's spelling. The value is read through NumberToBooleanAdapter rather
     * than Gson's default boolean handling.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    @SerializedName("result")
    private Result result;

    private String total_price;

    public boolean isAuthrezed() {
        return authrezed;
    }

    public Result getResult() {
        return result;
    }

    public String getTotal_price() {
        return total_price;
    }

    public void setTotal_price(String total_price) {
        this.total_price = total_price;
    }

    public static class Result implements Serializable {

        /**
         * Numeric fields stay 0 when their key is missing from the response.
         */
        @SerializedName("total")
        private double total;

        @SerializedName("service_tax")
        private double service_tax;

        @SerializedName("total_discount")
        private double total_discount;

        @SerializedName("service_discount")
        private double service_discount;

        /**
         * service_price is kept as text, unlike the neighbouring amounts, which are doubles.
         */
        @SerializedName("service_price")
        private String service_price;

        @SerializedName("price_before_discount")
        private double price_before_discount;

        @SerializedName("service_time")
        private double service_time;

        @SerializedName("price_attributes")
        private PriceAttributes price_attributes;

        /**
         * This list is null when the key is missing, since Gson gives it no default.
         */
        @SerializedName("attributes_prices_app")
        private ArrayList<AttributesPricesApp> attributes_prices_app;

        public double getTotal() {
            return total;
        }

        public double getService_tax() {
            return service_tax;
        }

        public double getTotal_discount() {
            return total_discount;
        }

        public double getService_discount() {
            return service_discount;
        }

        public String getService_price() {
            return service_price;
        }

        public double getPrice_before_discount() {
            return price_before_discount;
        }

        public double getService_time() {
            return service_time;
        }

        public PriceAttributes getPrice_attributes() {
            return price_attributes;
        }

        public ArrayList<AttributesPricesApp> getAttributes_prices_app() {
            return attributes_prices_app;
        }
    }

    /**
     * Unit price, quantity, extra charge and discount as formatted numbers, which may hold thousands
     * separators.
     */
    public static class PriceAttributes implements Serializable {

        /**
         * These values may contain separators, as in "1,250.00", so they must have the separators
         * removed before they can be parsed as numbers.
         */
        @SerializedName("price")
        private String price;

        @SerializedName("quantity")
        private String quantity;

        @SerializedName("extra_charge")
        private String extra_charge;

        @SerializedName("discount")
        private String discount;

        public String getPrice() {
            return price;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getExtra_charge() {
            return extra_charge;
        }

        public String getDiscount() {
            return discount;
        }
    }

    public static class AttributesPricesApp implements Serializable {

        @SerializedName("attribute_id")
        private int attribute_id;

        /**
         * Gson maps the JSON string to a ViewTypeContractor constant; a value with no matching
         * constant becomes null.
         */
        @SerializedName("view_type_contractor")
        private ContractorAttribute.ViewTypeContractor viewTypeContractor;

        @SerializedName("values")
        private ArrayList<Values> values;

        public int getAttribute_id() {
            return attribute_id;
        }

        public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
            return viewTypeContractor;
        }

        public ArrayList<Values> getValues() {
            return values;
        }
    }

    public static class Values implements Serializable {

        @SerializedName("price")
        private String price;

        public String getPrice() {
            return price;
        }
    }
}
