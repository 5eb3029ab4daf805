// Stand-in for the Google Places client (an outside web service that cannot be reached from here).
// It answers from a small list of places: the predictions are the places whose address holds every
// word typed, in the requested country; a place's details are its point.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesClient {

    /** Id, address, country and point of each place known here. */
    private static final Object[][] PLACES = {
            {"place-1", "1 Macquarie Street, Sydney NSW 2000, Australia", "AU", -33.8599, 151.2125},
            {"place-2", "Campbell Parade, Bondi Beach NSW 2026, Australia", "AU", -33.8908, 151.2743},
            {"place-3", "31 George Street, Parramatta NSW 2150, Australia", "AU", -33.8136, 151.0034},
            {"place-4", "Swanston Street, Melbourne VIC 3000, Australia", "AU", -37.8179, 144.9671},
            {"place-5", "Queen Street, Brisbane City QLD 4000, Australia", "AU", -27.4698, 153.0251},
            {"place-6", "Queen Street, Auckland 1010, New Zealand", "NZ", -36.8485, 174.7633},
    };

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Object[] place : PLACES) {
            if (place[0].equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(new Place(new LatLng((Double) place[3], (Double) place[4]))));
            }
        }
        return Tasks.forException(new IllegalArgumentException("No place " + request.getPlaceId()));
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String[] words = request.getQuery().toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (Object[] place : PLACES) {
            String address = ((String) place[1]).toLowerCase(Locale.ROOT);
            boolean matches = request.getCountry() == null || request.getCountry().equalsIgnoreCase((String) place[2]);
            for (String word : words) {
                matches &= address.contains(word);
            }
            if (matches) {
                predictions.add(new AutocompletePrediction((String) place[0], (String) place[1]));
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }
}
