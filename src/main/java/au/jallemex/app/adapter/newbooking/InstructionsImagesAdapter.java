/*
 * Binds each stored photo path to an inflated image item and loads it through
 * LocalPhotoViewAdapter.loadLocal. A tap turns the whole list into URI strings and hands it, with
 * the tapped index, to a DialogViewImageProfile. That dialog is shown through the hosting
 * activity's fragment manager. The adapter keeps the caller's list reference and reads it on every
 * bind and tap.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.dialog.DialogViewImageProfile;

import java.util.ArrayList;

/**
 * Row of the photos added to the new booking's instructions; a tap shows them full screen.
 */
public class InstructionsImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<String> paths;
    private final Activity activity;

    public InstructionsImagesAdapter(ArrayList<String> paths, Activity activity) {
        this.paths = paths;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass. The root of photo_item is
        // cast to ImageView when bound, so the layout must keep an ImageView as its root.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        LocalPhotoViewAdapter.loadLocal(paths.get(position), (ImageView) holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs a support fragment manager, so taps from any other kind of
                // activity do nothing.
                if (!(activity instanceof FragmentActivity)) {
                    return;
                }
                ArrayList<String> fullSize = new ArrayList<>();
                for (String path : paths) {
                    fullSize.add(path.startsWith("content://") || path.startsWith("file://") ? path : "file://" + path);
                }
                DialogViewImageProfile dialog = new DialogViewImageProfile();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("fullSizeImages", fullSize);
                bundle.putString("name", "");
                // The position is read at tap time, so it follows items that moved since binding.
                bundle.putInt("position", holder.getAdapterPosition());
                dialog.setArguments(bundle);
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "imageView");
            }
        });
    }
}
