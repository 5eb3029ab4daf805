/*
 * One stored photo: its attachment id and file path, with Serializable support for Java
 * serialization.
 */
package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Attachments implements Serializable {

    /**
     * A plain int, so a missing key reads as 0.
     */
    @SerializedName("attachment_id")
    private int attachment_id;

    /** The photo's path on the file server. */
    @SerializedName("file")
    private String file;

    public int getAttachment_id() {
        return attachment_id;
    }

    public String getFile() {
        return file;
    }
}
