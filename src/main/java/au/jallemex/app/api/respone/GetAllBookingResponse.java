/*
 * Gson target for a bookings listing. It holds an authorisation flag, a result wrapper with the
 * bookings, and a flag read from "is_last_request".
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetAllBookingResponse {

    /**
     * Boxed, unlike the other flags. If the key is absent or the adapter reads JSON null, it stays
     * null rather than false, so callers must check for null before unboxing.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    @SerializedName("result")
    private ResultAllBookingObject resultAllBookingObject;

    /**
     * A primitive, so an absent key reads as false. NumberToBooleanAdapter gives true for 1, "1"
     * or "true".
     */
    @SerializedName("is_last_request")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean is_last_request;

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }

    public boolean getIs_last_request() {
        return is_last_request;
    }

    public static class ResultAllBookingObject {

        @SerializedName("bookings")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }
}
