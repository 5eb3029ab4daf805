/*
 * Reply to adding a social network: a message type and text, plus the saved SocialNetwork entry,
 * which is null when the reply has none.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;

import com.google.gson.annotations.SerializedName;

public class AddSocialNetworksResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    @SerializedName("socialNetwork")
    private SocialNetwork socialNetwork;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public SocialNetwork getSocialNetwork() {
        return socialNetwork;
    }
}
