package au.jallemex.customer.db;

/**
 * One address suggestion of the place autocomplete: the place id to fetch its details with, and
 * the text shown for it.
 */
public class PlaceAutocomplete {

    public CharSequence placeId;
    public CharSequence description;

    public PlaceAutocomplete(CharSequence placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    @Override
    public String toString() {
        return description.toString();
    }
}
