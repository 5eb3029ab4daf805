/*
 * Gson target for the reply to posting a message to a contractor discussion. It carries the
 * authorisation flag, a message type and the created ContractorDiscussion, read through getters
 * only.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.ContractorDiscussion;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AddContractorDiscussion {

    /**
     * NumberToBooleanAdapter maps any non-zero number, "1" or "true" to true. A missing key leaves
     * false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("contractorDiscussion")
    private ContractorDiscussion contractorDiscussion;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public ContractorDiscussion getContractorDiscussion() {
        return contractorDiscussion;
    }
}
