/*
 * Reply to a booking save: an is_success flag, the saved bookings nested under result, and the
 * products grouped per service under service_products. Each list or object is null when its key is
 * missing.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ServicesProducts;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SaveBookingOFResponse {

    /**
     * A boxed Boolean read through NumberToBooleanAdapter, so a reply without is_success gives
     * null rather than false.
     */
    @SerializedName("is_success")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean isSuccess;

    /**
     * The bookings sit one level down, as "result": {"bookings": [...]}, so reaching them takes
     * getResult().getBookings().
     */
    @SerializedName("result")
    private Result result;

    @SerializedName("service_products")
    private ArrayList<ServiceProductsSaveBooking> service_products;

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public Result getResult() {
        return result;
    }

    public ArrayList<ServiceProductsSaveBooking> getService_products() {
        return service_products;
    }

    public static class Result {

        @SerializedName("bookings")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }

    /**
     * Groups a list of ServicesProducts under one service_id, in reply order.
     */
    public static class ServiceProductsSaveBooking {

        /**
         * A plain int, so a missing key reads as 0.
         */
        @SerializedName("service_id")
        private int service_id;

        @SerializedName("products")
        private ArrayList<ServicesProducts> products;

        public int getService_id() {
            return service_id;
        }

        public ArrayList<ServicesProducts> getProducts() {
            return products;
        }
    }
}
