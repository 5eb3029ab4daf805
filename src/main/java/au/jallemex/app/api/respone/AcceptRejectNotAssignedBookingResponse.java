/*
 * Gson target for the server's reply to an accept or reject call on a booking. It carries an
 * authorisation flag, a message type and a message text, and exposes them through getters only.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AcceptRejectNotAssignedBookingResponse {

    /**
     * NumberToBooleanAdapter reads any non-zero number, "1" or "true" as true. If the key is
     * absent, or its value is JSON null, the primitive keeps its default of false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}
