/*
 * Callback for alarm screens: onJobRequestSuccess gets an accept or reject response and a
 * completion flag, refresh gets booking JSON and a message type.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;

public interface AlarmCallback {

    void onJobRequestSuccess(AcceptRejectNotAssignedBookingResponse response, boolean isComplete);

    void refresh(String bookingJson, Utils.MessageType message);
}
