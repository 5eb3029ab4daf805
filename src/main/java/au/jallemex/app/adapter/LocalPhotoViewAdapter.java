package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.jallemex.app.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of photos picked on the device and waiting to be sent with a message; each item is its
 * local path.
 */
public class LocalPhotoViewAdapter extends BaseAdapter {
    private final ArrayList<String> paths;

    public LocalPhotoViewAdapter(ArrayList<String> paths) {
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        loadLocal(paths.get(position), (ImageView) view);
        return view;
    }

    /**
     * Loads a picked photo given as a content/file URI or as a plain file path.
     */
    public static void loadLocal(String path, ImageView imageView) {
        if (path.startsWith("content://") || path.startsWith("file://")) {
            Picasso.get().load(path).resize(200, 200).centerCrop().placeholder(R.drawable.default_photo).into(imageView);
        } else {
            Picasso.get().load(new File(path)).resize(200, 200).centerCrop().placeholder(R.drawable.default_photo).into(imageView);
        }
    }
}
