/*
 * One social network entry with an id, a name and a link; the name and link can be changed through
 * setters, but the id only comes from parsing.
 */
package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

public class SocialNetwork {

    /**
     * It has no setter, so it keeps the parsed value, or 0 when the key was absent.
     */
    @SerializedName("social_id")
    private int social_id;

    @SerializedName("social_name")
    private String social_name;

    @SerializedName("social_link")
    private String social_link;

    public int getSocial_id() {
        return social_id;
    }

    public String getSocial_name() {
        return social_name;
    }

    /**
     * Changes only this object; nothing here sends the new value anywhere.
     */
    public void setSocial_name(String social_name) {
        this.social_name = social_name;
    }

    public String getSocial_link() {
        return social_link;
    }

    public void setSocial_link(String social_link) {
        this.social_link = social_link;
    }
}
