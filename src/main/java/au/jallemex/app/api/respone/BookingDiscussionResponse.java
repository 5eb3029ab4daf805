/*
 * Gson target for a discussion listing: the authorisation flag, the users taking part and the
 * top-level messages. It is Serializable, so a parsed reply can be passed as a whole.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.models.ConversationUserObject;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingDiscussionResponse implements Serializable {

    /**
     * NumberToBooleanAdapter maps a non-zero number, "1" or "true" to true. An absent key leaves
     * false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    @SerializedName("conversation_users")
    private ArrayList<ConversationUserObject> conversation_users;

    /**
     * Top-level messages. Each one may hold its own nested replies list.
     */
    @SerializedName("result")
    private ArrayList<BookingDiscussionResultObject> result;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public ArrayList<ConversationUserObject> getConversation_users() {
        return conversation_users;
    }

    public ArrayList<BookingDiscussionResultObject> getResult() {
        return result;
    }
}
