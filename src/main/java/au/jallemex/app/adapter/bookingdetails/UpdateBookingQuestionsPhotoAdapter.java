package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ExifTransformation;

import com.squareup.picasso.Picasso;

import java.util.List;

public class UpdateBookingQuestionsPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each entry is a content Uri string or a plain file path, depending on how the bind below
     * treats it for the running Android version.
     */
    private List<String> mDataSet;
    private Activity activity;


    public UpdateBookingQuestionsPhotoAdapter(List<String> mDataSet, Activity activity) {
        this.mDataSet = mDataSet;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View row = LayoutInflater.from(activity).inflate(R.layout.question_photo, parent, false);
        return new DetailsViewHolder(row);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof DetailsViewHolder) {
                final DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
                // Indexes the data set by the holder's absolute adapter position rather than the
                // position argument.
                int mPosition = holder.getAbsoluteAdapterPosition();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    Picasso.get().load(mDataSet.get(mPosition)).
                            transform(new ExifTransformation(
                                    activity,
                                    Uri.parse(mDataSet.get(mPosition)))
                            )
                            .into(detailsViewHolder.iv_images);
                } else {
                    Picasso.get().load("file://" + mDataSet.get(mPosition)).into(detailsViewHolder.iv_images);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One image per string in the data set.
        return mDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_images;

        public DetailsViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_images = itemView.findViewById(R.id.iv_images);

        }
    }

}
