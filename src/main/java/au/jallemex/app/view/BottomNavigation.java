package au.jallemex.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.readystatesoftware.viewbadger.BadgeView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BookingActivity;
import au.jallemex.app.activity.BottomBarBookingActivity;
import au.jallemex.app.activity.BottomBarMessagesActivity;
import au.jallemex.app.activity.CalendarActivity;
import au.jallemex.app.activity.NotificationActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingDashboard;

/**
 * The bottom tab bar of the contractor screens. Its tabs (ll_booking, ll_messages, ll_calendar,
 * ll_notification) come from the layout it is declared in, or from bottom_navigation.xml when it is
 * declared empty. A tab opens its screen; the messages screen needs a connection. It marks the tab
 * of the screen that hosts it and shows on the bookings tab how many bookings still wait to be
 * accepted.
 */
public class BottomNavigation extends LinearLayout {

    private BadgeView bookingsBadge;

    public BottomNavigation(Context context) {
        super(context);
    }

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() == 0)
            LayoutInflater.from(getContext()).inflate(R.layout.bottom_navigation, this, true);
        setTabClick(R.id.ll_booking, BottomBarBookingActivity.class, false);
        setTabClick(R.id.ll_messages, BottomBarMessagesActivity.class, true);
        setTabClick(R.id.ll_calendar, CalendarActivity.class, false);
        setTabClick(R.id.ll_notification, NotificationActivity.class, false);
    }

    private void setTabClick(int tabId, final Class<? extends Activity> screen, final boolean needsConnection) {
        View tab = findViewById(tabId);
        if (tab == null)
            return;
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity == null || screen.isInstance(activity))
                    return;
                if (needsConnection && !MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                    return;
                }
                activity.startActivity(new Intent(activity, screen));
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Selects the tab that belongs to the hosting screen and clears the others. A screen without a
     * tab of its own, such as the dashboard, leaves every tab unselected.
     */
    public void setSelectedItem() {
        int selectedId = View.NO_ID;
        Activity activity = getActivity();
        if (activity instanceof BookingActivity || activity instanceof BottomBarBookingActivity) {
            selectedId = R.id.ll_booking;
        } else if (activity instanceof BottomBarMessagesActivity) {
            selectedId = R.id.ll_messages;
        } else if (activity instanceof CalendarActivity) {
            selectedId = R.id.ll_calendar;
        } else if (activity instanceof NotificationActivity) {
            selectedId = R.id.ll_notification;
        }
        int[] tabs = {R.id.ll_booking, R.id.ll_messages, R.id.ll_calendar, R.id.ll_notification};
        for (int tabId : tabs) {
            View tab = findViewById(tabId);
            if (tab != null)
                tab.setSelected(tabId == selectedId);
        }
    }

    /**
     * Shows the number of bookings with visits still pending acceptance on the bookings tab, or
     * hides the badge when there are none.
     */
    public void setBookingsCount() {
        View taBooking = findViewById(R.id.ta_booking);
        if (taBooking == null)
            return;
        int count = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), "pending");
        if (count > 0) {
            if (bookingsBadge == null) {
                bookingsBadge = new BadgeView(getContext(), taBooking);
                bookingsBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                bookingsBadge.setTextSize(9f);
            }
            bookingsBadge.setText(String.valueOf(count));
            bookingsBadge.show();
        } else if (bookingsBadge != null) {
            bookingsBadge.hide();
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
