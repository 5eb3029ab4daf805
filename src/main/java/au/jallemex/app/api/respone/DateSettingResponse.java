/*
 * Gson target holding the user's time zone string from "user_time_zone".
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class DateSettingResponse {

    @SerializedName("user_time_zone")
    private String user_time_zone;

    public String getUser_time_zone() {
        return user_time_zone;
    }
}
