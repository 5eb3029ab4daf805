/*
 * Works both as the ArrayAdapter behind an AutoCompleteTextView and, through searchPlaces, as the
 * setup that attaches it to a search field. As the user types, the filter runs getPredictions on
 * its worker thread, which blocks on the Places autocomplete request. publishResults then swaps in
 * the new list, passes it to the OnResultsList callback and refreshes the dropdown. searchPlaces
 * keeps its own copy of that list so a tapped position becomes a place id, whose coordinates are
 * fetched on a new thread and handed to OnPlacePicked. Predictions and that fetch share one
 * session token.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.customer.db.PlaceAutocomplete;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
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
    /**
     * Replaced, not mutated, on each search that returns results. It starts empty, so getCount is
     * 0 before any search.
     */
    private ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

    public GooglePlaceAutoCompleteAdapter(Context context, int textViewResourceId, int resource, PlacesClient placesClient, AutocompleteSessionToken token, LatLngBounds bounds, String countryCode, OnResultsList onResultsList) {
        // ArrayAdapter takes resource before textViewResourceId, the reverse of this constructor's
        // order.
        super(context, resource, textViewResourceId);
        this.placesClient = placesClient;
        this.token = token;
        this.countryCode = countryCode;
        this.onResultsList = onResultsList;
    }

    /**
     * Receives the point of the place picked, on a background thread.
     */
    public interface OnPlacePicked {
        void onPicked(LatLng point);
    }

    /**
     * The place search of the address screens: the field suggests places in the worker's country,
     * and the point of the one picked is fetched, which blocks, on its own thread.
     */
    public static void searchPlaces(Activity activity, AutoCompleteTextView search, final OnPlacePicked onPicked) {
        // Places must be initialized before createClient. The check initializes only when that has
        // not happened in this process.
        if (!Places.isInitialized()) {
            Places.initialize(activity.getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
        }
        final PlacesClient placesClient = Places.createClient(activity);
        final AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        // With no logged-in user the country is null, and getPredictions then searches without a
        // country limit.
        String country = MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getCountry_code() : null;
        // Refilled by onAddList whenever results are published, so its positions match the
        // dropdown's entries.
        final ArrayList<PlaceAutocomplete> places = new ArrayList<>();
        search.setAdapter(new GooglePlaceAutoCompleteAdapter(activity, R.id.item_autocomplete_text, R.layout.item_auto_complete, placesClient, token, null, country, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> list) {
                places.clear();
                places.addAll(list);
            }
        }));
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list last published, which this copy mirrors.
                final String placeId = places.get(position).placeId.toString();
                // Tasks.await blocks and must not run on the main thread, so the fetch gets its
                // own thread. onPicked therefore runs off the main thread, and any UI work it does
                // has to be posted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Asks only for the LAT_LNG field, under the same session token as the
                            // predictions.
                            FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, Collections.singletonList(Place.Field.LAT_LNG)).setSessionToken(token).build();
                            onPicked.onPicked(Tasks.await(placesClient.fetchPlace(request)).getPlace().getLatLng());
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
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
        // A new Filter object is created on each getFilter call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves the results empty with count 0.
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
                // An empty or failed search keeps the previous resultList and doesn't call the
                // callback, but invalidates the dropdown.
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
                // Puts the place description into the text field when an item is picked, instead
                // of the object's toString.
                return resultValue instanceof PlaceAutocomplete ? ((PlaceAutocomplete) resultValue).description : super.convertResultToString(resultValue);
            }
        };
    }

    private ArrayList<PlaceAutocomplete> getPredictions(String query) {
        ArrayList<PlaceAutocomplete> predictions = new ArrayList<>();
        // Reuses the adapter's session token.
        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(token)
                .setQuery(query);
        // A null or empty code leaves the search unrestricted by country.
        if (countryCode != null && !countryCode.isEmpty()) {
            builder.setCountry(countryCode);
        }
        try {
            // Waits up to 60 seconds. A timeout, an interruption or a failed task lands in the
            // catch, and an empty list is returned.
            FindAutocompletePredictionsResponse response = Tasks.await(placesClient.findAutocompletePredictions(builder.build()), 60, TimeUnit.SECONDS);
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                // getFullText(null) gives the plain full description, with no highlight spans.
                predictions.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }
        } catch (Exception e) {
            Log.e(TAG, "place predictions failed", e);
        }
        return predictions;
    }
}
