// Stand-in for a Google Places autocomplete prediction.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final String placeId;
    private final String fullText;

    public AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * The style is ignored here, whereas Places applies it to the matched text.
     */
    public SpannableString getFullText(CharacterStyle style) {
        return new SpannableString(fullText);
    }
}
