/*
 * Top of the route reply: a list of RoutesResponse, each of which holds a list of LegsResponse
 * legs.
 */
package au.jallemex.app.api.respone.Location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationResponse {

    @SerializedName("routes")
    private List<RoutesResponse> routes;

    public List<RoutesResponse> getRoutes() {
        return routes;
    }
}
