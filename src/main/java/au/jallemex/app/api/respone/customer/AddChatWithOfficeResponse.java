/*
 * Reply carrying a message type and one ChatWithOfficeResultObject under the discussion key, which
 * stays null when the key is absent.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

public class AddChatWithOfficeResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("discussion")
    private ChatWithOfficeResultObject discussion;

    public Utils.MessageType getType() {
        return type;
    }

    public ChatWithOfficeResultObject getDiscussion() {
        return discussion;
    }
}
