/*
 * Backs the grid of licence photos, loading each remote or local entry as a 100-pixel thumbnail
 * with Picasso. A tap opens DialogViewImageProfile with the normalised list, the position and the
 * attachment records. A long press, while MainApplication reports a connection, confirms and then
 * deletes the photo. Remote photos go through RequestWrapper on a worker thread, and local ones go
 * straight back to UpdateLicenceActivity.updateGridView. The activity's lists are held by
 * reference, and remote entries are paired with attachments by index.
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
import au.jallemex.app.activity.profile.UpdateLicenceActivity;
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

public class AddLicencePhotoGridViewAdapter extends BaseAdapter {


    private Context mContext;
    /**
     * Entries beginning with "http" are remote; others are local paths, or URI strings from
     * Android 10 on.
     */
    private ArrayList<String> imgsPath;
    private UpdateLicenceActivity activity;

    /**
     * Read by the same index as imgsPath when a remote photo is deleted or shown in the viewer.
     */
    private ArrayList<Attachments> attachments;
    public AddLicencePhotoGridViewAdapter(Context c, ArrayList<Attachments> attachments, ArrayList<String> li, UpdateLicenceActivity a) {
        this.attachments = attachments;
        mContext = c;
        this.imgsPath = li;
        activity = a;
    }

    public int getCount() {
        return imgsPath.size();
    }

    public Object getItem(int position) {
        return imgsPath.get(position);
    }

    /**
     * Every item reports id 0; no code here depends on item ids.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Recycled cells are rebound fully on every call, including both listeners.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(mContext);
            convertView = li.inflate(R.layout.grid_item_profile_images, parent, false);
        }
        ImageView img = convertView.findViewById(R.id.img);
        final ViewGroup pb_loading_image = convertView.findViewById(R.id.pb_loading_image);

        if (imgsPath.get(position).startsWith("http")) {
            // resize with onlyScaleDown shrinks large images to at most 100 by 100 but never
            // enlarges small ones; centerCrop fills the square, and NO_CACHE bypasses the memory
            // cache.
            Picasso.get().load(imgsPath.get(position))
                    .resize(100, 100).onlyScaleDown().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.default_photo)
                    .into(img);

        } else {


            // From Android 10 the local path is loaded as a URI with EXIF orientation applied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later the string serves both as Picasso's source and, parsed
                // as a Uri, as ExifTransformation's source for orientation.
                Picasso.get()
                        .load(imgsPath.get(position))
                        .transform(new ExifTransformation(mContext, Uri.parse(imgsPath.get(position))))
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.default_photo)
                        .into(img);
            } else {
                Picasso.get().load("file://" + imgsPath.get(position)).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.default_photo)
                        .into(img);
            }
        }

        // Built with the same rules as the thumbnails, so every entry handed to the viewer is
        // loadable, not only the tapped one.
        List<String> fullSizeImages = new ArrayList<>();

        for (int i = 0; i < imgsPath.size(); i++) {
            if (imgsPath.get(i).startsWith("http") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                fullSizeImages.add(imgsPath.get(i));
            else
                fullSizeImages.add("file://" + imgsPath.get(i));
        }


        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    DialogViewImageProfile myFragment = new DialogViewImageProfile();
                    Bundle bundle = new Bundle();
                    // The cast is valid since the list was created as an ArrayList.
                    bundle.putStringArrayList("fullSizeImages", (ArrayList<String>) fullSizeImages);
                    bundle.putString("name", "");
                    bundle.putInt("position", position);
                    bundle.putSerializable("attachments", attachments);

                    myFragment.setArguments(bundle);

                    // Exceptions from creating or showing the viewer are printed and reported to
                    // Crashlytics.
                    myFragment.show(activity.getSupportFragmentManager(), "imageView");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });


        // Fixed at bind time so the confirmation refers to the entry this cell showed.
        final String path = imgsPath.get(position);
        img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Offline, only the no-connection message is shown and nothing is deleted.
                if (MainApplication.isConnected == true) {
                    try {
                        // Built on MainApplication.sLastActivity; an exception here, for instance
                        // when it is null, lands in the outer catch.
                        Resources res = MainApplication.sLastActivity.getResources();
                        String text = res.getString(R.string.Delete_photo);
                        final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(mContext.getString(R.string.Confirm))
                                .setMessage(text)
                                .setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        try {

                                            if (path.contains("http://") || path.contains("https://")) {

                                                // There is no size check here: a remote entry
                                                // without an attachment at this index throws
                                                // IndexOutOfBoundsException, which the catch below
                                                // logs and reports.
                                                final int image_id = attachments.get(position).getAttachment_id();

                                                // Shows the spinner and hides the image on the UI
                                                // thread while the request runs.
                                                showProgress(pb_loading_image, img);

                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Blocking network call, kept on the worker thread
                                                        // started above.
                                                        MsgProfileResponse msg = RequestWrapper.getDeleteImageFromProfile(image_id);
                                                        // Only a non-null, authorised, success response
                                                        // makes the activity remove the position and id;
                                                        // otherwise the grid is left as it was.
                                                        if (msg != null && msg.getAuthrezed() && msg.getType() == Utils.MessageType.success) {
                                                            activity.updateGridViewAndRemoveFromList(position, image_id);
                                                        }
                                                        // The confirmation is dismissed and the spinner
                                                        // cleared after the request, whatever its outcome.
                                                        dialog.dismiss();
                                                        dismissProgress(pb_loading_image, img);
                                                    }
                                                }).start();

                                            } else {
                                                // A local photo is removed only through the
                                                // activity, with no server request.
                                                dialog.dismiss();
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

                        // Buttons can only be tinted on show, since AlertDialog.getButton returns
                        // them only after the dialog is displayed.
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
                // true consumes the long press so no click follows.
                return true;
            }
        });


        return convertView;
    }


    /**
     * Unlike a disabled image, the image is hidden entirely while the spinner shows; null views
     * are skipped, and nothing happens without a last activity.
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
                            imageView.setVisibility(View.GONE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reverses showProgress on the UI thread: hides the spinner and makes the image visible again.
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
                            imageView.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
