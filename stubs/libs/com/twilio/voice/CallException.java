// Stand-in for Twilio's call error.
package com.twilio.voice;

public class CallException extends Exception {

    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
