/*
 * Click callback for place suggestions, given the whole result list and the clicked index.
 */
package au.jallemex.app.interfaces;

import java.util.ArrayList;

import au.jallemex.customer.db.PlaceAutocomplete;

public interface IAutoCompletePlaceClickedListener {

    void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, int position);
}
