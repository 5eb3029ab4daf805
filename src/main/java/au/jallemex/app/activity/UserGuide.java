package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.singleton.ProfileSignelton;

/**
 * The user guide, opened while the profile is not complete: it shows how complete the held
 * profile (ProfileSignelton) is and goes on to the profile, or back to the dashboard for later.
 */
public class UserGuide extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        ProfileResponse profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
            ((TextView) findViewById(R.id.tv_completeness)).setText(getString(R.string.profile_completeness,
                    profileResponse.getUserProfileObject().getProfileCompleteness()));
        }
        findViewById(R.id.tv_complete_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserGuide.this, ProfileActivity.class));
                finish();
            }
        });
        findViewById(R.id.tv_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
