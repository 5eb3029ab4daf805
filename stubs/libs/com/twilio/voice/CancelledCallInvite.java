// Stand-in for Twilio's cancelled call invite: the cancelled call's details from the FCM data.
package com.twilio.voice;

import android.os.Parcel;

import java.util.Map;

public class CancelledCallInvite extends CallInvite {

    CancelledCallInvite(Map<String, String> data) {
        super(data);
    }

    public static final Creator<CancelledCallInvite> CREATOR = new Creator<CancelledCallInvite>() {
        public CancelledCallInvite createFromParcel(Parcel in) {
            return new CancelledCallInvite(read(in));
        }

        public CancelledCallInvite[] newArray(int size) {
            return new CancelledCallInvite[size];
        }
    };
}
