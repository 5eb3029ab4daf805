package au.jallemex.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A participant of a booking discussion, as the server lists it.
 */
public class ConversationUserObject implements Serializable {

    @SerializedName("avatar")
    private String avatar;

    public String getAvatar() {
        return avatar;
    }
}
