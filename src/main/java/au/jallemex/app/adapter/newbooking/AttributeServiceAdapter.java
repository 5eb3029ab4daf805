/*
 * Creates a fresh fragment for each wizard page, hands it its position and page data through
 * arguments, and uses the estimate fragment only at the last position. FragmentStatePagerAdapter
 * may restore fragments from saved state instead of calling getItem. instantiateItem therefore
 * records whichever fragment is live at each position, and destroyItem drops it.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed.
 */
package au.jallemex.app.adapter.newbooking;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.AttributeEstimateFragment;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Pages of the quote wizard: one NewAttributeFragment per service attribute, then the estimate
 * page (the last entry of pages). getFragment gives the page fragment currently alive at a
 * position. The pages work on the activity's bookingService and attribute maps.
 */
public class AttributeServiceAdapter extends FragmentStatePagerAdapter {
    private final List<Serializable> pages;
    /**
     * Maps a position to its live fragment, and is filled only by instantiateItem.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public AttributeServiceAdapter(FragmentManager fragmentManager, GetQuoteActivity activity, List<Serializable> pages, NewBookingServices bookingService) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // With 4 pages, positions 0 to 2 are attribute pages and 3 is the estimate page. A single
        // page gives only the estimate page.
        Fragment fragment = position == pages.size() - 1 ? new AttributeEstimateFragment() : new NewAttributeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // Page entries travel in the argument Bundle, which is why they must be Serializable.
        bundle.putSerializable("page", pages.get(position));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super returns either a new fragment from getItem or one the fragment manager restored;
        // either way it is recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removed before super so getFragment never returns a fragment being torn down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position not yet created or already destroyed, for example one outside
     * the offscreen page limit.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
