/*
 * Shows a list of image file Uris as small thumbnails and, when one is tapped, hands that image to
 * a crop screen or a preview screen. Binding loads each entry through Picasso as a 100 by 100
 * centre-cropped thumbnail. On a tap, the EXIF orientation is read. A turned image is decoded,
 * rotated by editAllPhotos and rotatePicture, and saved as a new picture whose path is passed on;
 * otherwise the original path is passed. Profile or customer mode starts the crop activity with
 * request code 777, and any other mode starts the preview with REQUEST_PREVIEW_CODE, so results
 * reach the hosting activity.
 */
package au.jallemex.app.annca.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.annca.internal.ui.preview.PreviewActivity;
import au.jallemex.app.camera.ImageParameters;
import au.jallemex.app.camera.ImageUtility;
import au.jallemex.customer.cropimage.CustomerCropImageActivity;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;
import au.jallemex.customer.utils.CustomerUtils;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryRecyclerViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only value getItemViewType returns, so every row is inflated and bound through this
     * case.
     */
    private final int VIEW_ITEM = 1;
    /**
     * Replaced by the caller's list in the constructor, so the adapter reads that same list
     * object.
     */
    private List<Uri> mDataset = new ArrayList<Uri>();
    private int rotation;
    private boolean isFromProfile;
    private boolean isFromCustomer;
    private Activity activity;
    private FragmentManager fragmentManager;
    private int questions_id;
    private int questions_position;
    private CustomerPropertiesFieldsValue fieldsValue;
    private File file;


    /**
     * Passed to PreviewActivity.newIntent as the media action when the preview screen is chosen.
     */
    protected int mediaAction = 102;
    protected static final int REQUEST_PREVIEW_CODE = 1001;

    /**
     * Overwritten on every bind, so it only refers to the most recently bound row.
     */
    private TopViewHolder currentHolder;


    public GalleryRecyclerViewAdapter2(List<Uri> myDataset, Activity mActivity, int mRotation,
                                       boolean isProfile, boolean isCustomer, int questionsId, int questionsPosition,
                                       CustomerPropertiesFieldsValue fieldsValue) {
        this.mDataset = myDataset;
        this.rotation = mRotation;
        this.activity = mActivity;
        this.isFromCustomer = isCustomer;
        this.isFromProfile = isProfile;
        this.questions_id = questionsId;
        this.questions_position = questionsPosition;
        this.fieldsValue = fieldsValue;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_ITEM:
                View v1 = LayoutInflater.from(activity).inflate(R.layout.row_recycler_view_gallery, parent, false);
                return new TopViewHolder(v1);
            default:
                View v2 = LayoutInflater.from(activity).inflate(R.layout.row_recycler_view_gallery, parent, false);
                return new TopViewHolder(v2);
        }

    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case VIEW_ITEM:
                currentHolder = ((TopViewHolder) holder);
                final Uri uri = mDataset.get(position);
                Picasso.get().load(Uri.parse("file://" + uri)).resize(100, 100).onlyScaleDown().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).into(currentHolder.img);
                ((TopViewHolder) holder).img.setEnabled(true);
                ((TopViewHolder) holder).img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ((TopViewHolder) holder).img.setEnabled(false);
                        // Uses the position captured when the row was bound, not the holder's
                        // current adapter position.
                        Uri imgUri = mDataset.get(position);
                        String uriPath = "";
                        try {
                            // Rotate the picture upright first when its EXIF data says it is turned
                            int degree = Utils.getOrientationFromExif(Uri.parse("file:///" + imgUri.getPath()).getPath());
                            // A -1 result is handled like 0, so the original path is used
                            // unchanged.
                            if (degree == -1) {
                                degree = 0;
                            }
                            if (degree != 0) {
                                ImageParameters imageParameters = new ImageParameters();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Only width and height are read here, without decoding pixels, to
                                // fill the cover size of the parameters.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(new File(imgUri.getPath()).getAbsolutePath(), options);
                                imageParameters.mCoverHeight = options.outHeight;
                                imageParameters.mCoverWidth = options.outWidth;

                                // A copy of the parameters is passed; editAllPhotos returns the
                                // input Uri unrotated if decoding fails.
                                Uri uri = editAllPhotos(imgUri, degree, imageParameters.createCopy());

                                uriPath = uri.getPath();
                            } else {
                                uriPath = mDataset.get(position).getPath();
                            }
                        } catch (Exception e) {
                            // After any exception uriPath keeps its empty value, and the next
                            // screen is still started with it.
                            e.printStackTrace();
                        }

                        // Either flag sends the image to cropping; only when both are false does
                        // the question preview open.
                        if (isFromProfile || isFromCustomer) {
                            Intent intent = new Intent(activity, CustomerCropImageActivity.class);
                            intent.putExtra("uri", uriPath);
                            intent.putExtra("isLibrary", false);
                            activity.startActivityForResult(intent, 777);
                            CustomerUtils.enableClick(((TopViewHolder) holder).img);
                        } else {
                            Intent intent = PreviewActivity.newIntent(activity, mediaAction, uriPath);
                            intent.putExtra("QuestionsId", questions_id);
                            intent.putExtra("QuestionsPosition", questions_position);
                            // A null field gives a null extra, which is allowed.
                            intent.putExtra("CustomerPropertiesFieldsValue", fieldsValue);
                            activity.startActivityForResult(intent, REQUEST_PREVIEW_CODE);
                            CustomerUtils.enableClick(((TopViewHolder) holder).img);
                        }
                    }
                });


        }
    }


    @Override
    public int getItemCount() {
        // One row per entry in the list.
        return mDataset.size();
    }

    /**
     * The default content view holder class wrapping the single list item layout
     */
    private class TopViewHolder extends RecyclerView.ViewHolder {
        // The app content ImageView
        public ImageView img;

        /**
         * The ImageView is looked up once per holder and reused on every bind.
         */
        private TopViewHolder(View view) {
            super(view);

            img = view.findViewById(R.id.img);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_ITEM;
    }


    /**
     * Decodes the full-size image through MediaStore from a file Uri, rotates it by the given
     * degrees and saves the result as a new picture, returning that Uri. If the parameters are
     * null or decoding throws, the original Uri comes back with no rotation.
     */
    private Uri editAllPhotos(Uri mCapturedImageURI, int rotation, ImageParameters mImageParameters) {
        Uri uriPath = mCapturedImageURI;

        if (mImageParameters == null)
            return mCapturedImageURI;

        // Records the screen's current orientation, not the image's, in the parameters.
        mImageParameters.mIsPortrait =
                (activity.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT);

        Bitmap myBitmap = null;
        try {
            myBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.fromFile(new File(mCapturedImageURI.getPath())));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (myBitmap != null) {
            myBitmap = rotatePicture(rotation, myBitmap);
            uriPath = ImageUtility.savePicture(activity, myBitmap);
        }
        return uriPath;
    }

    /**
     * With rotation 90, a 4000 by 3000 bitmap becomes 3000 by 4000; with rotation 0 the same
     * bitmap is returned untouched.
     */
    private Bitmap rotatePicture(int rotation, Bitmap bitmap) {
        Bitmap rotateBitmap = bitmap;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            // The source bitmap is recycled once the rotated copy exists, so callers must use only
            // the returned bitmap.
            bitmap.recycle();
        }
        return rotateBitmap;
    }

}
