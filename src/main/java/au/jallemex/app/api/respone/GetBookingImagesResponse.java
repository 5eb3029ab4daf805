/*
 * Gson target for a booking's images: the authorisation flag and a list of Image table rows under
 * "result".
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Image;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetBookingImagesResponse {

    /**
     * NumberToBooleanAdapter maps a non-zero number, "1" or "true" to true. A missing key leaves
     * false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    @SerializedName("result")
    private List<Image> result;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public List<Image> getResult() {
        return result;
    }
}
