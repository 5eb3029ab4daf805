/*
 * Fills a grid with a booking's images and lets the user view or delete them. getView loads each
 * image with Picasso, from a local path or from RequestWrapper.PHOTO_PATH joined with the stored
 * path. It wires a tap to open DialogViewImage and a long press to start deletion. Deletion is
 * offered only for images that aren't local. A confirm dialog starts a worker thread for
 * RequestWrapper.getDeleteImage, and a main-looper Handler shows the result. On success it
 * refreshes the grid and passes the position to the ImageBookingDetailsCallBack. The row's
 * progress view is shown and hidden through showProgress and dismissProgress, which post to the UI
 * thread.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.dialog.DialogViewImage;
import au.jallemex.app.interfaces.ImageBookingDetailsCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BookingDetailsImagesListAdapter extends BaseAdapter {
    private final Context context;

    private final ArrayList<Image> images;


    /**
     * Server base for remote images; Utils.getLink joins it with each image path.
     */
    private String prefexUrl = RequestWrapper.PHOTO_PATH;

    /**
     * May be null; when set it receives the position of an image the server reported as deleted.
     */
    private ImageBookingDetailsCallBack imageDeletable;

    public BookingDetailsImagesListAdapter(Context context, ArrayList<Image> images, ImageBookingDetailsCallBack imageDeletable) {
        this.context = context;
        this.images = images;
        this.imageDeletable = imageDeletable;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, so ids shift when items before it are removed.
        return position;
    }

    /**
     * Suppresses lint's holder warning; the child views are looked up again on every call.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Reuses the recycled view when one is passed and inflates only when it is null.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.grid_item_booking_details, parent, false);
        ImageView imageView = view.findViewById(R.id.img);
        final ViewGroup pb_loading_image = view.findViewById(R.id.pb_loading_image);
        // Local images load without resizing; remote ones are scaled down to fit 100x100 and
        // center-cropped.
        if (images.get(position).getIslocal()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // NO_CACHE keeps Picasso from reading or writing its memory cache, so each bind
                // loads the image again.
                Picasso.get().load(images.get(position).getImagePath()).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.default_photo).into(imageView);
            } else {
                Picasso.get().load("file://" + images.get(position).getImagePath()).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.default_photo).into(imageView);
            }
        } else {
            // onlyScaleDown leaves images already smaller than 100x100 at their size, and
            // centerCrop fills the square.
            Picasso.get().load(Utils.getLink(prefexUrl, images.get(position).getImagePath())).resize(100, 100).onlyScaleDown().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.default_photo).into(imageView);
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The dialog receives the full list together with the tapped index and path.
                    if (!images.isEmpty()) {
                        DialogViewImage.newInstanceOFDialogViewImage(position, images.get(position).getImagePath(), images, null).show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    if (!images.isEmpty()) {
                        // Local images are never deleted here; a long press on them only consumes
                        // the event.
                        if (!images.get(position).getIslocal()) {
                            sendDeleteImage(position, images.get(position).getBooking().getId(), pb_loading_image, v);
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }

    /**
     * Posts to the UI thread through the last activity, so it may be called from any thread; with
     * no known activity nothing happens.
     */
    private void showProgress(final View pb_loading_image) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Like showProgress but hides the view; it is called from the worker thread's catch blocks as
     * well as from the main thread.
     */
    private void dismissProgress(final View pb_loading_image) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The suppressed lint warning concerns the anonymous Handler subclass created below.
     */
    @SuppressLint("HandlerLeak")
    private void sendDeleteImage(final int position, int bookingId, final ViewGroup pb_loading_image, final View v) {
        // Offline, the progress view is hidden and a no-connection message is shown without
        // asking.
        if (MainApplication.isConnected) {
            // Not cancelable, so the dialog closes only through one of its two buttons.
            final AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.Confirm).setCancelable(false)
                    .setMessage(R.string.delete_image)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Progress is shown before the thread starts and hidden again on each
                            // outcome handled below.
                            showProgress(pb_loading_image);


                            // The delete request runs on a new thread, off the main thread, and
                            // its result is sent back through a Handler.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MsgProfileResponse deleteImageResponse = null;
                                    try {
                                        // The image id is read by the position captured in
                                        // getView; an out-of-range index is caught and leaves the
                                        // response null.
                                        deleteImageResponse = RequestWrapper.getDeleteImage(images.get(position).getActualImageId(), bookingId);
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    } catch (JsonSyntaxException e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                        dismissProgress(pb_loading_image);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        dismissProgress(pb_loading_image);
                                        e.printStackTrace();
                                    }

                                    // The result is handled on the main thread even when the request failed
                                    try {
                                        // Copied into a final local because the anonymous Handler
                                        // can capture only effectively final variables, and
                                        // deleteImageResponse is assigned more than once.
                                        final MsgProfileResponse deleteImageResponseTemp = deleteImageResponse;

                                        // Created on the worker but tied to the main looper,
                                        // because the adapter and its views may only be touched
                                        // from the UI thread.
                                        Handler handler = new Handler(Looper.getMainLooper()) {
                                            @Override
                                            public void handleMessage(Message msgApi) {
                                                super.handleMessage(msgApi);
                                                // Hides the progress first, so a null response from
                                                // a failed request only clears the progress view.
                                                dismissProgress(pb_loading_image);
                                                try {
                                                    if (deleteImageResponseTemp != null) {
                                                        // Only error and success are handled; any other type
                                                        // leaves the grid unchanged.
                                                        switch (deleteImageResponseTemp.getType()) {
                                                            case error:
                                                                dismissProgress(pb_loading_image);
                                                                // A null or empty message shows no snackbar.
                                                                if (deleteImageResponseTemp.getMsg() != null && !deleteImageResponseTemp.getMsg().equalsIgnoreCase("")) {
                                                                    MsgWrapper.showSnackBar(v, deleteImageResponseTemp.getMsg());
                                                                }
                                                                break;
                                                            case success:
                                                                try {
                                                                    // Redraws the grid from the current list, then hands
                                                                    // the position to the callback; the adapter itself
                                                                    // removes nothing from images.
                                                                    notifyDataSetChanged();

                                                                    if (imageDeletable != null) {
                                                                        imageDeletable.deleteImage(position);
                                                                    }
                                                                    dismissProgress(pb_loading_image);
                                                                } catch (IndexOutOfBoundsException e) {
                                                                    e.printStackTrace();
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                }
                                                                break;
                                                        }

                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }

                                            }

                                        };

                                        // An empty message is enough, because it only triggers
                                        // handleMessage, which reads the captured response.
                                        handler.sendMessage(handler.obtainMessage());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                            thread.start();


                        }

                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // Set in the show listener because the dialog's buttons exist only once it is
                    // shown.
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }
            });
            alertDialog.show();
        } else {
            dismissProgress(pb_loading_image);
            MsgWrapper.MsgNoInternetConnection();
        }

    }
}
