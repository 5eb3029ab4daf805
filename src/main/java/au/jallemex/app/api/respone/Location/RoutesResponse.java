/*
 * One route from LocationResponse, holding its legs in reply order; legs is null when the key is
 * missing.
 */
package au.jallemex.app.api.respone.Location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoutesResponse {

    @SerializedName("legs")
    private List<LegsResponse> legs;

    public List<LegsResponse> getLegs() {
        return legs;
    }
}
