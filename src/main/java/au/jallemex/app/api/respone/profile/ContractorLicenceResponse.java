package au.jallemex.app.api.respone.profile;

import java.io.Serializable;

public class ContractorLicenceResponse implements Serializable {
}
