// Stand-in for Twilio Voice (a calling service whose package runs only on Android's native runtime).
// It reads Twilio's call messages out of the FCM data; registration with Twilio's servers cannot be
// done here, so it reports an error to the listener.
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public final class Voice {

    public enum RegistrationChannel { FCM }

    private Voice() {
    }

    public static void register(String accessToken, RegistrationChannel channel, String fcmToken, RegistrationListener listener) {
        listener.onError(new RegistrationException(31000, "Twilio Voice is not reachable here"), accessToken, fcmToken);
    }

    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        if ("twilio.voice.call".equals(type)) {
            listener.onCallInvite(new CallInvite(data));
            return true;
        }
        if ("twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(data), new CallException(31603, "Call cancelled"));
            return true;
        }
        return false;
    }
}
