/*
 * Gson target for the reply to posting a booking discussion message. It pairs a message type with
 * the posted message as a BookingDiscussionResultObject, the same shape used by discussion lists.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

public class AddDiscussionResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("discussion")
    private BookingDiscussionResultObject discussion;

    public Utils.MessageType getType() {
        return type;
    }

    public BookingDiscussionResultObject getDiscussion() {
        return discussion;
    }
}
