package au.jallemex.customer.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the list of states of a country.
 */
public class CustomerStatesResponse {

    @SerializedName("states")
    private List<String> states;

    public List<String> getStates() {
        return states;
    }
}
