/*
 * Backs a grid of insurance photos whose entries are either remote addresses or local images,
 * loading each into a thumbnail with Picasso. A tap opens DialogViewImageProfile with the whole
 * list, the tapped position and the attachment records. A long press, while MainApplication
 * reports a connection, asks for confirmation. It then either deletes a remote photo through
 * RequestWrapper on a worker thread, or hands a local one straight back to
 * UpdateInsuranceActivity. The adapter reads the caller's lists by reference, and remote entries
 * are matched to attachments by the same index.
 */
package au.jallemex.app.adapter.profileAdapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.profile.UpdateInsuranceActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.Attachments;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogViewImageProfile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AddInsurancePhotoGridViewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Entries starting with "http" are treated as remote; anything else is a local path, or from
     * Android 10 on a URI string. The constructor replaces this initial list.
     */
    private ArrayList<String> imgsPath = new ArrayList<>();
    private UpdateInsuranceActivity activity;


    /**
     * Parallel to imgsPath by position. It is only read for remote entries, and only when the
     * position is below its size.
     */
    private ArrayList<Attachments> attachments;

    /**
     * Both lists are kept as given, not copied, so later changes the activity makes to them show
     * up on the next getView call.
     */
    public AddInsurancePhotoGridViewAdapter(Context c, ArrayList<Attachments> attachments, ArrayList<String> li, UpdateInsuranceActivity a) {
        this.attachments = attachments;
        mContext = c;
        this.imgsPath = li;
        activity = a;
    }

    /**
     * The cell count follows imgsPath alone, so the grid can hold more cells than there are
     * attachments.
     */
    public int getCount() {
        return imgsPath.size();
    }

    public Object getItem(int position) {
        return imgsPath.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0; nothing in this adapter looks items up by id.
        return 0;
    }

    /**
     * Views are recycled, so listeners and images are rebound on every call, replacing those of
     * the previous position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(mContext);
            convertView = li.inflate(R.layout.grid_item_profile_images, parent, false);
        }
        ImageView img = convertView.findViewById(R.id.img);
        final ViewGroup pb_loading_image = convertView.findViewById(R.id.pb_loading_image);

        // The "http" prefix covers both http and https addresses.
        if (imgsPath.get(position).startsWith("http")) {
            // NO_CACHE skips the memory cache, so an image replaced on the server under the same
            // address is fetched again.
            Picasso.get()
                    .load(imgsPath.get(position))
                    .placeholder(R.drawable.default_photo)
                    .error(R.drawable.default_photo)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(img);
        } else {
            // From Android 10 the local path is loaded as a URI with EXIF orientation applied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The entry is given to Picasso unchanged and also parsed as a Uri, so
                // ExifTransformation can read the orientation from the same source.
                Picasso.get()
                        .load(imgsPath.get(position))
                        .transform(new ExifTransformation(mContext, Uri.parse(imgsPath.get(position))))
                        .into(img);
            } else {
                Picasso.get()
                        .load("file://" + imgsPath.get(position))
                        .into(img);
            }
        }


        // Rebuilt on each bind using the same rules as the thumbnails, so the viewer receives
        // addresses it can load for every entry, not just this one.
        List<String> fullSizeImages = new ArrayList<>();

        for (int i = 0; i < imgsPath.size(); i++) {
            if (imgsPath.get(i).startsWith("http"))
                fullSizeImages.add(imgsPath.get(i));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                fullSizeImages.add(imgsPath.get(i));
            else
                fullSizeImages.add("file://" + imgsPath.get(i));
        }


        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    DialogViewImageProfile mDialog = new DialogViewImageProfile();
                    Bundle bundle = new Bundle();
                    // The cast holds because the list was created as an ArrayList.
                    bundle.putStringArrayList("fullSizeImages", (ArrayList<String>) fullSizeImages);
                    bundle.putString("name", "");
                    bundle.putInt("position", position);
                    // Passed so the viewer can match the tapped position to its attachment record.
                    bundle.putSerializable("attachments", attachments);

                    mDialog.setArguments(bundle);

                    // Any exception from building or showing the dialog is printed and reported to
                    // Crashlytics instead of reaching the click handler's caller.
                    mDialog.show(activity.getSupportFragmentManager(), "imageView");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });

        // Captured at bind time so the confirmation acts on the entry this cell showed when it was
        // pressed.
        final String path = imgsPath.get(position);
        img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Without a connection no dialog is shown; only the no-connection message appears.
                if (MainApplication.isConnected == true) {
                    try {
                        // The dialog is built on MainApplication.sLastActivity rather than
                        // mContext; if that is null the resulting exception falls to the outer
                        // catch.
                        Resources res = MainApplication.sLastActivity.getResources();
                        String text = res.getString(R.string.Delete_photo);
                        final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(mContext.getString(R.string.Confirm))
                                .setMessage(text)
                                .setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        try {


                                            if (path.contains("http://") || path.contains("https://")) {

                                                // A remote entry with no attachment at this index
                                                // has no id to delete, so it is dropped locally like
                                                // a local photo.
                                                if (position < attachments.size()) {
                                                    final int image_id = attachments.get(position).getAttachment_id();


                                                    // Posted to the UI thread: shows the spinner and
                                                    // disables the image so it cannot be pressed again
                                                    // while the request runs.
                                                    showProgress(pb_loading_image, img);

                                                    // The delete request runs off the main thread.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MsgProfileResponse msg = RequestWrapper.getDeleteImageFromProfile(image_id);
                                                            // Only a non-null, authorised, success response
                                                            // removes the entry; any other outcome leaves the
                                                            // grid as it was.
                                                            if (msg != null && msg.getAuthrezed() && msg.getType() == Utils.MessageType.success) {
                                                                if (MainApplication.sLastActivity != null) {
                                                                    // The activity callback is posted back to the UI
                                                                    // thread, and skipped if no last activity is
                                                                    // recorded.
                                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            activity.updateGridViewAndRemoveFromList(position, image_id);


                                                                        }
                                                                    });
                                                                }
                                                            }
                                                            // Runs on both success and failure, so the spinner
                                                            // is always cleared once the request returns.
                                                            dismissProgress(pb_loading_image, img);
                                                        }
                                                    }).start();
                                                } else {
                                                    activity.updateGridView(position);
                                                }


                                            } else {

                                                // Local photos exist only on the device, so removal
                                                // is left to the activity without a server call.
                                                activity.updateGridView(position);
                                            }
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        // Button colours are set on show because AlertDialog.getButton returns the
                        // buttons only once the dialog has been shown.
                        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });
                        deleteDialog.show();


                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return convertView;
    }


    /**
     * Does nothing when no last activity is recorded; null views are skipped individually.
     */
    private void showProgress(final View pb_loading_image, final View imageView) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.VISIBLE);

                        if (imageView != null)
                            imageView.setEnabled(false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Undoes showProgress: hides the spinner and enables the image again, also via the UI thread.
     */
    private void dismissProgress(final View pb_loading_image, final View imageView) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.GONE);

                        if (imageView != null)
                            imageView.setEnabled(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
