/*
 * Models the JSON reply to a customer booking-details request, which Gson reads and writes through
 * the @SerializedName keys below. The booking list sits two levels deep: the outer "result" key
 * holds a GetCustomerBookingDetailsResult, whose own "result" key holds the array, so a reply has
 * the shape {"result":{"result":[...]},"authrezed":0,"type":...,"msg":"..."}.
 */
package au.jallemex.customer.response;

import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerGetBookingDetailsResponse {

    /**
     * These constants, not the field names, decide the JSON keys. Renaming a field leaves the wire
     * format alone, but editing a constant changes it.
     */
    private static final String JSON_RESULT = "result";
    private static final String JSON_AUTHERZED = "authrezed";
    private static final String JSON_TYPE = "type";
    private static final String JSON_MSG = "msg";

    @SerializedName(JSON_RESULT)
    private GetCustomerBookingDetailsResult result;

    @SerializedName(JSON_AUTHERZED)
    private int authrezed;
    @SerializedName(JSON_TYPE)
    private CustomerUtils.MessageType type;
    @SerializedName(JSON_MSG)
    private String msg;

    public GetCustomerBookingDetailsResult getResult() {
        return result;
    }

    public void setResult(GetCustomerBookingDetailsResult result) {
        this.result = result;
    }

    public int getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(int authrezed) {
        this.authrezed = authrezed;
    }

    public CustomerUtils.MessageType getType() {
        return type;
    }

    public void setType(CustomerUtils.MessageType type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Holds the inner "result" object. Its list stays null when that key is missing; otherwise
     * Gson fills it with Booking instances.
     */
    public class GetCustomerBookingDetailsResult {

        public ArrayList<Booking> result;

        public ArrayList<Booking> getResult() {
            return result;
        }

        public void setResult(ArrayList<Booking> result) {
            this.result = result;
        }
    }
}
