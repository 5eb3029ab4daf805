// Stand-in for Twilio's active call (a calling service, not rebuilt).
package com.twilio.voice;

public class Call {
}
