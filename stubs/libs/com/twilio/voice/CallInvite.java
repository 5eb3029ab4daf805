// Stand-in for Twilio's call invite: the call's details from the FCM data.
package com.twilio.voice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Twilio's CallInvite, this stub has no accept or reject; it only holds the message data.
 */
public class CallInvite implements Parcelable {

    final Map<String, String> data;

    CallInvite(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public String getCallSid() {
        return data.get("twi_call_sid");
    }

    public String getFrom() {
        return data.get("twi_from");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        dest.writeBundle(bundle);
    }

    static Map<String, String> read(Parcel in) {
        Bundle bundle = in.readBundle(CallInvite.class.getClassLoader());
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        return map;
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(read(in));
        }

        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
