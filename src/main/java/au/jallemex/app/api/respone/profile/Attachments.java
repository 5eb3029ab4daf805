package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Attachments implements Serializable {

    @SerializedName("attachment_id")
    private int attachment_id;

    public int getAttachment_id() {
        return attachment_id;
    }
}
