package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An agreement between the company and the contractor, as the profile lists them, the newest
 * last.
 */
public class ContractorAgreements implements Serializable {

    @SerializedName("agreement_id")
    private int agreement_id;

    @SerializedName("name")
    private String name;

    @SerializedName("agreement")
    private String agreement;

    public int getAgreement_id() {
        return agreement_id;
    }

    public String getName() {
        return name;
    }

    public String getAgreement() {
        return agreement;
    }
}
