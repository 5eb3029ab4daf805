/*
 * Reads and writes small values in three private preference files: registration, time-zone prompts
 * and booking details. The push-token setters use MainApplication.getContext(), while the other
 * methods take a Context from the caller. Every write uses apply, so the value can be read back at
 * once from memory while the disk write finishes in the background.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import au.jallemex.app.app.MainApplication;

/**
 * Field-worker preferences: push and call registration, the time-zone prompt and the booking
 * shown on the details screen.
 */
public class SharedPreferenceConstant {
    /**
     * The push token, the access token and the incoming-call flag share this one file.
     */
    private static final String SHARED_PREFERENCE_REGISTRATION = "REGISTRATION";
    private static final String SHARED_PREFERENCE_DIFF_TIME_ZONE = "diff_time_zone";
    private static final String SHARED_PREFERENCE_BOOKING_DETAILS = "BOOKING_DETAILS";

    private static final String KEY_FCM_REGISTRATION_ID = "fcm_registration_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REGISTERED_RECEIVING_INCOMING_CALL = "registered_receiving_incoming_call";
    private static final String KEY_LAST_BOOKING_DETAILS_BOOKING_ID = "last_booking_details_booking_id";

    public static void setSharedPreferenceFCMRegistrationID(String registrationId) {
        SharedPreferences.Editor editor = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_REGISTRATION, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_FCM_REGISTRATION_ID, registrationId);
        editor.apply();
    }

    /**
     * Gives "" when no token has been stored yet.
     */
    public static String getSharedPreferenceFCMRegistrationID() {
        return MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_REGISTRATION, Context.MODE_PRIVATE).getString(KEY_FCM_REGISTRATION_ID, "");
    }

    /**
     * Keeps the push token with the access token it was registered for.
     */
    public static void setSharedPreferenceRegistrationIDAndAcessToken(String accessToken, String registrationId) {
        // Both values go through one editor, so a single apply stores them together.
        SharedPreferences.Editor editor = MainApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_REGISTRATION, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.putString(KEY_FCM_REGISTRATION_ID, registrationId);
        editor.apply();
    }

    /**
     * The flag is written under the registration file.
     */
    public static void setRegisteredReceivingIncomingCall(Context context, boolean registered) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCE_REGISTRATION, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_REGISTERED_RECEIVING_INCOMING_CALL, registered);
        editor.apply();
    }

    /**
     * Writes a flag of the "diff_time_zone" file that the dashboard reads before it asks about a
     * different time zone.
     */
    public static void setSharedPreferenceDiffTimeZone(String key, boolean value, Context context) {
        // The caller names the flag, so one file can hold several independent time-zone answers.
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCE_DIFF_TIME_ZONE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceLastBookingDetailsActivityNewBookingID(Context context, int bookingId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCE_BOOKING_DETAILS, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_LAST_BOOKING_DETAILS_BOOKING_ID, bookingId);
        editor.apply();
    }

    /**
     * The booking last opened on the booking details screen, 0 when none.
     */
    public static int getSharedPreferenceLastBookingDetailsActivityNewBookingID(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCE_BOOKING_DETAILS, Context.MODE_PRIVATE).getInt(KEY_LAST_BOOKING_DETAILS_BOOKING_ID, 0);
    }
}
