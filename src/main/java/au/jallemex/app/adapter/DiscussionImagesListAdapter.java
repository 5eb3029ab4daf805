/*
 * Shows each discussion participant's avatar from a list of image paths. Each item view is
 * inflated from photo_item and is itself the ImageView that gets filled. A non-empty path is
 * loaded from the server link built with the protocol path; a null or empty path shows the default
 * avatar drawable. Every image is drawn through CircleTransform.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.view.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Row of round avatars of the people in a booking's discussion.
 */
public class DiscussionImagesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<String> avatars;
    private final Activity activity;

    public DiscussionImagesListAdapter(ArrayList<String> avatars, Activity activity) {
        this.avatars = avatars;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.photo_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String avatar = avatars.get(position);
        // photo_item's root view must be an ImageView, or this cast fails.
        ImageView imageView = (ImageView) holder.itemView;
        // While the server image is loading, and if it fails to load, the default avatar is shown.
        if (avatar != null && !avatar.isEmpty()) {
            Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, avatar)).placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(imageView);
        } else {
            Picasso.get().load(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(imageView);
        }
    }
}
