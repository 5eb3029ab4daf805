/*
 * Login reply read by Gson: a message type, a message text and a User record, which stays null
 * when the reply has no user key.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.User;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    @SerializedName("user")
    private User user;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public User getUser() {
        return user;
    }
}
