/*
 * Binds booking discussion entries to rows of a list. Each row shows the username, the message
 * flattened to one line and decoded, the relative time it was created, and a circular avatar, with
 * backgrounds alternating gray and white. The avatar comes from the logged-in user when the entry
 * is theirs, otherwise from the entry's avatar when it is non-empty, otherwise from the default
 * drawable. Any exception while binding is sent to Crashlytics and printed, so the row keeps
 * whatever was set before the failure.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageDiscussionRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The empty list set here is replaced by the constructor's argument and held by reference.
     */
    private List<BookingDiscussionResultObject> mDataSet = new ArrayList<>();

    public ImageDiscussionRecyclerViewAdapter(List<BookingDiscussionResultObject> dataSet) {
        mDataSet = dataSet;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context held in MainApplication.sLastActivity rather than the parent's
        // context.
        return new DetailsViewHolder(LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_discussion_image, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        final BookingDiscussionResultObject bookingDiscussionResultObject = mDataSet.get(position);
        try {
            // Background follows position parity: rows 0 and 2 are gray, row 1 is white.
            if (position % 2 == 0) {
                detailsViewHolder.view.setBackgroundResource(R.color.color_gray_1);
            } else {
                detailsViewHolder.view.setBackgroundResource(R.color.color_white);
            }

            // Set again on every bind because recycled holders are reused.
            detailsViewHolder.llUserId.setVisibility(View.VISIBLE);

            String name = bookingDiscussionResultObject.getUsername();
            String message = bookingDiscussionResultObject.getUser_message();
            // replaceAll reads the system line separator as a regex. With "\n", "a\nb" becomes "a
            // b". A null message becomes "", and the text view also shows "" in that case.
            String discussionContent = message == null ? "" : message.replaceAll(System.getProperty("line.separator"), " ");

            detailsViewHolder.discussion_user.setText(name);
            detailsViewHolder.discussion.setText(message == null ? "" : Utils.decodeRequestObjects(discussionContent));
            // The creation Date is passed as epoch milliseconds to getUpdateTime. A null date
            // shows an empty string.
            detailsViewHolder.tvDiscussionDate.setText(bookingDiscussionResultObject.getCreated() == null ? "" : Utils.getUpdateTime(bookingDiscussionResultObject.getCreated().getTime()));

            // For the user's own entries, the avatar comes from the current login user rather than
            // the entry, so a changed avatar shows without reloading the discussion.
            if (MainApplication.getLoginUser() != null && bookingDiscussionResultObject.getUser_id() == MainApplication.getLoginUser().getUser_id()) {
                Picasso.get()
                        .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, MainApplication.getLoginUser().getAvatar()))
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar)
                        .transform(new CircleTransform())
                        .into(detailsViewHolder.ivAvatar);
            } else if (bookingDiscussionResultObject.getAvatar() != null && !bookingDiscussionResultObject.getAvatar().equalsIgnoreCase("")) {
                // An avatar value that is null or empty in any letter case falls through to the
                // default drawable below.
                Picasso.get()
                        .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, bookingDiscussionResultObject.getAvatar()))
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar)
                        .transform(new CircleTransform())
                        .into(detailsViewHolder.ivAvatar);
            } else {
                // The default drawable still goes through CircleTransform, so every row's avatar
                // has the same circular shape.
                Picasso.get()
                        .load(R.drawable.ic_user_avatar)
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar)
                        .transform(new CircleTransform())
                        .into(detailsViewHolder.ivAvatar);
            }

            // Touching a row hides the keyboard. Returning false lets the event carry on to the
            // row's other touch handling.
            detailsViewHolder.llRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideMyKeyboard(v);
                    return false;
                }
            });

        } catch (Exception e) {
            // The exception is swallowed after reporting, so one bad entry does not crash the
            // list.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single constant view type, so every holder is a DetailsViewHolder and the cast in
        // onBindViewHolder always holds.
        return 1;
    }

    /**
     * Looks up the row's child views once per inflated row so that binding does not repeat
     * findViewById.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final TextView discussion;
        private final TextView discussion_user;
        private final TextView tvDiscussionDate;
        private final View view;
        private final ImageView ivAvatar;
        private final ViewGroup llUserId;
        private final ViewGroup llRoot;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            llUserId = itemView.findViewById(R.id.ll_user_id);
            llRoot = itemView.findViewById(R.id.ll_root);
            discussion = itemView.findViewById(R.id.discussion);
            discussion_user = itemView.findViewById(R.id.discussion_user);
            tvDiscussionDate = itemView.findViewById(R.id.txt_discussionDate);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            view = itemView;
        }
    }

}
