package au.jallemex.app.interfaces;

import au.jallemex.app.activity.newbooking.MakeBookingActivity;

/**
 * A step of the new booking wizard. onNextClick() returns false to keep the wizard on this step.
 */
public interface IOnNextClickListener {

    boolean onNextClick();

    void onNextClick(MakeBookingActivity makeBookingActivity);
}
