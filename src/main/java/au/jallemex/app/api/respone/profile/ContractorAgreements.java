package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An agreement between the company and the contractor, as the profile lists them, the newest
 * last; signed_date is empty until the contractor signs it.
 */
public class ContractorAgreements implements Serializable {

    @SerializedName("agreement_id")
    private int agreement_id;

    @SerializedName("name")
    private String name;

    @SerializedName("agreement")
    private String agreement;

    @SerializedName("signed_date")
    private String signed_date;

    public int getAgreement_id() {
        return agreement_id;
    }

    public String getName() {
        return name;
    }

    public String getAgreement() {
        return agreement;
    }

    public String getSigned_date() {
        return signed_date;
    }
}
