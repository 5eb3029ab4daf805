package au.jallemex.app.singleton;

import au.jallemex.app.api.respone.profile.ProfileResponse;

/**
 * Holds the signed-in contractor's profile for the profile screens while the app runs.
 */
public enum ProfileSignelton {
    INSTANCE;

    private ProfileResponse profileResponse;

    public ProfileResponse getProfileResponse() {
        return profileResponse;
    }

    public void setProfileResponse(ProfileResponse profileResponse) {
        this.profileResponse = profileResponse;
    }
}
