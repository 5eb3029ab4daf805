/*
 * One leg of a route reply: its distance and its duration, each a ValueText that pairs an int
 * value with display text, held in a list by RoutesResponse.
 */
package au.jallemex.app.api.respone.Location;

import com.google.gson.annotations.SerializedName;

public class LegsResponse {

    @SerializedName("distance")
    private ValueText distance;

    @SerializedName("duration")
    private ValueText duration;

    public ValueText getDistance() {
        return distance;
    }

    public ValueText getDuration() {
        return duration;
    }

    /**
     * The shape shared by distance and duration, so a missing key leaves value at 0 and text at
     * null.
     */
    public static class ValueText {

        @SerializedName("value")
        private int value;

        @SerializedName("text")
        private String text;

        public int getValue() {
            return value;
        }

        public String getText() {
            return text;
        }
    }
}
