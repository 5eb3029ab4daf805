package au.jallemex.app.adapter.newbooking;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.customer.db.PlaceAutocomplete;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Address suggestions for an AutoCompleteTextView from Google Places, limited to the given
 * country. Each new list is also handed to the screen, which resolves the picked place.
 */
public class GooglePlaceAutoCompleteAdapter extends ArrayAdapter<PlaceAutocomplete> implements Filterable {
    private static final String TAG = "PlaceAutoComplete";
    private final PlacesClient placesClient;
    private final AutocompleteSessionToken token;
    private final String countryCode;
    private final OnResultsList onResultsList;
    private ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

    public GooglePlaceAutoCompleteAdapter(Context context, int textViewResourceId, int resource, PlacesClient placesClient, AutocompleteSessionToken token, LatLngBounds bounds, String countryCode, OnResultsList onResultsList) {
        super(context, resource, textViewResourceId);
        this.placesClient = placesClient;
        this.token = token;
        this.countryCode = countryCode;
        this.onResultsList = onResultsList;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return resultList.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> predictions = getPredictions(constraint.toString());
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<PlaceAutocomplete>) results.values;
                    onResultsList.onAddList(resultList);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue instanceof PlaceAutocomplete ? ((PlaceAutocomplete) resultValue).description : super.convertResultToString(resultValue);
            }
        };
    }

    private ArrayList<PlaceAutocomplete> getPredictions(String query) {
        ArrayList<PlaceAutocomplete> predictions = new ArrayList<>();
        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(token)
                .setQuery(query);
        if (countryCode != null && !countryCode.isEmpty()) {
            builder.setCountry(countryCode);
        }
        try {
            FindAutocompletePredictionsResponse response = Tasks.await(placesClient.findAutocompletePredictions(builder.build()), 60, TimeUnit.SECONDS);
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                predictions.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }
        } catch (Exception e) {
            Log.e(TAG, "place predictions failed", e);
        }
        return predictions;
    }
}
