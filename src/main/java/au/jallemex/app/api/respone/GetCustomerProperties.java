/*
 * Gson target for a reply that carries a success flag and a list of CustomerProperities entries,
 * both read only through the two getters.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetCustomerProperties {

    /**
     * The JSON value is read through NumberToBooleanAdapter, and a reply without the key leaves
     * the primitive at false.
     */
    @SerializedName("success")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean success;

    /**
     * The list is null, not empty, when the reply has no customerProperities key, so check for
     * null before iterating.
     */
    @SerializedName("customerProperities")
    private ArrayList<CustomerProperities> customerProperities;

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<CustomerProperities> getCustomerProperities() {
        return customerProperities;
    }
}
