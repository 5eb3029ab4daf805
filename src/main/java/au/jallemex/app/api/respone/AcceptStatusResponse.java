/*
 * Gson target for a status reply. It carries the authorisation flag, a message type and text, and
 * a nested "result" object holding a list of Booking rows. Callers reach the list in two steps:
 * first getResultObject, then getBookings.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AcceptStatusResponse {

    /**
     * Parsed by NumberToBooleanAdapter, so 1, "1" or true give true and 0 gives false. An absent
     * key leaves false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * Stays null when the reply has no "result" key, so getResultObject can return null.
     */
    @SerializedName("result")
    private ResultObject resultObject;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public ResultObject getResultObject() {
        return resultObject;
    }

    /**
     * The "result" object, which only wraps the "bookings" array. Each element is parsed into the
     * Booking table class.
     */
    public static class ResultObject {

        @SerializedName("bookings")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }
}
