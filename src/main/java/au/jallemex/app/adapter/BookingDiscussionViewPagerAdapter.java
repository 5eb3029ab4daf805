/*
 * Shows a booking's discussion messages as swipeable pages, one message per page, each with the
 * sender's name, the message, when it was created and an avatar. The pager asks the adapter for
 * each page through instantiateItem. The page view is both what is added to the container and the
 * key that is handed back, which isViewFromObject and destroyItem rely on. The adapter only reads
 * the discussion list it is given and keeps its own reference to it.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.view.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Pages of the booking's discussion with the office on the job page: one message each, with the
 * sender's avatar, name and time. The wrap-content pager is re-measured when the page changes.
 */
public class BookingDiscussionViewPagerAdapter extends PagerAdapter {
    /**
     * Kept so that setPrimaryItem can ask the pager to lay itself out again.
     */
    private final ViewPager viewPager;
    private final Activity activity;
    private final List<BookingDiscussionResultObject> discussions;

    public BookingDiscussionViewPagerAdapter(ViewPager viewPager, Activity activity, List<BookingDiscussionResultObject> discussions) {
        this.viewPager = viewPager;
        this.activity = activity;
        this.discussions = discussions;
    }

    @Override
    public int getCount() {
        return discussions.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        BookingDiscussionResultObject discussion = discussions.get(position);
        // Inflated with attachToRoot false so the container's layout params apply; the view is
        // added to the container explicitly further down.
        View view = LayoutInflater.from(activity).inflate(R.layout.discussion_page, container, false);
        ((TextView) view.findViewById(R.id.tv_user_name)).setText(discussion.getUser_name());
        ((TextView) view.findViewById(R.id.tv_message)).setText(discussion.getUser_message());
        // A message with no creation time keeps whatever tv_created holds in the layout.
        if (discussion.getCreated() != null) {
            ((TextView) view.findViewById(R.id.tv_created)).setText(Utils.getUpdateTime(discussion.getCreated().getTime()));
        }
        ImageView iv_avatar = view.findViewById(R.id.iv_avatar);
        // A null or empty avatar path skips the network load and shows the default avatar
        // directly; a remote load shows the default avatar while loading and again if it fails.
        if (discussion.getAvatar() != null && !discussion.getAvatar().equalsIgnoreCase("")) {
            Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussion.getAvatar())).placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(iv_avatar);
        } else {
            Picasso.get().load(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(iv_avatar);
        }
        // The pager expects instantiateItem to add the page to the container itself; destroyItem
        // removes it again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key is the same view that was added in instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this whenever it settles its current page, so the new layout pass can
        // measure against the page now in front.
        viewPager.requestLayout();
    }
}
