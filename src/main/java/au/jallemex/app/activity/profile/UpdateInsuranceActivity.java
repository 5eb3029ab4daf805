/*
 * Opens the shared photo grid for one insurance of the held profile, found by the intent's
 * position.
 */
package au.jallemex.app.activity.profile;

import android.os.Bundle;

import au.jallemex.app.adapter.profileAdapters.AddInsurancePhotoGridViewAdapter;
import au.jallemex.app.api.respone.profile.ContractorInsuranceResponse;
import au.jallemex.app.singleton.ProfileSignelton;

/**
 * The photos of one insurance of the profile (extra "position": its place in the profile's list).
 */
public class UpdateInsuranceActivity extends PhotoGridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing position falls back to 0; the adapter works on the insurance's own attachment
        // list and on imgsPath, which showPhotos fills.
        ContractorInsuranceResponse insurance = ProfileSignelton.INSTANCE.getProfileResponse().getContractorInsurance().get(getIntent().getIntExtra("position", 0));
        showPhotos(insurance.getName(), insurance.getAttachments(), new AddInsurancePhotoGridViewAdapter(this, insurance.getAttachments(), imgsPath, this));
    }
}
