/*
 * Generic reply holding two flags read through NumberToBooleanAdapter, a message, an sms text and
 * a formatted mobile number, all exposed through getters only.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class MsgResponse {

    /**
     * A boxed Boolean, unlike success, so a reply without authrezed leaves null rather than false,
     * and callers of getAuthrezed can tell the two cases apart.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    /**
     * A primitive, so a reply without success reads as false, the same as an explicit failure.
     */
    @SerializedName("success")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean success;

    @SerializedName("msg")
    private String msg;

    @SerializedName("sms")
    private String sms;

    @SerializedName("mobile1_formatted")
    private String mobile1_formatted;

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public String getSms() {
        return sms;
    }

    public String getMobile1_formatted() {
        return mobile1_formatted;
    }
}
