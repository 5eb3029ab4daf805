/*
 * Pages through a booking's images in a ViewPager, one centre-cropped ImageView per page, and
 * opens a full-screen viewer dialog when an image is tapped. The load source depends on whether
 * the image is local: server images are loaded through a link built from the photo path, and local
 * ones from the stored path. The dialog is shown with the fragment manager of
 * MainApplication.sLastActivity and receives the tapped position together with a copy of the image
 * list.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.dialog.DialogViewImage;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Slider of the booking's photos on the job page; a tap opens the full-screen viewer at that
 * photo.
 */
public class ImageSliderAdapter extends PagerAdapter {
    private final Context context;
    private final List<Image> images;

    public ImageSliderAdapter(Context context, List<Image> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Image image = images.get(position);
        // Server images are reached through a link built from PHOTO_PATH and the stored path;
        // every load shows default_photo until the image arrives.
        if (!image.getIslocal()) {
            Picasso.get().load(Utils.getLink(RequestWrapper.PHOTO_PATH, image.getImagePath())).placeholder(R.drawable.default_photo).into(imageView);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 (Q) and later, the local path is handed to Picasso unchanged as a URI
            // string.
            Picasso.get().load(image.getImagePath()).placeholder(R.drawable.default_photo).into(imageView);
        } else {
            Picasso.get().load("file://" + image.getImagePath()).placeholder(R.drawable.default_photo).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position captured in this listener is the one the page was created for.
                    // Any exception thrown while opening the dialog, such as no last activity
                    // being available, is printed and reported instead of crashing the app.
                    DialogViewImage.newInstanceOFDialogViewImage(position, images.get(position).getImagePath(), new ArrayList<>(images), null)
                            .show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
