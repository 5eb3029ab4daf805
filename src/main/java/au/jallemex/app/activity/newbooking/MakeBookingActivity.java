/*
 * Runs the new-booking wizard as three pages in a ViewPager: availability, instructions, overview.
 * The next button asks the current step whether it may move on, lets the step act, then advances a
 * page. On the last page next starts the booking on the overview, and after the booking exists it
 * opens BookingDetailesActivityNew with the booking's id. booking_id, bokNo and fb_next are
 * static, so other classes can reach them; booking_id decides which action next takes on the last
 * page.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.fragment.newbooking.CustomerAvailabilityFragment;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;
import au.jallemex.app.fragment.newbooking.CustomerInstructionsFragment;
import au.jallemex.app.interfaces.IOnNextClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The new booking wizard opened from the quote: its steps are pages (availability, instructions,
 * overview), "next" moves on when the step allows it. On the overview next confirms: the overview
 * makes the booking (booking_id, bokNo) and presses next again, which opens it.
 */
public class MakeBookingActivity extends BaseActivity {

    /**
     * Static, and reset in onCreate, so a booking from an earlier run of the wizard does not carry
     * over.
     */
    public static String booking_id;
    public static String bokNo;
    public static View fb_next;

    public ViewPager view_pager;
    public TextView tv_total;
    ProgressBar pb_confirm;
    private final List<Fragment> steps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_booking);
        booking_id = null;
        bokNo = null;
        view_pager = findViewById(R.id.view_pager);
        tv_total = findViewById(R.id.tv_total);
        fb_next = findViewById(R.id.fb_next);
        pb_confirm = findViewById(R.id.pb_confirm);

        steps.add(new CustomerAvailabilityFragment());
        steps.add(new CustomerInstructionsFragment());
        final CustomerBookingOverviewFragment overview = CustomerBookingOverviewFragment.newInstance(this);
        steps.add(overview);
        // With this behavior only the visible page is resumed; the others stay started.
        view_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // The same fragment instances are always returned, so the order of steps is the
                // page order.
                return steps.get(position);
            }

            @Override
            public int getCount() {
                return steps.size();
            }
        });

        view_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The overview is refreshed each time it is selected once its view exists, so it
                // shows what was entered on earlier pages.
                if (steps.get(position) == overview && overview.getView() != null) {
                    overview.refresh();
                }
            }
        });
        fb_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every step must implement IOnNextClickListener, or this cast throws.
                IOnNextClickListener step = (IOnNextClickListener) steps.get(view_pager.getCurrentItem());
                // The no-argument call is the check; false keeps the current page and does nothing
                // else.
                if (!step.onNextClick()) {
                    return;
                }
                step.onNextClick(MakeBookingActivity.this);
                // On pages 0 and 1 next advances. On page 2 with no booking and no confirmation
                // running, the booking is prepared. Once booking_id is set, the booking opens and
                // the wizard closes. With no booking while isConfirm is true, nothing happens.
                if (view_pager.getCurrentItem() < steps.size() - 1) {
                    view_pager.setCurrentItem(view_pager.getCurrentItem() + 1);
                } else if (booking_id == null && !overview.isConfirm) {
                    overview.prepareBookingObject(pb_confirm, (TextView) fb_next);
                } else if (booking_id != null) {
                    Intent intent = new Intent(MakeBookingActivity.this, BookingDetailesActivityNew.class);
                    intent.putExtra("bookingID", Integer.parseInt(booking_id));
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * The page of the step named by its fragment class; the current page when there is no such
     * step.
     */
    public int getFragmentPosition(String fragmentName) {
        // Matched by simple class name; for example "CustomerInstructionsFragment" gives 1.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).getClass().getSimpleName().equals(fragmentName)) {
                return i;
            }
        }
        return view_pager.getCurrentItem();
    }
}
