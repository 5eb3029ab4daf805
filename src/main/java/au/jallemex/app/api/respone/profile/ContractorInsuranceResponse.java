package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One insurance policy of the field worker's profile with the photos of it that the server holds.
 */
public class ContractorInsuranceResponse implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("attachments")
    private ArrayList<Attachments> attachments;

    public String getName() {
        return name;
    }

    public ArrayList<Attachments> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }
}
