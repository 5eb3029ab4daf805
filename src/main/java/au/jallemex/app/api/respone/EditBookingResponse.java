/*
 * Gson target for the reply to editing a booking. It carries a message type, a message text and
 * the updated bookings.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

public class EditBookingResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * Reuses GetAllBookingResponse's result wrapper, so the bookings are read through getBookings
     * on it.
     */
    @SerializedName("result")
    private GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public GetAllBookingResponse.ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }
}
