package au.jallemex.app.activity.profile;

import android.os.Bundle;

import au.jallemex.app.adapter.profileAdapters.AddLicencePhotoGridViewAdapter;
import au.jallemex.app.api.respone.profile.ContractorLicenceResponse;
import au.jallemex.app.singleton.ProfileSignelton;

/**
 * The photos of one licence of the profile (extra "position": its place in the profile's list).
 */
public class UpdateLicenceActivity extends PhotoGridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContractorLicenceResponse licence = ProfileSignelton.INSTANCE.getProfileResponse().getContractorLicence().get(getIntent().getIntExtra("position", 0));
        showPhotos(licence.getName(), licence.getAttachments(), new AddLicencePhotoGridViewAdapter(this, licence.getAttachments(), imgsPath, this));
    }
}
