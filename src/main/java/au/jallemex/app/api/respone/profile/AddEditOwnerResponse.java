/*
 * Reply to adding or editing an owner, with the same fields as AddEditEmpResponse except that
 * result holds a ContractorOwnerResponse.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class AddEditOwnerResponse {

    /**
     * A primitive read through NumberToBooleanAdapter, so a missing key gives false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * A boxed Integer, so null means no completeness value was sent.
     */
    @SerializedName("profile_completeness")
    private Integer profile_completeness;

    /**
     * String-to-string map from the JSON object, null when the key is absent.
     */
    @SerializedName("contact_numbers")
    private Map<String, String> contact_numbers;

    /**
     * The saved owner record from the result key, null when the reply omits it.
     */
    @SerializedName("result")
    private ContractorOwnerResponse resultOwnerObject;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getProfile_completeness() {
        return profile_completeness;
    }

    public Map<String, String> getContact_numbers() {
        return contact_numbers;
    }

    public ContractorOwnerResponse getResultOwnerObject() {
        return resultOwnerObject;
    }
}
