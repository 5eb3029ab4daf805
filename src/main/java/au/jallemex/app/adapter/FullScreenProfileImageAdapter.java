package au.jallemex.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogViewImageProfile;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FullScreenProfileImageAdapter extends PagerAdapter {

    /**
     * Used to inflate pages, to load the fade-in animation and as the context for
     * ExifTransformation.
     */
    private Activity activity;
    /**
     * Set as the text of every page's label, which is then hidden.
     */
    private String Name;

    /**
     * One page per entry. The list is held by reference, so callers that change it must call
     * notifyDataSetChanged for getCount to be re-read.
     */
    private ArrayList<String> _imagePaths;
    int id;

    /**
     * Receives image taps only when it is a DialogViewImageProfile. When it is null or another
     * DialogFragment, taps do nothing.
     */
    private DialogFragment dialogViewImage;

    public FullScreenProfileImageAdapter(Activity activity, DialogFragment dialogViewImage, ArrayList<String> imagePaths, String Name, int id) {
        this.activity = activity;
        this.Name = Name;
        this._imagePaths = imagePaths;
        this.id = id;
        this.dialogViewImage = dialogViewImage;
    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page's root view as its
        // key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // getSystemService can return null, so the else branch inflates with the application
        // context instead.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View viewLayout;
        final TouchImageView imgDisplay;
        final TextView tvName;

        if (inflater != null) {
            viewLayout = inflater.inflate(R.layout.view_image_profile_dialog, container, false);
        } else {
            viewLayout = LayoutInflater.from(MainApplication.getContext()).inflate(R.layout.view_image_profile_dialog, container, false);
        }

        imgDisplay = viewLayout.findViewById(R.id.iv_display);
        tvName = viewLayout.findViewById(R.id.tv_name);
        final ProgressBar pb = viewLayout.findViewById(R.id.pb_loading_image);

        tvName.setText(Name);
        tvName.setVisibility(View.GONE);
        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogViewImage != null && dialogViewImage instanceof DialogViewImageProfile) {
                    ((DialogViewImageProfile) dialogViewImage).setImageTap();
                }
            }
        });

//        Display Loading

        imgDisplay.setVisibility(View.GONE);
        // The image stays hidden and the spinner shows until one of the load callbacks below swaps
        // them.
        pb.setVisibility(View.VISIBLE);

        // Picasso loads asynchronously and runs these callbacks on the main thread, so they can
        // change view visibility directly.
        Picasso.get()
                .load((_imagePaths.get(position)))
                .into(imgDisplay, new Callback() {
                    @Override
                    public void onSuccess() {
                        pb.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        imgDisplay.setAnimation(slideUpAnimation);
                        slideUpAnimation.start();
                    }

                    @Override
                    public void onError(Exception e) {
                        // On Android 10 and later the image is shown straight away, and a second
                        // load is started without a callback, so its outcome does not change the
                        // views.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            pb.setVisibility(View.GONE);
                            imgDisplay.setVisibility(View.VISIBLE);
                            Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                            imgDisplay.setAnimation(slideUpAnimation);
                            slideUpAnimation.start();

                            String path = _imagePaths.get(position).replace("file://", "");
                            Picasso.get()
                                    .load(path)
                                    .transform(new ExifTransformation(activity, Uri.parse(path)))
                                    .into(imgDisplay);
                        } else {
                            // Below Android 10 the same path is tried once more. If that also
                            // fails, the spinner stays visible and the image stays hidden.
                            Picasso.get()
                                    .load((_imagePaths.get(position)))
                                    .into(imgDisplay, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            pb.setVisibility(View.GONE);
                                            imgDisplay.setVisibility(View.VISIBLE);
                                            Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                                            imgDisplay.setAnimation(slideUpAnimation);
                                            slideUpAnimation.start();
                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    });
                        }
                    }
                });

        // The page must be added to the container before it is returned, because ViewPager only
        // lays out views that are already attached.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // release memory
        for (int i = 0; i < container.getChildCount(); i++) {
            // Walks every page currently in the container, not only the one at position, and
            // recycles any BitmapDrawable set as the image view's background.
            View view = container.getChildAt(i);
            if (view != null) {
                TouchImageView imageView = view.findViewById(R.id.iv_display);
                Drawable drawable = imageView.getBackground();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    bitmap.recycle();
                }
            }
        }
        // The cast requires the layout's root to be a LinearLayout; any other root type would
        // throw ClassCastException here.
        container.removeView((LinearLayout) object);
    }
}
