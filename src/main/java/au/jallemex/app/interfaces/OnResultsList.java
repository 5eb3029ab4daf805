/*
 * Callback delivering a list of place autocomplete results to its listener.
 */
package au.jallemex.app.interfaces;

import java.util.ArrayList;

import au.jallemex.customer.db.PlaceAutocomplete;

public interface OnResultsList {

    void onAddList(ArrayList<PlaceAutocomplete> list);
}
