/*
 * Gson target for display settings: date format, time format and time zone strings. They are kept
 * as received, with no parsing or validation.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class DateTimeFormat {

    @SerializedName("date_format")
    private String date_format;

    @SerializedName("time_format")
    private String time_format;

    @SerializedName("time_zone")
    private String time_zone;

    public String getDate_format() {
        return date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public String getTime_zone() {
        return time_zone;
    }
}
