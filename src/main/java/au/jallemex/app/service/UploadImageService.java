package au.jallemex.app.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.BottomBarMessagesActivity;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.ContractorMessagesActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddContractorDiscussion;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.AddChatWithOfficeResponse;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.dialog.SmsToCustomerFromDiscussion;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.interfaces.OnUploadCallBack;
import au.jallemex.customer.activity.CustomerProfileActivity;
import au.jallemex.customer.activity.DiscussionBookingActivity;
import au.jallemex.customer.activity.LoginWithBookingNumber;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.activity.chatWithOffice.ChatWithOfficeActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * A started service only: onBind returns null, and all work arrives through onStartCommand. One
 * notification id is reused throughout, so every startForeground call replaces the same ongoing
 * notification rather than adding one per job.
 */
public class UploadImageService extends Service {
    public static String TAG = UploadImageService.class.getSimpleName();
    /**
     * The id passed to every startForeground call and to the cancel in updateNotificationMessage,
     * so the progress notification is a single entry that each update overwrites and that the
     * final cancel removes.
     */
    private int UPLOAD_IMAGE_NOTIFY_ID = 150;
    /**
     * Created once in addNotification and reused: later steps change its text, style or content
     * intent and call build again, so settings made earlier, such as the icons and the progress
     * bar, carry over to each rebuilt notification.
     */
    NotificationCompat.Builder builder;
    /**
     * The last notification built from the builder; it must be non-null before the first
     * startForeground in onCreate, which is why addNotification runs first.
     */
    Notification notification = null;
    /**
     * Fetched in addNotification and used only to cancel the upload notification when no jobs
     * remain.
     */
    NotificationManager manager;

    /**
     * Location code of the intent being handled; onStartCommand, saveUploadedImage and
     * showUploadedPage each overwrite it from their own intent before reading it.
     */
    int mUploadImageLocation = 0;
    /**
     * The screen a tap on the notification opens, chosen by showUploadedPage; each routine wraps
     * it in a PendingIntent straight after calling that method, so the two calls must stay in that
     * order.
     */
    Intent notificationIntent;
    /**
     * PendingIntent built from notificationIntent with request code 0 and FLAG_UPDATE_CURRENT, so
     * each new one replaces the extras of the previous one instead of adding another.
     */
    PendingIntent contentIntent;

    /**
     * Jobs started but not yet finished. It rises in onStartCommand inside a block locked on this
     * service and falls in the synchronized finishRequest, which holds the same lock; it also
     * feeds the count shown in the notification text and decides whether showUploadedPage treats a
     * job as one of several.
     */
    int remainFiles = 0;
    /**
     * Raised once per dispatched job, just before the routine runs; the reply handlers and retry
     * panels use its value at the moment they run to find the UploadedImage rows of a request.
     */
    int requestNumber = 0;

    /**
     * Booking id of the last job at location 1, 10 or 11, set by those routines from the bookingID
     * extra.
     */
    int bookingID;
    /**
     * Baseline booking id for location 4, taken from type_id only when a job arrives with no other
     * job pending; later jobs are compared against it to set isRequestSameType.
     */
    int previousBookingID;
    /**
     * Complaint id of the latest location 3 job; its reply thread reads this field, while the
     * routine also keeps a final copy from when it began.
     */
    int complaintID;
    /**
     * Baseline complaint id for location 3, recorded like previousBookingID when a job arrives
     * alone.
     */
    int previousComplaintID;
    /**
     * Paths of the latest discussion or complaint job; the reply handlers copy it into
     * tempImageList and pass it to retry panels.
     */
    ArrayList<String> imagePaths;
    /**
     * Copy of imagePaths made in a success or error handler and read later by UI runnables to
     * remove sent photos from the pending grid.
     */
    ArrayList<String> tempImageList;
    /**
     * Message object for locations 3, 4 and 7; the handlers read it for the SMS check and clone it
     * into temp objects for the retry panel.
     */
    BookingDiscussionResultObject discussion;
    /**
     * Type extra of the latest discussion job; the location 4 SMS step switches on it to pick the
     * booking, invoice or estimate table.
     */
    String type;
    /**
     * True while overlapping jobs concern the same place: onStartCommand recomputes it for every
     * job that arrives while others are pending, and showUploadedPage reads it to choose between
     * the job's own screen and a home screen. It starts true and keeps its last computed value
     * between jobs.
     */
    boolean isRequestSameType = true;
    /**
     * Complaint screen captured by the location 3 reply thread when that screen shows the same
     * complaint; its runnables use this field rather than sLastActivity.
     */
    ComplaintMessagesActivity complaintMessagesActivity;
    /**
     * Server reply to addDiscussion or addDiscussionCustomer for locations 3, 4 and 7, written by
     * the reply thread just before the matching handler reads it.
     */
    AddDiscussionResponse allDiscussionResponse;
    /**
     * Location of the job that arrived alone; each overlapping job compares its own location to
     * it.
     */
    int previousRequestType = 0;
    /**
     * Local path of the recording for a discussion job marked as audio; read from the audioPath
     * extra and, for location 8, also passed with the chat request.
     */
    String audioPath;
    /**
     * Object id of the latest location 4 or 7 discussion: type_id for location 4 and bookingID for
     * location 7. The handlers compare it to the visible screen's id and use it to find saved
     * rows.
     */
    int DiscussionBookingID;
    /**
     * Baseline booking id for location 7, taken from the bookingID extra when such a job arrives
     * alone.
     */
    int previousCustomerBookingID;
    /**
     * Customer id sent with location 7 and 8 requests, and set by location 9 as well; read from
     * the customer_id extra.
     */
    int customer_id;
    /**
     * Token sent with location 7 and 8 requests; location 9 overwrites it with the stored
     * access_code preference.
     */
    String access_token;
    /**
     * Name shown as the participant label when a customer discussion or office chat screen had no
     * participants yet.
     */
    String customer_name;
    /**
     * Office chat message for location 8; the handler clones it into temp objects for the retry
     * panel.
     */
    ChatWithOfficeResultObject officeDiscussion;
    /**
     * Server reply to addCustomerChat, read by the location 8 handler.
     */
    AddChatWithOfficeResponse officeDiscussionResponse;
    /**
     * Contractor message for location 5, sent with addContractorDiscussion and cloned for retries.
     */
    ContractorDiscussion aContractorDiscussion;
    /**
     * Server reply for location 5; its authorised flag and type decide the handler's branch.
     */
    AddContractorDiscussion addContractorDiscussion;
    /**
     * Contractor id of the latest location 5 job, used as the object id of its saved rows.
     */
    int contractorID;
    /**
     * Counts images the server accepted in the per-image routines for locations 6 and 11. A
     * request is treated as finished when this equals its list size.
     */
    private int count;
    /**
     * Notify flag for customer booking-details photos at location 6. The routine sets it to 1
     * before its loop, and every image after index 0 sets it to 0 before its own call.
     */
    int notifyCountCustomer = 1;


    /**
     * Goes to the foreground as soon as the service is created, before any job runs, using the
     * notification that addNotification builds; the call order matters because startForeground
     * needs that built notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        addNotification();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
    }

    /**
     * Wraps the base context with the one LocaleManager.setLocale returns, so the strings the
     * service loads, such as the notification text, come from that context's resources.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Handles one job per start. The count is raised first so that the same-type check and
     * showUploadedPage see this job among the pending ones; then the tap target is chosen, the
     * pending rows are saved with startId, requestNumber is raised and the location routine runs.
     * All of this happens on the main thread, where the platform calls onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped entirely: it is not counted and starts no routine.
        if (intent != null) {
            // Locked on this service, the same monitor finishRequest holds, so a job starting here
            // and one ending on a worker thread cannot lose an update to the count.
            synchronized (this) {
                remainFiles++;
            }
            // With one job pending, this job is the only one, so its location and object id become
            // the baseline. Example: a lone location 4 job with type_id 12 sets
            // previousRequestType to 4 and previousBookingID to 12; a second location 4 job for
            // type_id 12 then keeps isRequestSameType true, while one for type_id 15 makes it
            // false.
            if (remainFiles <= 1) {
                previousRequestType = intent.getIntExtra("UploadImageLocation", 0);
                if (intent.getIntExtra("UploadImageLocation", 0) == 4) {
                    previousBookingID = intent.getIntExtra("type_id", 0);
                } else if (intent.getIntExtra("UploadImageLocation", 0) == 3) {
                    previousComplaintID = intent.getIntExtra("complaintID", 0);
                } else if (intent.getIntExtra("UploadImageLocation", 0) == 7) {
                    previousCustomerBookingID = intent.getIntExtra("bookingID", 0);
                }
            } else {
                // For an overlapping job at location 3, 4 or 7 both the location and the object id
                // must match the baseline; for the other locations only the location is compared.
                if (intent.getIntExtra("UploadImageLocation", 0) == 4) { // booking
                    isRequestSameType = previousRequestType == intent.getIntExtra("UploadImageLocation", 0)
                            && previousBookingID == intent.getIntExtra("type_id", 0);
                } else if (intent.getIntExtra("UploadImageLocation", 0) == 3) { // complaint
                    isRequestSameType = previousRequestType == intent.getIntExtra("UploadImageLocation", 0)
                            && previousComplaintID == intent.getIntExtra("complaintID", 0);
                } else if (intent.getIntExtra("UploadImageLocation", 0) == 7) { // customer booking
                    isRequestSameType = previousRequestType == intent.getIntExtra("UploadImageLocation", 0)
                            && previousCustomerBookingID == intent.getIntExtra("bookingID", 0);
                } else {
                    // Locations without an id check count as the same type whenever the location
                    // matches. Example: a location 1 job for booking 5 followed by one for booking
                    // 9 gives true, so the notification opens booking details with the later
                    // bookingID, 9.
                    isRequestSameType = previousRequestType == intent.getIntExtra("UploadImageLocation", 0);
                }
            }
            // Chosen before the routine runs so the notification already has the right text when
            // several jobs are pending; the routines call it again before building their own
            // PendingIntent.
            showUploadedPage(intent);

            // Rows are saved under the platform's startId for this start, passed as the
            // requestNumber argument.
            saveUploadedImage(intent, startId);

            if (intent != null) {
                // Raised before the routine so that the routine and its handlers see this job's
                // number.
                requestNumber++;
                mUploadImageLocation = intent.getIntExtra("UploadImageLocation", 0);
                // A location of 0, the default when the extra is missing, or any value above 11
                // matches no case and starts no routine.
                switch (mUploadImageLocation) {
                    case 1:
                        uploadImageFromBookingDetails(intent);
                        break;
                    case 2:
                        uploadImageFromProfile(intent);
                        break;
                    case 3:
                        uploadImageFromComplaint(intent);
                        break;
                    case 4:
                        uploadImageFromBookingDiscussion(intent);
                        break;
                    case 5:
                        uploadImageFromContractorDiscussion(intent);
                        break;
                    case 6:
                        uploadImageFromCustomerBookingDetails(intent);
                        break;
                    case 7:
                        uploadImageFromCustomerBookingDiscussion(intent);
                        break;
                    case 8:
                        uploadImageFromCustomerOfficeDiscussion(intent);
                        break;
                    case 9:
                        uploadImageFromCustomerProfile(intent);
                        break;
                    case 10:
                        uploadAnswerImagesFromStartFinishJob(intent);
                        break;
                    case 11:
                        uploadAnswerImagesFromRateInCustomer(intent);
                        break;
                }
            }
        }
        // Asks the system to recreate the service and deliver the last intents again if its
        // process is killed before the service stops itself.
        return START_REDELIVER_INTENT;
    }


    /**
     * Builds the first notification with an indeterminate progress bar and the plain sending text,
     * and keeps the builder and manager for later updates. The channel id comes from
     * NotificationUtils and is passed to the builder's constructor.
     */
    private void addNotification() {
        //Add big Icon bitmap
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String channel = NotificationUtils.createNotificationChannel(this);
        builder = new NotificationCompat.Builder(this, channel);

        // With indeterminate set, the progress bar only animates and the 100 and 15 values are not
        // shown; ongoing with auto-cancel off keeps the notification in place until the service
        // removes it.
        builder.setSmallIcon(android.R.drawable.stat_sys_upload) // Required!
                .setLargeIcon(bitmap)
                .setContentText(""+getResources().getString(R.string.sending_images))
                .setContentTitle(MainApplication.getContext().getResources().getString(R.string.app_name)+" ")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(""+getResources().getString(R.string.sending_images)))
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false)
                .setProgress(100, 15, true)
                .setOngoing(true);

        notification = builder.build();
        // Kept so updateNotificationMessage can cancel the notification by id once the count
        // reaches zero.
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }


    /**
     * Called from finishRequest while its lock is held. With jobs left it prefixes the count, for
     * example "(2)" before the sending text when two remain, and re-posts through startForeground;
     * at zero it cancels the notification, leaves the foreground and stops the service. A count of
     * one still shows "(1)".
     */
    private void updateNotificationMessage() {
        if (remainFiles >= 1) {
            builder.setContentText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images)));
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
        }
        Log.i(TAG, "run: remainFiles " + remainFiles);
        if (remainFiles == 0) {
            Log.i(TAG, "run: IN remainFiles");

            manager.cancel(UPLOAD_IMAGE_NOTIFY_ID);
            stopForeground(true);
            // stopSelf with no start id ends the service at once; onDestroy then runs
            // UploadedImage.delete and Utils.deleteImages.
            stopSelf();
        }
    }

    /**
     * Ends one request: lowers remainFiles and refreshes the notification under one lock, so that
     * requests ending together on different threads are each counted.
     */
    private synchronized void finishRequest() {
        remainFiles--;
        updateNotificationMessage();
    }

    /**
     * Runs when the service stops. UploadedImage.delete is called first, then Utils.deleteImages;
     * any exception from the second is recorded in Crashlytics and printed, so teardown still
     * reaches super.onDestroy.
     */
    @Override
    public void onDestroy() {
        UploadedImage.delete();
        try {
            Utils.deleteImages();

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);

            ex.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        Log.i(TAG, "onDestroyyyyyyyyyyyyy");

        super.onDestroy();
    }

    /**
     * Binding is not offered; callers reach the service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores the pending content of a discussion job so screens can show it while it uploads. For
     * locations 3, 4, 5, 7 and 8 it first empties the pending list of the visible screen when that
     * screen belongs to the same object, then saves one UploadedImage row per image path;
     * locations 4, 5, 7 and 8 add one more row for the recording when the message is audio. The
     * object type of each row equals the location, and other locations save nothing.
     */
    public void saveUploadedImage(Intent intent, int requestNumber) {
        mUploadImageLocation = intent.getIntExtra("UploadImageLocation", 0);
        if (mUploadImageLocation == 3) {
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ComplaintMessagesActivity) {
                ComplaintMessagesActivity complaint = ((ComplaintMessagesActivity) MainApplication.sLastActivity);

                // Only a screen showing the same complaint is emptied; a screen for another
                // complaint keeps its pending photos.
                if (intent.getIntExtra("complaintID", 0) == complaint.complaintID) {
                    complaint.imagePaths.clear(); //remove images from view
                }
            }
            // The imagePaths extra must be present: this loop, like those for the other locations,
            // iterates it without a null check.
            ArrayList<String> imagesToUpload = intent.getStringArrayListExtra("imagePaths");
            for (String image : imagesToUpload) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(3); //complaint
                uploadedImage.setObjectID(intent.getIntExtra("complaintID", 0));
                // Each image row carries the full message text, and complaint rows are always
                // flagged as non-audio with "0".
                uploadedImage.setObjectMessage(((BookingDiscussionResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                uploadedImage.setImagePath(image);
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.setIsAudio("0");
                uploadedImage.save();
            }
        } else if (mUploadImageLocation == 4) {
            // The contractor-side discussion screen, named in full to keep it apart from the
            // customer DiscussionBookingActivity imported for location 7.
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof au.jallemex.app.activity.DiscussionBookingActivity) {
                au.jallemex.app.activity.DiscussionBookingActivity discussion = ((au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity);

                if (intent.getIntExtra("type_id", 0) == discussion.type_id) {
                    discussion.imagePaths.clear(); //remove images from view
                }
            }
            BookingDiscussionResultObject bookingDiscussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
            ArrayList<String> imagesToUpload = intent.getStringArrayListExtra("imagePaths");
            for (String image : imagesToUpload) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(4);
                uploadedImage.setObjectID(intent.getIntExtra("type_id", 0));
                uploadedImage.setObjectMessage(((BookingDiscussionResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                uploadedImage.setImagePath(image);
                uploadedImage.setIsAudio(bookingDiscussion.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }
            // An audio message adds one row whose path is the recording and whose message is
            // empty, so the text sits only on image rows. The flag is compared after trim, so " 1
            // " counts as audio. Example: two images with flag "1" give three rows.
            if (bookingDiscussion.getIsAudio().trim().equals("1")) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(4);
                uploadedImage.setObjectID(intent.getIntExtra("type_id", 0));
                uploadedImage.setObjectMessage("");
                uploadedImage.setImagePath(bookingDiscussion.getAudioFile());
                uploadedImage.setIsAudio(bookingDiscussion.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }
        } else if (mUploadImageLocation == 5) {
            // Unlike locations 3, 4 and 7, the contractor chat screen is emptied without an id
            // check whenever it is the visible one.
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorMessagesActivity) {
                ((ContractorMessagesActivity) MainApplication.sLastActivity).imagePaths.clear(); //remove images from view

            }

            // The location 5 message is a ContractorDiscussion, and its rows use the contractorID
            // extra as object id.
            ContractorDiscussion objDis = (ContractorDiscussion) intent.getSerializableExtra("discussion");
            ArrayList<String> imagesToUpload = intent.getStringArrayListExtra("imagePaths");

            for (String image : imagesToUpload) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(5);
                uploadedImage.setObjectID(intent.getIntExtra("contractorID", 0));
                uploadedImage.setObjectMessage(objDis.getUser_message());
                uploadedImage.setImagePath(image);
                uploadedImage.setIsAudio(objDis.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }

            if (objDis.getIsAudio().trim().equals("1")) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(5);
                uploadedImage.setObjectID(intent.getIntExtra("contractorID", 0));
                uploadedImage.setObjectMessage("");
                uploadedImage.setImagePath(objDis.getAudioFile());
                uploadedImage.setIsAudio(objDis.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }
        } else if (mUploadImageLocation == 7) {

            // Customer side: the screen's booking_id is matched against the bookingID extra.
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof DiscussionBookingActivity) {
                DiscussionBookingActivity discussion = ((DiscussionBookingActivity) MainApplication.sLastActivity);
                if (intent.getIntExtra("bookingID", 0) == discussion.booking_id) {
                    discussion.imagePaths.clear(); //remove images from view
                }

            }
            BookingDiscussionResultObject resultObject = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
            ArrayList<String> imagesToUpload = intent.getStringArrayListExtra("imagePaths");
            for (String image : imagesToUpload) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(7); //Customer booking
                uploadedImage.setObjectID(intent.getIntExtra("bookingID", 0));
                uploadedImage.setObjectMessage(((BookingDiscussionResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                uploadedImage.setImagePath(image);
                uploadedImage.setIsAudio(resultObject.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }
            if (resultObject.getIsAudio().trim().equals("1")) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(7); //Customer booking
                uploadedImage.setObjectID(intent.getIntExtra("bookingID", 0));
                uploadedImage.setObjectMessage("");
                uploadedImage.setImagePath(resultObject.getAudioFile());
                uploadedImage.setIsAudio(resultObject.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }

        } else if (mUploadImageLocation == 8) {
            // The office chat screen is emptied without an id check whenever it is visible.
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ChatWithOfficeActivity) {
                ((ChatWithOfficeActivity) MainApplication.sLastActivity).imagePaths.clear(); //remove images from view

            }

            ChatWithOfficeResultObject resultObject = (ChatWithOfficeResultObject) intent.getSerializableExtra("discussion");
            ArrayList<String> imagesToUpload = intent.getStringArrayListExtra("imagePaths");

            for (String image : imagesToUpload) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(8); //office chat with customer
                // Office chat rows use the fixed object id -10; the location 8 handler later finds
                // and deletes them by object type 8 and request number instead of by id.
                uploadedImage.setObjectID(-10);
                uploadedImage.setObjectMessage(((ChatWithOfficeResultObject) intent.getSerializableExtra("discussion")).getUser_message());
                uploadedImage.setImagePath(image);
                uploadedImage.setIsAudio(resultObject.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }
            if (resultObject.getIsAudio().trim().equals("1")) {
                UploadedImage uploadedImage = new UploadedImage();
                uploadedImage.setObjectType(8);
                uploadedImage.setObjectID(-10);
                uploadedImage.setObjectMessage("");
                uploadedImage.setImagePath(resultObject.getAudioFile());
                uploadedImage.setIsAudio(resultObject.getIsAudio());
                uploadedImage.setRequestNumber(requestNumber);
                uploadedImage.save();
            }

        }


    }

    /**
     * Chooses where a tap on the notification leads and, when several jobs are pending, updates
     * the notification. If more than one job is pending and isRequestSameType is false, it picks a
     * home screen: ContractorDashBoardNew for contractor locations, and MenuItemsActivity or
     * LoginWithBookingNumber for customer locations. Otherwise it opens the screen of this job's
     * object with the ids it needs. With a single pending job the PendingIntent is not set here;
     * each routine builds it from notificationIntent right after the call.
     */
    public void showUploadedPage(Intent intent) {
        mUploadImageLocation = intent.getIntExtra("UploadImageLocation", 0);

        // A local read from the bookingID extra; the field of the same name is left unchanged.
        int bookingID;
        bookingID = intent.getIntExtra("bookingID", 0);
        String type;

        // Local holder that hides the field of the same name; only the location 4 case forwards
        // it.
        BookingDiscussionResultObject allDiscussionResponse;
        switch (mUploadImageLocation) {
            case 1:
                // Same rule in every case: the home screen is used only when another job is
                // pending and the jobs differ. Example: two location 1 jobs pending with
                // isRequestSameType false open the dashboard with NEW_TASK and CLEAR_TASK, which
                // clears the existing task; a lone job opens booking details for its bookingID.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                } else {
                    notificationIntent = new Intent(this, BookingDetailesActivityNew.class);
                    notificationIntent.putExtra("bookingID", bookingID);
                }
                break;
            case 2:
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                } else {
                    // Location 2 opens the profile screen with no extras.
                    notificationIntent = new Intent(this, ProfileActivity.class);
                }
                break;

            case 3:
                intent.getStringArrayListExtra("imagePaths");
                allDiscussionResponse = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
                type = intent.getStringExtra("type");
                // The complaint screen receives the complaint id and the isFromUploadImageService
                // flag.
                int complaintId = intent.getIntExtra("complaintID", 0);
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                } else {
                    notificationIntent = new Intent(this, ComplaintMessagesActivity.class);
                    notificationIntent.putExtra("complaintID", complaintId);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;
            case 4:
                ArrayList<String> discussionImagePaths = intent.getStringArrayListExtra("imagePaths");
                allDiscussionResponse = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");

                int typeId = intent.getIntExtra("type_id", 0);
                type = intent.getStringExtra("type");
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                } else {

                    // The contractor discussion screen receives the message object and image paths
                    // along with type and type_id, so it has the job's content when opened from
                    // the notification.
                    notificationIntent = new Intent(this, au.jallemex.app.activity.DiscussionBookingActivity.class);
                    notificationIntent.putExtra("type", type);
                    notificationIntent.putExtra("type_id", typeId);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                    notificationIntent.putExtra("discussionObjectFromService", allDiscussionResponse);
                    notificationIntent.putExtra("imagePaths", discussionImagePaths);
                }
                break;
            case 5:
                intent.getStringArrayListExtra("imagePaths");
                ContractorDiscussion con = (ContractorDiscussion) intent.getSerializableExtra("discussion");

                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                } else {
                    // Location 5 opens the contractor chat screen with only the service flag.
                    notificationIntent = new Intent(this, ContractorMessagesActivity.class);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;
            case 6:
                if (remainFiles > 1 && !isRequestSameType) {
                    boolean isLoginAsAccount;
                    // The customer home depends on the login mode stored in preferences: account
                    // login opens the menu, otherwise the booking-number login screen with
                    // from_login. Task flags are added only above SDK 23.
                    isLoginAsAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
                    if (isLoginAsAccount) {
                        notificationIntent = new Intent(this, MenuItemsActivity.class);
                    } else {
                        notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                        notificationIntent.putExtra("from_login", true);
                    }
                    if (Build.VERSION.SDK_INT > 23) {
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                } else {
                    // visit_id defaults to 0 when absent, and the booking parcelable is required
                    // because its start date is read directly.
                    int visit_id = intent.getIntExtra("visit_id", 0);
                    Booking booking = intent.getParcelableExtra("booking");
                    Date date = booking.getBooking_start();
                    // Both calendars are cut to midnight in the default time zone, so only the day
                    // is compared. Example: a booking starting at 14:30 today becomes today's
                    // midnight, equals todayDate and opens TodayBookingDetailsActivity with
                    // visit_id; one starting tomorrow at 09:00 opens
                    // NotTodayBookingDetailsActivity without it.
                    Calendar sdate = Calendar.getInstance();
                    sdate.setTime(date);
                    sdate.set(Calendar.HOUR_OF_DAY, 0);
                    sdate.set(Calendar.MINUTE, 0);
                    sdate.set(Calendar.SECOND, 0);
                    sdate.set(Calendar.MILLISECOND, 0);
                    Calendar todayDate = Calendar.getInstance();
                    todayDate.set(Calendar.HOUR_OF_DAY, 0);
                    todayDate.set(Calendar.MINUTE, 0);
                    todayDate.set(Calendar.SECOND, 0);
                    todayDate.set(Calendar.MILLISECOND, 0);
                    if (sdate.getTimeInMillis() == todayDate.getTimeInMillis()) {
                        notificationIntent = new Intent(this, TodayBookingDetailsActivity.class);
                        notificationIntent.putExtra("booking_id", booking.getId());
                        notificationIntent.putExtra("booking_num", booking.getBooking_num());
                        notificationIntent.putExtra("booking_status", booking.getStatus());
                        notificationIntent.putExtra("visit_id", visit_id);
                        notificationIntent.putExtra("isFromUploadImageService", true);
                    } else {
                        notificationIntent = new Intent(this, NotTodayBookingDetailsActivity.class);
                        notificationIntent.putExtra("booking_id", booking.getId());
                        notificationIntent.putExtra("booking_num", booking.getBooking_num());
                        notificationIntent.putExtra("booking_status", booking.getStatus());
                        notificationIntent.putExtra("isFromUploadImageService", true);
                    }

                }

                break;

            case 7:
                intent.getStringArrayListExtra("imagePaths");
                allDiscussionResponse = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");

                int customer_bookingID = intent.getIntExtra("bookingID", 0);
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, MenuItemsActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    // The customer id and access code come from the CUSTOMER_SETTING preferences
                    // here, not from the intent; mode 0 is MODE_PRIVATE. The other values, such as
                    // booking_num and discussion_id, are passed on from the job's extras.
                    SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", 0);
                    int customer_id = sharedPreferences.getInt("customer_id", 0);
                    String access_code = sharedPreferences.getString("access_code", "");
                    notificationIntent = new Intent(this, DiscussionBookingActivity.class);
                    notificationIntent.putExtra("booking_id", customer_bookingID);
                    notificationIntent.putExtra("booking_num", intent.getStringExtra("booking_num"));
                    notificationIntent.putExtra("customer_id", customer_id);
                    notificationIntent.putExtra("access_token", access_code);
                    notificationIntent.putExtra("discussion_id", intent.getStringExtra("discussion_id"));
                    notificationIntent.putExtra("booking_status", intent.getStringExtra("booking_status"));
                    notificationIntent.putExtra("booking_address", intent.getStringExtra("booking_address"));
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;
            case 8:
                intent.getStringArrayListExtra("imagePaths");
                ChatWithOfficeResultObject obj = (ChatWithOfficeResultObject) intent.getSerializableExtra("discussion");
                // Location 8's home choice is always the menu and adds no task flags.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, MenuItemsActivity.class);
                } else {
                    notificationIntent = new Intent(this, ChatWithOfficeActivity.class);
                    notificationIntent.putExtra("customer_id", intent.getIntExtra("customer_id", 0));
                    notificationIntent.putExtra("access_token", intent.getStringExtra("access_token"));
                    notificationIntent.putExtra("mobile", intent.getStringExtra("mobile"));
                    notificationIntent.putExtra("phone", intent.getStringExtra("phone"));
                    notificationIntent.putExtra("company_name", intent.getStringExtra("company_name"));
                    notificationIntent.putExtra("company_avatar", intent.getStringExtra("company_avatar"));
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;
            case 9:
                // Without account login, location 9 opens the booking-number login screen in both
                // branches; with account login a lone job opens the customer profile.
                boolean isLoginAsAccount;
                isLoginAsAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
                if (remainFiles > 1 && !isRequestSameType) {
                    if (isLoginAsAccount) {
                        notificationIntent = new Intent(this, MenuItemsActivity.class);
                    } else {
                        notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                        notificationIntent.putExtra("from_login", true);
                    }
                } else {
                    if (isLoginAsAccount) {
                        notificationIntent = new Intent(this, CustomerProfileActivity.class);
                    } else {
                        notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                        notificationIntent.putExtra("from_login", true);
                    }
                }
                break;
            case 10:
                // Location 10 follows location 1: the dashboard for mixed jobs, booking details
                // for the bookingID extra otherwise.
                if (remainFiles > 1 && !isRequestSameType) {
                    notificationIntent = new Intent(this, ContractorDashBoardNew.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    notificationIntent = new Intent(this, BookingDetailesActivityNew.class);
                    notificationIntent.putExtra("bookingID", bookingID);
                }
                break;
            case 11:
                // Location 11 picks the customer home as location 6 does; a lone job opens today's
                // booking details with the bookingID extra as booking_id.
                if (remainFiles > 1 && !isRequestSameType) {
                    boolean loginAsAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);
                    if (loginAsAccount) {
                        notificationIntent = new Intent(this, MenuItemsActivity.class);
                    } else {
                        notificationIntent = new Intent(this, LoginWithBookingNumber.class);
                        notificationIntent.putExtra("from_login", true);
                    }
                    if (Build.VERSION.SDK_INT > 23) {
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else {
                    notificationIntent = new Intent(this, TodayBookingDetailsActivity.class);
                    notificationIntent.putExtra("booking_id", bookingID);
                    notificationIntent.putExtra("isFromUploadImageService", true);
                }
                break;
        }

        // Only with more than one pending job does this method refresh the text and content intent
        // itself. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps its
        // extras, and FLAG_IMMUTABLE gives the mutability flag that newer Android versions
        // require.
        if (remainFiles > 1) {
            builder.setContentText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText("(" + remainFiles + ")" + getResources().getString(R.string.sending_images)));
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

        }
    }

    /**
     * Location 11: sends each customer answer photo on its own. Each image is compressed and
     * uploaded to storage, then a worker thread passes the returned paths with the booking id,
     * question id, access token and customer id to imageUploadQuestionsCustomer. Accepted replies
     * raise count, and the request ends when count equals the list size, or at the first error
     * reply, missing reply or exception.
     */
    private void uploadAnswerImagesFromRateInCustomer(Intent intent) {
        bookingID = intent.getIntExtra("bookingID", 0);
        // Token and customer id come from this job's extras and are held in locals, so the shared
        // fields of the same name are not touched.
        String access_token = intent.getStringExtra("access_token");
        int customer_id = intent.getIntExtra("customer_id", 0);
        // When true, the content intent is left as it was and only the notification is rebuilt;
        // otherwise it points at the screen showUploadedPage chose.
        boolean fromMakeBooking = intent.getBooleanExtra("from_make_booking", false);
        showUploadedPage(intent);
        if (!fromMakeBooking) {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
        }

        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");
        // A null list ends the request and starts nothing; the next check then skips the loop.
        if (imgList == null) {
            finishRequest();
        }
        if (imgList != null) {
            // Reset before the loop; the field is shared with location 6, which resets it too.
            count = 0;
            // Set by the first failure, so that a request ends only once.
            final AtomicBoolean ended = new AtomicBoolean();
            ArrayList<String> rawImages = null;
            for (int i = 0; i < imgList.size(); i++) {
                rawImages = new ArrayList<>();
                // Each image gets its own one-element list and its own upload call, so each
                // callback receives only that image's paths and index.
                rawImages.add(CustomerUtils.compressImage(imgList.get(i).getImageFile(), this));
                try {
                    // Effectively final copy of the index for the callback, since the loop
                    // variable cannot be captured.
                    int finalI = i;
                    RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.COMPANY_IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                        @Override
                        public void onSuccess(final ArrayList<String> file_paths) {

                            // The server call blocks, so it runs on a new thread rather than on
                            // whatever thread delivered the storage callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        MsgTypeResponse typeResponse = RequestWrapper.imageUploadQuestionsCustomer(imgList.get(finalI).getBookingId(), imgList.get(finalI).getQuestion_id(), file_paths, access_token, customer_id);
                                        if (typeResponse != null && typeResponse.getType() != null) {
                                            // Only success and error act; any other type value
                                            // ends nothing.
                                            switch (typeResponse.getType()) {
                                                case success:
                                                    count++;
                                                    // Example: with three images, the third accepted
                                                    // reply raises count to 3, which equals the size and
                                                    // ends the request.
                                                    if (count == imgList.size()) {
                                                        finishRequest();
                                                    }
                                                    break;
                                                case error:
                                                    // The first failure ends the request and leaves
                                                    // ended true, so a second failure does not lower
                                                    // remainFiles again. Accepted replies after a
                                                    // failure only raise count, which cannot reach the
                                                    // size because the failed image is never counted.
                                                    if (ended.compareAndSet(false, true)) {
                                                        finishRequest();
                                                    }
                                                    break;
                                            }

                                        } else {
                                            if (ended.compareAndSet(false, true)) {
                                                finishRequest();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        if (ended.compareAndSet(false, true)) {
                                            finishRequest();
                                        }
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onSuccess() {

                        }

                        // Left empty here, so a storage failure reported through this callback
                        // does not call finishRequest.
                        @Override
                        public void onFailed() {

                        }
                    });
                } catch (Exception ex) {
                    // An exception thrown by this image's upload call ends the request once,
                    // through the same flag as the server failures.
                    ex.printStackTrace();
                    if (ended.compareAndSet(false, true)) {
                        finishRequest();
                    }
                }

            }
        }

    }

    /**
     * Location 10: sends each contractor answer photo on its own to imageUploadQuestions, counting
     * accepted replies per request. For a normal job each reply saves an AnswerAttachment row,
     * records the question id and removes the offline copies; for a job from the booking-making
     * flow the attachment is only added to the in-memory Utils.newBooking. Failures end the
     * request through the ended flag.
     */
    private void uploadAnswerImagesFromStartFinishJob(Intent intent) {
        bookingID = intent.getIntExtra("bookingID", 0);
        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");
        // With no list sent, it only ends the request and returns.
        if (imgList == null) {
            finishRequest();
            return;
        }
        ArrayList<String> rawImages = null;
        // from_make_booking picks between saving attachments locally and adding them to
        // Utils.newBooking.
        boolean fromMakeBooking = intent.getBooleanExtra("from_make_booking", false);
        // Question ids of accepted photos, added from several worker threads, so each add locks
        // the list.
        ArrayList<Integer> questionsIds = new ArrayList<>();
        // Counted per request, so that requests that overlap each end with their own photos.
        final AtomicInteger uploaded = new AtomicInteger();
        // Set by the first failure, so that a request ends only once.
        final AtomicBoolean ended = new AtomicBoolean();
        // Unlike location 11, the content intent is always replaced here.
        showUploadedPage(intent);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

        for (int i = 0; i < imgList.size(); i++) {
            rawImages = new ArrayList<String>();
            rawImages.add(CustomerUtils.compressImage(imgList.get(i).getImageFile(), this));
            try {
                int finalI = i;
                RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.COMPANY_IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // No token or customer id: the contractor call takes only
                                    // booking id, question id and the storage paths.
                                    MsgTypeResponse typeResponse = RequestWrapper.imageUploadQuestions(imgList.get(finalI).getBookingId(), imgList.get(finalI).getQuestion_id(), file_paths);
                                    if (typeResponse != null && typeResponse.getType() != null) {
                                        switch (typeResponse.getType()) {
                                            case success:
                                                // Saving the local records can throw; that counts as
                                                // a failure of the request and ends it once, and the
                                                // photo is then not counted.
                                                try {
                                                    if (!fromMakeBooking) {
                                                        // The attachment row is saved only when the reply
                                                        // carries one; a success without it still counts the
                                                        // photo.
                                                        if (typeResponse.getAnswer_attachment() != null) {
                                                            AnswerAttachment answerAttachment = new AnswerAttachment();
                                                            answerAttachment.setId(typeResponse.getAnswer_attachment().getAttachment_id());
                                                            answerAttachment.setCompressed_file(typeResponse.getAnswer_attachment().getCompressed_file());
                                                            answerAttachment.setAnswer_id(typeResponse.getAnswer_attachment().getAnswer_id());
                                                            answerAttachment.save();
                                                        }
                                                        if (imgList.get(finalI).getQuestion_id() != null) {
                                                            // The question id arrives as a string; a non-numeric
                                                            // value throws here, and the catch below treats that
                                                            // as a failure.
                                                            int questionId = Integer.parseInt(imgList.get(finalI).getQuestion_id());
                                                            synchronized (questionsIds) {
                                                                questionsIds.add(questionId);
                                                            }
                                                            // The server has the photo: its offline copies of this
                                                            // booking and question are removed.
                                                            ImageOffline.DeleteImagesByBookingAndQuestion(Integer.parseInt(imgList.get(finalI).getBookingId()), questionId);
                                                        }
                                                    } else {
                                                        // In the booking-making flow the reply's question id
                                                        // is stored as the answer id, and the attachment is
                                                        // kept only in Utils.newBooking.
                                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                                        answerAttachment.setId(typeResponse.getAnswer_attachment().getAttachment_id());
                                                        answerAttachment.setAnswer_id(typeResponse.getAnswer_attachment().getQuestion_id());
                                                        Utils.newBooking.getAnswerAttachments().add(answerAttachment);
                                                    }

                                                    // Example: four photos all accepted; the fourth
                                                    // incrementAndGet returns 4, equal to the size, and
                                                    // ends the request. The atomic counter keeps two
                                                    // replies finishing together from reading the same
                                                    // value.
                                                    if (uploaded.incrementAndGet() == imgList.size()) {
                                                        finishRequest();
                                                    }
                                                } catch (Exception ex) {
                                                    if (ended.compareAndSet(false, true)) {
                                                        finishRequest();
                                                    }
                                                    ex.printStackTrace();
                                                }
                                                break;
                                            case error:
                                                if (ended.compareAndSet(false, true)) {
                                                    finishRequest();
                                                }
                                                break;
                                        }
                                    } else {
                                        if (ended.compareAndSet(false, true)) {
                                            finishRequest();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    if (ended.compareAndSet(false, true)) {
                                        finishRequest();
                                    }

                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });
            } catch (Exception ex) {
                // An exception thrown by this image's upload call ends the request once, sharing
                // the flag with the server failures.
                ex.printStackTrace();
                if (ended.compareAndSet(false, true)) {
                    finishRequest();
                }
            }

        }
    }


    /**
     * Location 1. Uploads each booking photo separately, with its service, image type and comment.
     * Each photo is counted once its server call returns, and remainFiles is lowered when that
     * count reaches the list size. A null list starts nothing and only ends the request.
     */
    private void uploadImageFromBookingDetails(Intent intent) {

        // Unchecked cast of the serialized list; each element supplies file, booking id, service,
        // image type and comment.
        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");

        if (imgList == null) {
            finishRequest();
        }
        if (imgList != null) {
            // Recorded in the shared field only when a list is present.
            bookingID = intent.getIntExtra("bookingID", 0);
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
            // Counted per request, so that requests that overlap each end with their own photos.
            final AtomicInteger uploaded = new AtomicInteger();
            for (int i = 0; i < imgList.size(); i++) {

                ArrayList<String> rawImages = new ArrayList<String>();
                // One compressed file per upload call, with IMAGE_ATTACHMENT as target, so each
                // callback maps back to one list index.
                rawImages.add(CustomerUtils.compressImage(imgList.get(i).getImageFile(), this));
                try {
                    int finalI = i;
                    RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                        @Override
                        public void onSuccess(final ArrayList<String> file_paths) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    // Only index 0 is sent with the notify flag 1, whatever order
                                    // the callbacks run in. Every photo counts once its call
                                    // returns, accepted or not.
                                    RequestWrapper.contractorUploadPhotoNew(imgList.get(finalI).getBookingId(), "" + imgList.get(finalI).getService(), "" + imgList.get(finalI).getImageType(),
                                            imgList.get(finalI).getComment(), file_paths, finalI > 0 ? 0 : 1);
                                    // Example: three photos; the third returning call raises the
                                    // counter to 3 and ends the request, whichever order the calls
                                    // return in.
                                    if (uploaded.incrementAndGet() == imgList.size()) {
                                        finishRequest();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                } catch (Exception ex) {
                    // An exception from this photo's upload call ends the request here, and that
                    // photo is never counted.
                    ex.printStackTrace();
                    finishRequest();
                }

            }
        }
    }


    /**
     * Location 2: uploads one contractor profile picture. The file is compressed and uploaded as
     * USER_ATTACHMENT, and a worker thread sends the paths as a JSON array to
     * uploadContractorPhoto. On an authorised success it refreshes a visible ProfileActivity with
     * the local uri and calls HelloActivity.saveProfileData; every reply outcome of the thread
     * ends the request once.
     */
    private void uploadImageFromProfile(Intent intent) {


        try {
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
            String uri = intent.getStringExtra("image_uri");
            String compressedImage = CustomerUtils.compressImage(uri, this);
            ArrayList<String> rawImages = new ArrayList<>();
            rawImages.add(compressedImage);

            RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.USER_ATTACHMENT, false, new OnUploadCallBack() {
                @Override
                public void onSuccess(final ArrayList<String> file_paths) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i("MyAmplifyApp", "" + file_paths.size());
                                // Paths are copied into a JSON array in callback order for the
                                // request body.
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }
                       /* upload response */
                                MsgTypeResponse response = RequestWrapper.uploadContractorPhoto(array);

                                // A null reply, an unauthorised one or one without a type ends the
                                // request with no screen update.
                                if (response != null && response.isAuthrezed() && response.getType() != null) {

                                    switch (response.getType()) {
                                        case success:
                                            // The refresh is posted to the activity's UI thread
                                            // because this code runs on the worker thread; it
                                            // passes the original uri, not the compressed copy.
                                            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ProfileActivity) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((ProfileActivity) MainApplication.sLastActivity).refreshImageProfile(uri);
                                                    }
                                                });
                                            }
                                            // Runs on the worker thread after the refresh has been
                                            // queued, before the request ends.
                                            HelloActivity.saveProfileData();
                                            finishRequest();
                                            break;
                                        case error:
                                            finishRequest();
                                            break;
                                    }
                                } else {
                                    finishRequest();
                                }
                            } catch (Exception ex) {
                                // An exception in the reply step also ends the request, so the
                                // count still falls.
                                ex.printStackTrace();
                                finishRequest();
                            }
                        }
                    }).start();

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailed() {

                }
            });
        } catch (Exception ex) {
            // An exception while building the notification, compressing or starting the upload is
            // recorded in Crashlytics and ends the request.
            FirebaseCrashlytics.getInstance().recordException(ex);

            finishRequest();
            ex.printStackTrace();
        }


    }

    /**
     * Location 3: posts a complaint message with all its images in one storage upload. The reply
     * thread calls addDiscussion, then either updates the complaint screen when it shows this
     * complaint or, when it does not, flags the saved rows as uploaded, and finally ends the
     * request. A storage failure shows the retry panel on a matching screen and ends the request.
     */
    private void uploadImageFromComplaint(Intent intent) {

        // Stored in fields that the reply thread reads later.
        imagePaths = intent.getStringArrayListExtra("imagePaths");
        discussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
        // Kept local, so the reply thread uses this job's type.
        String type = intent.getStringExtra("type");
        complaintID = intent.getIntExtra("complaintID", 0);
        // This request's number and id, kept for its reply.
        final int startRequestNumber = requestNumber;
        final int startComplaintID = complaintID;
        showUploadedPage(intent);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        notification = builder.build();
        startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

        // All images are compressed before a single upload call, so one callback returns the
        // storage paths of the whole message.
        ArrayList<String> rawImages = new ArrayList<String>();

        for (int i = 0; i < imagePaths.size(); i++) {


            rawImages.add(CustomerUtils.compressImage(imagePaths.get(i), this));
        }
        RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
            @Override
            public void onSuccess(final ArrayList<String> file_paths) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray array = new JSONArray();
                        for (int i = 0; i < file_paths.size(); i++) {
                            array.put(file_paths.get(i));
                        }

                        // The audio argument is null because complaint messages carry images only.
                        // complaintID and discussion are read from the fields as they stand when
                        // this thread runs.
                        allDiscussionResponse = RequestWrapper.addDiscussion(complaintID, type, discussion, array, null);

                        // The screen must be the complaint screen for the same complaint;
                        // otherwise the else branch below only updates the saved rows.
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ComplaintMessagesActivity
                                && complaintID == ((ComplaintMessagesActivity) MainApplication.sLastActivity).complaintID) {
                            complaintMessagesActivity = (ComplaintMessagesActivity) MainApplication.sLastActivity;
                            if (allDiscussionResponse != null && allDiscussionResponse.getType() != null) {
                                switch (allDiscussionResponse.getType()) {
                                    case success:
                                        // Taken from the values saved when this request began,
                                        // because requestNumber and complaintID may change if
                                        // another request starts in the meantime.
                                        final int tempRequestNumber = startRequestNumber;
                                        // Copy of the shared image list for the UI runnable, which
                                        // runs later on the UI thread.
                                        tempImageList = new ArrayList<>();
                                        tempImageList.addAll(imagePaths);
                                        int tempComplaintID = startComplaintID;
                                        if (allDiscussionResponse.getDiscussion() != null) {
                                            // The reply's discussion is appended from the worker
                                            // thread; the list and scroll are then refreshed on
                                            // the UI thread.
                                            complaintMessagesActivity.allDiscussionBooking.add(allDiscussionResponse.getDiscussion());
                                            complaintMessagesActivity.userName = allDiscussionResponse.getDiscussion().getUsername();
                                            complaintMessagesActivity.businessName = allDiscussionResponse.getDiscussion().getBusiness_name();
                                            complaintMessagesActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Refreshes only when the screen still has its
                                                    // adapter.
                                                    if (complaintMessagesActivity != null && complaintMessagesActivity.complaintDiscussionAdapter != null) {
                                                        complaintMessagesActivity.refreshList();
                                                        // Posted to the list so the scroll runs after the
                                                        // refresh; the index is size - 1, the message just
                                                        // appended.
                                                        complaintMessagesActivity.complaintDiscussionList.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                complaintMessagesActivity.complaintDiscussionList.getLayoutManager().scrollToPosition(complaintMessagesActivity.allDiscussionBooking.size() - 1);
                                                            }
                                                        });
                                                    }

                                                }
                                            });

                                        }
                                        complaintMessagesActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reads the photos still shown in the pending grid
                                                // as strings.
                                                ArrayList<String> tmpPhotoToSend = new ArrayList<>();
                                                if (complaintMessagesActivity.gvPhotoToSend.getAdapter() != null && complaintMessagesActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                                    for (int i = 0; i < complaintMessagesActivity.gvPhotoToSend.getAdapter().getCount(); i++) {
                                                        tmpPhotoToSend.add(complaintMessagesActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                                    }
                                                }

                                                // remove deletes one matching entry per sent path,
                                                // unlike the removeAll used in the discussion
                                                // handlers. Example: grid [a, b, a] and sent [a]
                                                // leave [b, a] here, where removeAll would leave
                                                // [b].
                                                if (tmpPhotoToSend.size() > 0 && tempImageList != null && tempImageList.size() > 0) {
                                                    for (String path : tempImageList) {
                                                        tmpPhotoToSend.remove(path);
                                                    }
                                                    // A fresh adapter replaces the grid's contents with
                                                    // the remaining paths.
                                                    complaintMessagesActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(tmpPhotoToSend));
                                                }
                                                // With no photos left, the comment box is hidden and
                                                // the typed comment reset; this also runs when the
                                                // grid was empty from the start.
                                                if (tmpPhotoToSend.size() <= 0) {
                                                    complaintMessagesActivity.HideLinearLayoutCommentToSend();
                                                    complaintMessagesActivity.restComment();
                                                }
                                                // Deletes the rows saved for this complaint and
                                                // request number, now that the server has the
                                                // message.
                                                UploadedImage.deleteUploadedImagesByObjectID(tempComplaintID, tempRequestNumber);
                                                //Send SMS To Customer
                                                if (discussion != null && (discussion.isNotifyCustomer() == 1) && discussion.getUser_message() != null && !discussion.getUser_message().trim().equalsIgnoreCase("")) {
                                                    try {
                                                        Complaint complaint;
                                                        // The booking and customer are looked up from the
                                                        // complaintID field; the dialog needs a non-zero
                                                        // customer id and a non-empty mobile number.
                                                        complaint = Complaint.getComplaintByID(complaintID);
                                                        if (complaint != null && complaint.getBooking() != null && complaint.getBooking().getCustomer() != null) {
                                                            int customerId = complaint.getBooking().getCustomer().getId();
                                                            String customerPhone = complaint.getBooking().getCustomer().getMobile1();
                                                            if (customerId != 0 && customerPhone != null && !customerPhone.equalsIgnoreCase("")) {
                                                                // Shown with the fragment manager of the current top
                                                                // activity, on the UI thread where this runnable
                                                                // runs.
                                                                SmsToCustomerFromDiscussion.newInstance(complaint.getBooking().getId(), customerId, customerPhone, discussion.getUser_message()).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SmsToCustomerFromDiscussion");
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        // Errors in the SMS step are printed and reported,
                                                        // and leave the rest of the success handling in
                                                        // place.
                                                        ex.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                                    }
                                                }
                                                //End Send SMS To Customer
                                            }
                                        });
                                        break;
                                    case error:
                                        // On an error reply the message is cloned field by field
                                        // with the image list attached, so the retry panel gets
                                        // its own object rather than the shared discussion field.
                                        tempImageList = new ArrayList<>();
                                        tempImageList.addAll(imagePaths);
                                        BookingDiscussionResultObject temp = new BookingDiscussionResultObject();
                                        temp.setAudioFile(discussion.getAudioFile());
                                        temp.setIsAudio(discussion.getIsAudio());
                                        temp.setAvatar(discussion.getAvatar());
                                        temp.setBokAddressForChatList(discussion.getBokAddressForChatList());
                                        temp.setBokNumForChatList(discussion.getBokNumForChatList());
                                        temp.setBusiness_name(discussion.getBusiness_name());
                                        temp.setCreated(discussion.getCreated());
                                        temp.setDiscussion_id(discussion.getDiscussion_id());
                                        temp.setImages(discussion.getImages());
                                        temp.setLarge_path(discussion.getLarge_path());
                                        temp.setNotifyCustomer(discussion.isNotifyCustomer());
                                        temp.setUser_message(discussion.getUser_message());
                                        temp.setPosition(discussion.getPosition());
                                        temp.setReplies(discussion.getReplies());
                                        temp.setThumbnail_path(discussion.getThumbnail_path());
                                        temp.setUploading(discussion.isUploading());
                                        temp.setUser_id(discussion.getUser_id());
                                        temp.setUser_name(discussion.getUser_name());
                                        temp.setUser_role_id(discussion.getUser_role_id());
                                        temp.setUsername(discussion.getUsername());
                                        temp.setTempImageList(tempImageList);
                                        // Id and request number read from the fields as they stand
                                        // now, for the retry call.
                                        final int tempComplaintDiscussionID = complaintID;
                                        final int tempDiscussionRequestNumber = requestNumber;
                                        complaintMessagesActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                complaintMessagesActivity.ShowLinearLayoutRetryCommentToSend(temp, tempImageList, tempComplaintDiscussionID, tempDiscussionRequestNumber);
                                            }
                                        });
                                        break;
                                }
                            } else {
                                // A null reply or one without a type also shows the retry panel,
                                // this time with the shared discussion field itself.
                                complaintMessagesActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        discussion.setTempImageList(imagePaths);
                                        complaintMessagesActivity.ShowLinearLayoutRetryCommentToSend(discussion, imagePaths, complaintID, requestNumber);
                                    }
                                });

                            }
                        } else {
                            //Update Uploaded =1
                            List<UploadedImage> uploadedImages;
                            // The complaint screen is not showing this complaint: each row saved
                            // under this request's start values gets isUploaded set to 1 and is
                            // saved again.
                            uploadedImages = UploadedImage.getUploadedObject(startComplaintID, startRequestNumber);
                            if (uploadedImages != null) {
                                for (int i = 0; i < uploadedImages.size(); i++) {
                                    uploadedImages.get(i).setIsUploaded(1);
                                    uploadedImages.get(i).save();
                                }
                            }
                        }
                        // Reached on every path of the reply thread, so each message that got a
                        // storage callback ends once here.
                        finishRequest();

                    }
                }).start();
            }

            @Override
            public void onSuccess() {

            }

            // Unlike the per-image routines, this storage failure callback acts: it shows the
            // retry panel with this request's start values when the same complaint is on screen,
            // then ends the request.
            @Override
            public void onFailed() {
                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ComplaintMessagesActivity
                        && startComplaintID == ((ComplaintMessagesActivity) MainApplication.sLastActivity).complaintID) {
                    ComplaintMessagesActivity failedActivity = (ComplaintMessagesActivity) MainApplication.sLastActivity;
                    failedActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            discussion.setTempImageList(imagePaths);
                            failedActivity.ShowLinearLayoutRetryCommentToSend(discussion, imagePaths, startComplaintID, startRequestNumber);
                        }
                    });
                }
                finishRequest();
            }
        });


    }

    /**
     * Handles the addDiscussion reply for location 4 on the worker thread and always ends the
     * request at the end. When the contractor discussion screen for DiscussionBookingID is
     * visible, a success appends the message, refreshes the list, clears sent photos and saved
     * rows, and may offer an SMS; an error or missing reply shows the retry panel. When another
     * screen is visible, the messages list is told a discussion was sent and the saved rows are
     * flagged as uploaded. All inputs come from shared fields.
     */
    private void onPostExecuteUploadImageFromBookingDiscussion() {
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof au.jallemex.app.activity.DiscussionBookingActivity) {
            if (DiscussionBookingID == ((au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity).type_id) {
                final au.jallemex.app.activity.DiscussionBookingActivity discussionBookingActivity = ((au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity);
                // The if without braces governs the whole switch, and the later else belongs to
                // it.
                if (allDiscussionResponse != null && allDiscussionResponse.getType() != null)
                    switch (allDiscussionResponse.getType()) {
                        case success:

                            // The message is copied field by field with the sent image list,
                            // giving the handlers an object apart from the shared discussion
                            // field.
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            BookingDiscussionResultObject temp = new BookingDiscussionResultObject();
                            temp.setAudioFile(discussion.getAudioFile());
                            temp.setIsAudio(discussion.getIsAudio());
                            temp.setAvatar(discussion.getAvatar());
                            temp.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            temp.setBokNumForChatList(discussion.getBokNumForChatList());
                            temp.setBusiness_name(discussion.getBusiness_name());
                            temp.setCreated(discussion.getCreated());
                            temp.setDiscussion_id(discussion.getDiscussion_id());
                            temp.setImages(discussion.getImages());
                            temp.setLarge_path(discussion.getLarge_path());
                            temp.setNotifyCustomer(discussion.isNotifyCustomer());
                            temp.setUser_message(discussion.getUser_message());
                            temp.setPosition(discussion.getPosition());
                            temp.setReplies(discussion.getReplies());
                            temp.setThumbnail_path(discussion.getThumbnail_path());
                            temp.setUploading(discussion.isUploading());
                            temp.setUser_id(discussion.getUser_id());
                            temp.setUser_name(discussion.getUser_name());
                            temp.setUser_role_id(discussion.getUser_role_id());
                            temp.setUsername(discussion.getUsername());
                            temp.setTempImageList(tempImageList);
                            // Id and request number captured now for the UI runnable.
                            final int tempBookingID = DiscussionBookingID;
                            final int tempRequestNumber = requestNumber;

                            // An audio message's local recording is deleted through the screen's
                            // recorder once the server accepted it.
                            if (temp.getIsAudio().equals("1") && discussionBookingActivity.audioRecorder != null) {
                                discussionBookingActivity.audioRecorder.deleteRecording(temp.getAudioFile());
                            }
                            // Without a discussion in the reply, the screen is left unchanged
                            // apart from the recording removal.
                            if (allDiscussionResponse.getDiscussion() != null) {
                                discussionBookingActivity.allDiscussion.add(allDiscussionResponse.getDiscussion());
                                discussionBookingActivity.userName = allDiscussionResponse.getDiscussion().getUsername();
                                discussionBookingActivity.businessName = allDiscussionResponse.getDiscussion().getBusiness_name();
                                discussionBookingActivity.isDiscussionSend = true;
                                discussionBookingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // An empty participant list gets the logged-in user's
                                        // avatar and name.
                                        if (discussionBookingActivity.list.size() == 0) {
                                            discussionBookingActivity.list.add(MainApplication.getLoginUser().getAvatar());
                                            if (discussionBookingActivity.adapter != null) {
                                                discussionBookingActivity.adapter.notifyDataSetChanged();
                                            }
                                            discussionBookingActivity.tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                                            discussionBookingActivity.vDivider.setVisibility(View.VISIBLE);
                                        }
                                        if (discussionBookingActivity.easyAdapter != null) {
                                            discussionBookingActivity.easyAdapter.notifyDataSetChanged();
                                        }

                                        // Shows the message list and scrolls to the last item when
                                        // it has entries; otherwise shows the no-data view.
                                        if (discussionBookingActivity.allDiscussion != null && discussionBookingActivity.allDiscussion.size() != 0) {
                                            discussionBookingActivity.llNoData.setVisibility(View.GONE);
                                            discussionBookingActivity.vDivider.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.lv_discussion.setVisibility(View.VISIBLE);
                                            if (discussionBookingActivity.lv_discussion != null) {
                                                discussionBookingActivity.lv_discussion.getLayoutManager().scrollToPosition(discussionBookingActivity.allDiscussion.size() - 1);
                                            }
                                        } else {
                                            discussionBookingActivity.llNoData.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.vDivider.setVisibility(View.GONE);
                                            discussionBookingActivity.lv_discussion.setVisibility(View.GONE);
                                        }


                                        ArrayList<String> tmpPhotoToSend = new ArrayList<>();
                                        if (discussionBookingActivity.gvPhotoToSend.getAdapter() != null && discussionBookingActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                            for (int i = 0; i < discussionBookingActivity.gvPhotoToSend.getAdapter().getCount(); i++) {
                                                tmpPhotoToSend.add(discussionBookingActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                            }
                                        }

                                        if (tmpPhotoToSend.size() > 0 && tempImageList != null && tempImageList.size() > 0) {
                                            // removeAll drops every grid entry equal to a sent
                                            // path, duplicates included.
                                            tmpPhotoToSend.removeAll(tempImageList);
                                            discussionBookingActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(tmpPhotoToSend));
                                        }
                                        // Deletes the rows of this booking and request now that
                                        // the message is on the server.
                                        UploadedImage.deleteUploadedImagesByObjectID(tempBookingID, tempRequestNumber);

                                        // The lookup with "1" for this id decides whether the
                                        // audio panel stays: an empty result hides it.
                                        List<UploadedImage> uploadedImages = UploadedImage.getSpecificUploadedFiles(tempBookingID, "1");
                                        if(uploadedImages != null && uploadedImages.size() <=0){
                                            discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }


                                        // The comment box closes only when no photos remain and
                                        // that lookup is empty.
                                        if (tmpPhotoToSend.size() <= 0 && uploadedImages != null && uploadedImages.size() <= 0) {
                                            discussionBookingActivity.HideLinearLayoutCommentToSend();
                                            discussionBookingActivity.restComment();

                                            if (temp.getIsAudio().equals("1")) {
                                                discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                            }


                                        }

                                        discussionBookingActivity.isDiscussionSend = true;


                                        // Sets the screen's result to RESULT_OK with
                                        // isDiscussionSend true, for whichever screen started it.
                                        Intent intent2 = new Intent();
                                        intent2.putExtra("isDiscussionSend", true);
                                        discussionBookingActivity.setResult(Activity.RESULT_OK, intent2);


                                        //Send SMS To Customer
                                        if (discussion != null && (discussion.isNotifyCustomer() == 1) && discussion.getUser_message() != null && !discussion.getUser_message().trim().equalsIgnoreCase("")) {
                                            try {
                                                Booking booking;
                                                Invoice invoice;
                                                Estimate estimate;
                                                int customerId = 0;
                                                String customerPhone = "";
                                                int bookingId = 0;
                                                // type picks the table for the id: "booking",
                                                // "invoice" or "estimate". Any other value leaves
                                                // bookingId at 0 and no dialog appears; a null type
                                                // makes the string switch throw, which the catch
                                                // below records.
                                                switch (type) {
                                                    case "booking": //Booking
                                                        booking = Booking.getByID(tempBookingID);
                                                        if (booking != null && booking.getCustomer() != null) {
                                                            bookingId = booking.getId();
                                                            customerId = booking.getCustomer().getId();
                                                            customerPhone = booking.getCustomer().getMobile1();
                                                        }
                                                        break;
                                                    case "invoice": //Invoice
                                                        invoice = Invoice.getInvoiceByID(tempBookingID);
                                                        if (invoice != null && invoice.getBooking() != null && invoice.getBooking().getCustomer() != null) {
                                                            bookingId = invoice.getBooking().getId();
                                                            customerId = invoice.getBooking().getCustomer().getId();
                                                            customerPhone = invoice.getBooking().getCustomer().getMobile1();
                                                        }
                                                        break;
                                                    case "estimate": //estimate
                                                        estimate = Estimate.getEstimateByID(tempBookingID);
                                                        if (estimate != null && estimate.getBooking() != null && estimate.getBooking().getCustomer() != null) {
                                                            bookingId = estimate.getBooking().getId();
                                                            customerId = estimate.getBooking().getCustomer().getId();
                                                            customerPhone = estimate.getBooking().getCustomer().getMobile1();
                                                        }
                                                        break;
                                                }

                                                // Booking id, customer id and phone must all be set
                                                // for the dialog.
                                                if (bookingId != 0 && customerId != 0 && customerPhone != null && !customerPhone.equalsIgnoreCase("")) {
                                                    SmsToCustomerFromDiscussion.newInstance(bookingId, customerId, customerPhone, discussion.getUser_message()).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SmsToCustomerFromDiscussion");
                                                }

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }
                                        }
                                        //End Send SMS To Customer
                                    }
                                });
                            }
                            break;
                        // An error reply shows the retry panel with a clone of the message and the
                        // values captured here.
                        case error:
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            BookingDiscussionResultObject temp2 = new BookingDiscussionResultObject();
                            temp2.setAudioFile(discussion.getAudioFile());
                            temp2.setIsAudio(discussion.getIsAudio());
                            temp2.setAvatar(discussion.getAvatar());
                            temp2.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            temp2.setBokNumForChatList(discussion.getBokNumForChatList());
                            temp2.setBusiness_name(discussion.getBusiness_name());
                            temp2.setCreated(discussion.getCreated());
                            temp2.setDiscussion_id(discussion.getDiscussion_id());
                            temp2.setImages(discussion.getImages());
                            temp2.setLarge_path(discussion.getLarge_path());
                            temp2.setNotifyCustomer(discussion.isNotifyCustomer());
                            temp2.setUser_message(discussion.getUser_message());
                            temp2.setPosition(discussion.getPosition());
                            temp2.setReplies(discussion.getReplies());
                            temp2.setThumbnail_path(discussion.getThumbnail_path());
                            temp2.setUploading(discussion.isUploading());
                            temp2.setUser_id(discussion.getUser_id());
                            temp2.setUser_name(discussion.getUser_name());
                            temp2.setUser_role_id(discussion.getUser_role_id());
                            temp2.setUsername(discussion.getUsername());
                            temp2.setTempImageList(tempImageList);
                            final int tempBookingDiscussionID = DiscussionBookingID;
                            final int tempDiscussionRequestNumber = requestNumber;

                            discussionBookingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(temp2, tempImageList, tempBookingDiscussionID, tempDiscussionRequestNumber);
                                }
                            });

                            break;
                    }
                else {
                    discussionBookingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            discussion.setTempImageList(imagePaths);
                            discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(discussion, imagePaths, DiscussionBookingID, requestNumber);
                        }
                    });

                }
            } else {
                if (MainApplication.sLastActivity instanceof BottomBarMessagesActivity) {
                    Intent intent = new Intent();
                    intent.putExtra("isDiscussionSend", true);
                    ((BottomBarMessagesActivity) MainApplication.sLastActivity).onActivityResult(0, Activity.RESULT_OK, intent);
                }
                //Update Uploaded =1
                List<UploadedImage> uploadedImages;
                // The visible discussion screen is for another object: rows saved for
                // DiscussionBookingID and requestNumber get isUploaded set to 1.
                uploadedImages = UploadedImage.getUploadedObject(DiscussionBookingID, requestNumber);
                if (uploadedImages != null) {
                    for (int i = 0; i < uploadedImages.size(); i++) {
                        uploadedImages.get(i).setIsUploaded(1);
                        uploadedImages.get(i).save();
                    }
                }
            }
        } else {
            // No discussion screen on top: a visible BottomBarMessagesActivity gets
            // onActivityResult called directly with RESULT_OK and isDiscussionSend true, on this
            // worker thread.
            if (MainApplication.sLastActivity instanceof BottomBarMessagesActivity) {
                Intent intent = new Intent();
                intent.putExtra("isDiscussionSend", true);
                ((BottomBarMessagesActivity) MainApplication.sLastActivity).onActivityResult(0, Activity.RESULT_OK, intent);
            }
            //Update Uploaded =1
            List<UploadedImage> uploadedImages;
            // Then the rows for this id and request number are flagged as uploaded.
            uploadedImages = UploadedImage.getUploadedObject(DiscussionBookingID, requestNumber);
            if (uploadedImages != null) {
                for (int i = 0; i < uploadedImages.size(); i++) {
                    uploadedImages.get(i).setIsUploaded(1);
                    uploadedImages.get(i).save();
                }
            }
        }
        // The single end of the request for every path of this handler.
        finishRequest();

    }

    /**
     * Location 4: stores the job's inputs in fields, then uploads either the recording or the
     * images and sends addDiscussion from a worker thread, whose handler updates the screen and
     * ends the request. Setup runs on the main thread with onStartCommand, so its catch can call
     * the screen directly.
     */
    private void uploadImageFromBookingDiscussion(Intent intent) {


        try {
            imagePaths = intent.getStringArrayListExtra("imagePaths");
            discussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            DiscussionBookingID = intent.getIntExtra("type_id", 0);
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

            ArrayList<String> rawImages = new ArrayList<String>();
            // An audio message sends only the recording, as an mp3 AUDIO_ATTACHMENT; this branch
            // uploads none of its images.
            if (discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")) {
                audioPath = intent.getStringExtra("audioPath");
                ArrayList<String> audioUrl = new ArrayList<String>();

                audioUrl.add(audioPath);

                RequestWrapper.uploadInputStream(this, audioUrl, "", "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }
                                // An empty images array, with the audio paths as the last
                                // argument.
                                allDiscussionResponse = RequestWrapper.addDiscussion(DiscussionBookingID, type, discussion, new JSONArray(), array);


                                onPostExecuteUploadImageFromBookingDiscussion();

                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });

            } else {
                // Text and image messages: every image is compressed, then all are sent in one
                // upload.
                for (int i = 0; i < imagePaths.size(); i++) {

                    rawImages.add(CustomerUtils.compressImage(imagePaths.get(i), this));
                }
                RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MyAmplifyApp", "" + file_paths.size());
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }

                                // Images array with null audio.
                                allDiscussionResponse = RequestWrapper.addDiscussion(DiscussionBookingID, type, discussion, array, null);


                                // also decrements the pending request count
                                onPostExecuteUploadImageFromBookingDiscussion();

                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });

            }
        } catch (Exception ex) {
            // Setup failed: the error is recorded, a visible contractor discussion screen shows
            // the retry panel with the job's content, and the request ends.
            FirebaseCrashlytics.getInstance().recordException(ex);

            ex.printStackTrace();
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof au.jallemex.app.activity.DiscussionBookingActivity) {
                au.jallemex.app.activity.DiscussionBookingActivity discussionBookingActivity = ((au.jallemex.app.activity.DiscussionBookingActivity) MainApplication.sLastActivity);
                discussion.setTempImageList(imagePaths);
                discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(discussion, imagePaths, DiscussionBookingID, requestNumber);
            }
            finishRequest();
        }
    }

    /**
     * Handles the addContractorDiscussion reply for location 5 and always ends the request. With
     * the contractor chat screen visible, an authorised success appends the reply, refreshes the
     * screen and clears sent photos and rows; an error shows the retry panel with a clone; a
     * missing or unauthorised reply shows the retry panel with the message itself and calls
     * MsgWrapper.MsgWrongFromServer. Otherwise the rows are flagged as uploaded.
     */
    private void onPostExecuteUploadImageFromContractorDiscussion() {
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorMessagesActivity) {
            final ContractorMessagesActivity contractorDiscussionActivity = ((ContractorMessagesActivity) MainApplication.sLastActivity);
            // Unlike location 4, the reply must also be authorised to reach the switch.
            if (addContractorDiscussion != null && addContractorDiscussion.getAuthrezed() && addContractorDiscussion.getType() != null) {

                switch (addContractorDiscussion.getType()) {
                    case success:
                        // Exceptions in the success steps are recorded and do not stop the request
                        // from ending below.
                        try {

                            final int tempContractorID = contractorID;
                            final int tempRequestNumber = requestNumber;
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            ContractorDiscussion objDis = new ContractorDiscussion();
                            objDis.setAudioFile(aContractorDiscussion.getAudioFile());
                            objDis.setIsAudio(aContractorDiscussion.getIsAudio());
                            objDis.setAvatar(aContractorDiscussion.getAvatar());

                            objDis.setCreated(aContractorDiscussion.getCreated());
                            objDis.setDiscussion_id(aContractorDiscussion.getDiscussion_id());
                            objDis.setImages(aContractorDiscussion.getImages());
                            objDis.setUser_message(aContractorDiscussion.getUser_message());
                            objDis.setReplies(aContractorDiscussion.getReplies());
                            objDis.setThumbnail_path(aContractorDiscussion.getThumbnail_path());
                            objDis.setUploading(aContractorDiscussion.isUploading());
                            objDis.setUser_id(aContractorDiscussion.getUser_id());
                            objDis.setUsername(aContractorDiscussion.getUsername());
                            objDis.setTempImageList(tempImageList);

                            // The recording is deleted once the server accepted an audio message.
                            if (objDis.getIsAudio().equals("1") && contractorDiscussionActivity.mAudioRecorder != null) {
                                contractorDiscussionActivity.mAudioRecorder.deleteRecording(objDis.getAudioFile());
                            }
                            // Appended from the worker thread before the UI refresh is posted.
                            contractorDiscussionActivity.ContractorDiscussionsList.add(addContractorDiscussion.getContractorDiscussion());

                            // The list refresh is posted to the current top activity and the photo
                            // cleanup to the chat screen; both run on the UI thread.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty participant list gets the logged-in user's
                                        // avatar and name.
                                        if (contractorDiscussionActivity.list.size() == 0) {
                                            contractorDiscussionActivity.list.add(MainApplication.getLoginUser().getAvatar());
                                            if (contractorDiscussionActivity.discussionImagesListAdapter != null) {
                                                contractorDiscussionActivity.discussionImagesListAdapter.notifyDataSetChanged();
                                            }
                                            contractorDiscussionActivity.tvParticipantsNames.setText(MainApplication.getLoginUser().getUsername());
                                        }
                                        if (!contractorDiscussionActivity.ContractorDiscussionsList.isEmpty()) {
                                            contractorDiscussionActivity.listDiscussion.setVisibility(View.VISIBLE);
                                            contractorDiscussionActivity.llNoData.setVisibility(View.GONE);
                                            if (contractorDiscussionActivity.contractorMessagesAdapter != null)
                                                contractorDiscussionActivity.contractorMessagesAdapter.notifyDataSetChanged();

                                            if (contractorDiscussionActivity.listDiscussion != null && contractorDiscussionActivity.contractorMessagesAdapter != null) {
                                                contractorDiscussionActivity.listDiscussion.smoothScrollToPosition(contractorDiscussionActivity.contractorMessagesAdapter.getItemCount());
                                            }
                                        } else {
                                            contractorDiscussionActivity.listDiscussion.setVisibility(View.GONE);
                                            contractorDiscussionActivity.llNoData.setVisibility(View.VISIBLE);
                                        }


                                    }
                                });

                            }
                            contractorDiscussionActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<String> tmpPhotoToSend = new ArrayList<>();
                                    if (contractorDiscussionActivity.gvPhotoToSend.getAdapter() != null && contractorDiscussionActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                        for (int i = 0; i < contractorDiscussionActivity.gvPhotoToSend.getAdapter().getCount(); i++) {
                                            tmpPhotoToSend.add(contractorDiscussionActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                        }
                                    }

                                    // removeAll drops every grid entry equal to a sent path.
                                    if (tmpPhotoToSend.size() > 0 && tempImageList != null && tempImageList.size() > 0) {
                                        tmpPhotoToSend.removeAll(tempImageList);
                                        contractorDiscussionActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(tmpPhotoToSend));
                                    }
                                    // Rows for this contractor id and request number are deleted.
                                    UploadedImage.deleteUploadedImagesByObjectID(tempContractorID, tempRequestNumber);

                                    List<UploadedImage> uploadedImages = UploadedImage.getSpecificUploadedFiles(tempContractorID, "1");

                                    if(uploadedImages != null && uploadedImages.size() <=0){
                                        contractorDiscussionActivity.rl_audio_send_container.setVisibility(View.GONE);
                                    }

                                    // The comment box closes only when no photos remain and the
                                    // "1" lookup for this contractor is empty.
                                    if (tmpPhotoToSend.size() <= 0 && uploadedImages != null && uploadedImages.size() <= 0) {
                                        contractorDiscussionActivity.HideLinearLayoutCommentToSend();
                                        contractorDiscussionActivity.restComment();
                                        if (objDis.getIsAudio().equals("1")) {
                                            contractorDiscussionActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }
                                    }

                                    contractorDiscussionActivity.isDiscussionSend = true;
                                    Intent intent2 = new Intent();
                                    // Passes the flag just set, so the result carries true.
                                    intent2.putExtra("isDiscussionSend", contractorDiscussionActivity.isDiscussionSend);
                                    contractorDiscussionActivity.setResult(Activity.RESULT_OK, intent2);


                                }
                            });
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);

                            ex.printStackTrace();
                        }
                        break;
                    // An error reply shows the retry panel with a clone of the message and the id
                    // and number read now.
                    case error:
                        tempImageList = new ArrayList<>();
                        tempImageList.addAll(imagePaths);
                        ContractorDiscussion objDis = new ContractorDiscussion();
                        objDis.setAudioFile(aContractorDiscussion.getAudioFile());
                        objDis.setIsAudio(aContractorDiscussion.getIsAudio());
                        objDis.setAvatar(aContractorDiscussion.getAvatar());

                        objDis.setCreated(aContractorDiscussion.getCreated());
                        objDis.setDiscussion_id(aContractorDiscussion.getDiscussion_id());
                        objDis.setImages(aContractorDiscussion.getImages());
                        objDis.setUser_message(aContractorDiscussion.getUser_message());
                        objDis.setReplies(aContractorDiscussion.getReplies());
                        objDis.setThumbnail_path(aContractorDiscussion.getThumbnail_path());
                        objDis.setUploading(aContractorDiscussion.isUploading());
                        objDis.setUser_id(aContractorDiscussion.getUser_id());
                        objDis.setUsername(aContractorDiscussion.getUsername());
                        objDis.setTempImageList(tempImageList);
                        final int tempContractorDiscussionID = contractorID;
                        final int tempContractorDiscussionRequestNumber = requestNumber;
                        contractorDiscussionActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                contractorDiscussionActivity.ShowLinearLayoutRetryCommentToSend(objDis, tempImageList, tempContractorDiscussionID, tempContractorDiscussionRequestNumber);
                            }
                        });
                        break;
                }
            } else {
                contractorDiscussionActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aContractorDiscussion.setTempImageList(imagePaths);
                        contractorDiscussionActivity.ShowLinearLayoutRetryCommentToSend(aContractorDiscussion, imagePaths, contractorID, requestNumber);
                    }
                });
                // Called from the worker thread after the retry panel has been queued.
                MsgWrapper.MsgWrongFromServer();

            }
        } else {
            // Chat screen not on top: a visible BottomBarMessagesActivity gets onActivityResult
            // directly, and the rows for this contractor and request are flagged as uploaded.
            if (MainApplication.sLastActivity instanceof BottomBarMessagesActivity) {
                Intent intent = new Intent();
                intent.putExtra("isDiscussionSend", true);
                ((BottomBarMessagesActivity) MainApplication.sLastActivity).onActivityResult(0, Activity.RESULT_OK, intent);
            }
            //Update Uploaded =1
            List<UploadedImage> uploadedImages;
            uploadedImages = UploadedImage.getUploadedObject(contractorID, requestNumber);
            if (uploadedImages != null) {
                for (int i = 0; i < uploadedImages.size(); i++) {
                    uploadedImages.get(i).setIsUploaded(1);
                    uploadedImages.get(i).save();
                }
            }
        }
        finishRequest();

    }

    /**
     * Location 5: same flow as location 4 but with a ContractorDiscussion sent through
     * addContractorDiscussion. The type extra is stored, while the request call takes only the
     * message and the image and audio arrays.
     */
    private void uploadImageFromContractorDiscussion(Intent intent) {


        try {
            imagePaths = intent.getStringArrayListExtra("imagePaths");
            contractorID = intent.getIntExtra("contractorID", 0);
            aContractorDiscussion = (ContractorDiscussion) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
            ArrayList<String> rawImages = new ArrayList<String>();
            // An audio message uploads only the recording as mp3.
            if (aContractorDiscussion.getIsAudio() != null && (aContractorDiscussion.getIsAudio().equals("1"))) {
                audioPath = intent.getStringExtra("audioPath");
                ArrayList<String> audioUrl = new ArrayList<String>();

                audioUrl.add(audioPath);

                RequestWrapper.uploadInputStream(this, audioUrl, "", "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }
                                // Empty images array, audio paths last.
                                addContractorDiscussion = RequestWrapper.addContractorDiscussion(aContractorDiscussion, new JSONArray(), array);


                                onPostExecuteUploadImageFromContractorDiscussion();

                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });
            } else {

                for (int i = 0; i < imagePaths.size(); i++) {

                    rawImages.add(CustomerUtils.compressImage(imagePaths.get(i), this));
                }
                RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }

                                // Images array, null audio.
                                addContractorDiscussion = RequestWrapper.addContractorDiscussion(aContractorDiscussion, array, null);


                                onPostExecuteUploadImageFromContractorDiscussion();
                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        } catch (Exception ex) {
            // Setup failure: recorded, retry panel on a visible contractor chat screen without an
            // id check, then the request ends.
            FirebaseCrashlytics.getInstance().recordException(ex);

            ex.printStackTrace();
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorMessagesActivity) {
                ContractorMessagesActivity contractorMessagesActivity = ((ContractorMessagesActivity) MainApplication.sLastActivity);
                aContractorDiscussion.setTempImageList(imagePaths);
                contractorMessagesActivity.ShowLinearLayoutRetryCommentToSend(aContractorDiscussion, imagePaths, contractorID, requestNumber);

            }
            finishRequest();
        }

    }

    /**
     * Location 6. The customer version of location 1: each photo is sent with the customer token
     * and id. An empty or missing list starts nothing and only ends the request.
     */
    private void uploadImageFromCustomerBookingDetails(Intent intent) {

        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");

        // Unlike location 1, an empty list is also ended here without any upload.
        if (imgList == null || imgList.isEmpty()) {
            finishRequest();
        }
        if (imgList != null && !imgList.isEmpty()) {
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

            // Both shared fields are reset before the loop begins.
            notifyCountCustomer = 1;
            count = 0;
            // The extra is named "accessToken" here, while locations 7, 8 and 11 read
            // "access_token".
            String accessToken = intent.getStringExtra("accessToken");
            int customer_id = intent.getIntExtra("customer_id", 0);

            for (int i = 0; i < imgList.size(); i++) {

                ArrayList<String> rawImages = new ArrayList<String>();
                rawImages.add(CustomerUtils.compressImage(imgList.get(i).getImageFile(), this));
                try {
                    int finalI = i;
                    RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                        @Override
                        public void onSuccess(final ArrayList<String> file_paths) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    if (finalI > 0) {
                                        notifyCountCustomer = 0;
                                    }
                                    // customerUploadPhotoNew reports acceptance as a boolean; only
                                    // true raises count, and the end check below runs after every
                                    // call, accepted or not. Example: with three photos all
                                    // accepted, the third call raises count to 3 and ends the
                                    // request.
                                    if (RequestWrapper.customerUploadPhotoNew(imgList.get(finalI).getBookingId(), "" + imgList.get(finalI).getService(), "" + imgList.get(finalI).getImageType(),
                                            imgList.get(finalI).getComment(), file_paths, accessToken, customer_id, notifyCountCustomer)) {

                                        count++;
                                    }

                                    if (count == imgList.size()) {
                                        finishRequest();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                } catch (Exception ex) {
                    // An exception from this photo's upload call ends the request here; that photo
                    // is never counted.
                    ex.printStackTrace();
                    finishRequest();
                }

            }
        }

    }


    /**
     * Handles the addDiscussionCustomer reply for location 7 and always ends the request. It
     * mirrors the location 4 handler but checks the customer screen's booking_id, labels
     * participants with customer_name, toggles the phone and back views, and has no SMS step and
     * no result for a calling screen.
     */
    private void onPostExecuteUploadImageFromCustomerBookingDiscussion() {
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof DiscussionBookingActivity) {
            if (DiscussionBookingID == ((DiscussionBookingActivity) MainApplication.sLastActivity).booking_id) {
                final DiscussionBookingActivity discussionBookingActivity = ((DiscussionBookingActivity) MainApplication.sLastActivity);
                if (allDiscussionResponse != null && allDiscussionResponse.getType() != null)
                    switch (allDiscussionResponse.getType()) {
                        case success:

                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            BookingDiscussionResultObject temp = new BookingDiscussionResultObject();
                            temp.setAudioFile(discussion.getAudioFile());
                            temp.setIsAudio(discussion.getIsAudio());
                            temp.setAvatar(discussion.getAvatar());
                            temp.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            temp.setBokNumForChatList(discussion.getBokNumForChatList());
                            temp.setBusiness_name(discussion.getBusiness_name());
                            temp.setCreated(discussion.getCreated());
                            temp.setDiscussion_id(discussion.getDiscussion_id());
                            temp.setImages(discussion.getImages());
                            temp.setLarge_path(discussion.getLarge_path());
                            temp.setNotifyCustomer(discussion.isNotifyCustomer());
                            temp.setUser_message(discussion.getUser_message());
                            temp.setPosition(discussion.getPosition());
                            temp.setReplies(discussion.getReplies());
                            temp.setThumbnail_path(discussion.getThumbnail_path());
                            temp.setUploading(discussion.isUploading());
                            temp.setUser_id(discussion.getUser_id());
                            temp.setUser_name(discussion.getUser_name());
                            temp.setUser_role_id(discussion.getUser_role_id());
                            temp.setUsername(discussion.getUsername());
                            temp.setTempImageList(tempImageList);
                            final int tempBookingID = DiscussionBookingID;
                            final int tempRequestNumber = requestNumber;

                            if (temp.getIsAudio().equals("1") && discussionBookingActivity.audioRecorder != null) {
                                discussionBookingActivity.audioRecorder.deleteRecording(temp.getAudioFile());
                            }
                            if (allDiscussionResponse.getDiscussion() != null) {
                                discussionBookingActivity.allDiscussionBooking.add(allDiscussionResponse.getDiscussion());
                                discussionBookingActivity.userName = allDiscussionResponse.getDiscussion().getUsername();
                                discussionBookingActivity.businessName = allDiscussionResponse.getDiscussion().getBusiness_name();

                                discussionBookingActivity.isDiscussionSend = true;
                                discussionBookingActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (discussionBookingActivity.list.size() == 0) {
                                            // An empty participant list gets an empty-string entry
                                            // and the customer name as label.
                                            discussionBookingActivity.list.add("");
                                            if (discussionBookingActivity.adapter != null) {
                                                discussionBookingActivity.adapter.notifyDataSetChanged();
                                            }
                                            discussionBookingActivity.tvParticipantsNames.setText(customer_name);
                                        }
                                        if (discussionBookingActivity.easyAdapter != null) {
                                            discussionBookingActivity.easyAdapter.notifyDataSetChanged();
                                        }

                                        // With no messages, the no-data view shows and the phone,
                                        // back and arrow views hide; otherwise the reverse, with a
                                        // scroll to the last message.
                                        if (discussionBookingActivity.allDiscussionBooking == null || discussionBookingActivity.allDiscussionBooking.size() == 0) {
                                            discussionBookingActivity.llNoData.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.bookingDiscussionList.setVisibility(View.GONE);
                                            discussionBookingActivity.llRemove.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.txtPhone.setVisibility(View.GONE);
                                            discussionBookingActivity.ta_back.setVisibility(View.GONE);
                                            discussionBookingActivity.tv_arrow.setVisibility(View.GONE);

                                        } else {
                                            discussionBookingActivity.llNoData.setVisibility(View.GONE);
                                            discussionBookingActivity.llRemove.setVisibility(View.GONE);
                                            discussionBookingActivity.txtPhone.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.ta_back.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.tv_arrow.setVisibility(View.VISIBLE);
                                            discussionBookingActivity.bookingDiscussionList.setVisibility(View.VISIBLE);
                                            if (discussionBookingActivity.bookingDiscussionList != null) {
                                                discussionBookingActivity.bookingDiscussionList.getLayoutManager().scrollToPosition(discussionBookingActivity.allDiscussionBooking.size() - 1);
                                            }
                                        }

                                        ArrayList<String> tmpPhotoToSend = new ArrayList<>();
                                        if (discussionBookingActivity.gvPhotoToSend.getAdapter() != null && discussionBookingActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                            for (int i = 0; i < discussionBookingActivity.gvPhotoToSend.getAdapter().getCount(); i++) {
                                                tmpPhotoToSend.add(discussionBookingActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                            }
                                        }

                                        if (tmpPhotoToSend.size() > 0 && tempImageList != null && tempImageList.size() > 0) {
                                            tmpPhotoToSend.removeAll(tempImageList);
                                            discussionBookingActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(tmpPhotoToSend));
                                        }
                                        // Rows for this booking and request are deleted, then the
                                        // "1" lookup decides the audio panel and the comment box.
                                        UploadedImage.deleteUploadedImagesByObjectID(tempBookingID, tempRequestNumber);


                                        List<UploadedImage> uploadedImages = UploadedImage.getSpecificUploadedFiles(tempBookingID, "1");

                                        if(uploadedImages != null && uploadedImages.size() <=0){
                                            discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }



                                        if (tmpPhotoToSend.size() <= 0 && uploadedImages != null && uploadedImages.size() <= 0) {
                                            discussionBookingActivity.HideLinearLayoutCommentToSend();
                                            discussionBookingActivity.restComment();

                                            // With the comment box closing, an audio message also
                                            // hides the audio panel.
                                            if (temp.getIsAudio().equals("1")) {
                                                discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                            }


                                        }

                                    }
                                });
                            }
                            break;
                        // Error reply: retry panel with a clone and the values read now.
                        case error:
                            tempImageList = new ArrayList<>();
                            tempImageList.addAll(imagePaths);
                            BookingDiscussionResultObject temp2 = new BookingDiscussionResultObject();
                            temp2.setAudioFile(discussion.getAudioFile());
                            temp2.setIsAudio(discussion.getIsAudio());
                            temp2.setAvatar(discussion.getAvatar());
                            temp2.setBokAddressForChatList(discussion.getBokAddressForChatList());
                            temp2.setBokNumForChatList(discussion.getBokNumForChatList());
                            temp2.setBusiness_name(discussion.getBusiness_name());
                            temp2.setCreated(discussion.getCreated());
                            temp2.setDiscussion_id(discussion.getDiscussion_id());
                            temp2.setImages(discussion.getImages());
                            temp2.setLarge_path(discussion.getLarge_path());
                            temp2.setNotifyCustomer(discussion.isNotifyCustomer());
                            temp2.setUser_message(discussion.getUser_message());
                            temp2.setPosition(discussion.getPosition());
                            temp2.setReplies(discussion.getReplies());
                            temp2.setThumbnail_path(discussion.getThumbnail_path());
                            temp2.setUploading(discussion.isUploading());
                            temp2.setUser_id(discussion.getUser_id());
                            temp2.setUser_name(discussion.getUser_name());
                            temp2.setUser_role_id(discussion.getUser_role_id());
                            temp2.setUsername(discussion.getUsername());
                            temp2.setTempImageList(tempImageList);
                            final int tempBookingDiscussionID = DiscussionBookingID;
                            final int tempDiscussionRequestNumber = requestNumber;

                            discussionBookingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(temp2, tempImageList, tempBookingDiscussionID, tempDiscussionRequestNumber);
                                }
                            });

                            break;
                    }
                else {
                    discussionBookingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            discussion.setTempImageList(imagePaths);
                            discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(discussion, imagePaths, DiscussionBookingID, requestNumber);
                        }
                    });

                }
            } else {
                //Update Uploaded =1
                List<UploadedImage> uploadedImages;
                // Another booking on screen: this job's rows are flagged as uploaded.
                uploadedImages = UploadedImage.getUploadedObject(DiscussionBookingID, requestNumber);
                if (uploadedImages != null) {
                    for (int i = 0; i < uploadedImages.size(); i++) {
                        uploadedImages.get(i).setIsUploaded(1);
                        uploadedImages.get(i).save();
                    }
                }
            }
        } else {

            //Update Uploaded =1
            List<UploadedImage> uploadedImages;
            // Customer discussion screen not on top: the rows are flagged the same way.
            uploadedImages = UploadedImage.getUploadedObject(DiscussionBookingID, requestNumber);
            if (uploadedImages != null) {
                for (int i = 0; i < uploadedImages.size(); i++) {
                    uploadedImages.get(i).setIsUploaded(1);
                    uploadedImages.get(i).save();
                }
            }
        }
        finishRequest();

    }

    /**
     * Location 7: keeps the job's inputs and the customer's id, token and name in fields, then
     * uploads the recording or the images and sends addDiscussionCustomer from a worker thread.
     * The request always uses "booking" as its type, whatever the type extra holds.
     */
    private void uploadImageFromCustomerBookingDiscussion(Intent intent) {


        try {
            imagePaths = intent.getStringArrayListExtra("imagePaths");
            discussion = (BookingDiscussionResultObject) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            DiscussionBookingID = intent.getIntExtra("bookingID", 0);
            customer_id = intent.getIntExtra("customer_id", 0);
            access_token = intent.getStringExtra("access_token");
            customer_name = intent.getStringExtra("customer_name");
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);
            ArrayList<String> rawImages = new ArrayList<String>();
            // An audio message sends only the recording, as an mp3 AUDIO_ATTACHMENT.
            if (discussion.getIsAudio() != null && discussion.getIsAudio().equals("1")) {
                audioPath = intent.getStringExtra("audioPath");
                ArrayList<String> audioUrl = new ArrayList<String>();

                audioUrl.add(audioPath);

                RequestWrapper.uploadInputStream(this, audioUrl, "", "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }


                                // Booking id, customer id, token, message, an empty images array,
                                // the literal "booking" and the audio paths.
                                allDiscussionResponse = RequestWrapper.addDiscussionCustomer(DiscussionBookingID, customer_id, access_token, discussion, new JSONArray(), "booking", array);


                                onPostExecuteUploadImageFromCustomerBookingDiscussion();
                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });
            } else {


                for (int i = 0; i < imagePaths.size(); i++) {

                    rawImages.add(CustomerUtils.compressImage(imagePaths.get(i), this));
                }
                RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                Log.i("MyAmplifyApp", "" + file_paths.size());
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }

                                // Images array with null audio.
                                allDiscussionResponse = RequestWrapper.addDiscussionCustomer(DiscussionBookingID, customer_id, access_token, discussion, array, "booking", null);

                                onPostExecuteUploadImageFromCustomerBookingDiscussion();
                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });

            }
        } catch (Exception ex) {
            // Setup failure: recorded, retry panel on a visible customer discussion screen without
            // an id check, then the request ends.
            FirebaseCrashlytics.getInstance().recordException(ex);

            ex.printStackTrace();
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof DiscussionBookingActivity) {
                DiscussionBookingActivity discussionBookingActivity = ((DiscussionBookingActivity) MainApplication.sLastActivity);
                discussion.setTempImageList(imagePaths);
                discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(discussion, imagePaths, DiscussionBookingID, requestNumber);
            }
            finishRequest();
        }
    }

    /**
     * Handles the addCustomerChat reply for location 8 and always ends the request. There is no id
     * check: any visible ChatWithOfficeActivity gets the update. Saved rows are found by object
     * type 8 and request number, matching the fixed -10 id used when they were stored, and the
     * retry panel takes no object id.
     */
    private void onPostExecuteUploadImageFromCustomerOfficeDiscussion() {
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ChatWithOfficeActivity) {

            final ChatWithOfficeActivity discussionBookingActivity = ((ChatWithOfficeActivity) MainApplication.sLastActivity);
            if (officeDiscussionResponse != null && officeDiscussionResponse.getType() != null) {

                switch (officeDiscussionResponse.getType()) {
                    case success:
                        tempImageList = new ArrayList<>();
                        tempImageList.addAll(imagePaths);
                        // Clone of the office message with the sent image list, for the handlers
                        // below.
                        ChatWithOfficeResultObject temp = new ChatWithOfficeResultObject();
                        temp.setAudioFile(officeDiscussion.getAudioFile());
                        temp.setIsAudio(officeDiscussion.getIsAudio());
                        temp.setAvatar(officeDiscussion.getAvatar());
                        temp.setCreated(officeDiscussion.getCreated());
                        temp.setDiscussion_id(officeDiscussion.getDiscussion_id());
                        temp.setImages(officeDiscussion.getImages());
                        temp.setNotifyCustomer(officeDiscussion.isNotifyCustomer());
                        temp.setUser_message(officeDiscussion.getUser_message());
                        temp.setUploading(officeDiscussion.isUploading());
                        temp.setUser_id(officeDiscussion.getUser_id());
                        temp.setUser_name(officeDiscussion.getUser_name());
                        temp.setUser_role_id(officeDiscussion.getUser_role_id());
                        temp.setUsername(officeDiscussion.getUsername());
                        temp.setTempImageList(tempImageList);
                        final int tempRequestNumber = requestNumber;

                        // Recording deleted once the server has the audio message.
                        if (temp.getIsAudio().equals("1") && discussionBookingActivity.audioRecorder != null) {
                            discussionBookingActivity.audioRecorder.deleteRecording(temp.getAudioFile());
                        }
                        if (officeDiscussionResponse.getDiscussion() != null) {
                            discussionBookingActivity.allDiscussionBooking.add(officeDiscussionResponse.getDiscussion());
                            discussionBookingActivity.isDiscussionSend = true;
                            discussionBookingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // An empty participant list gets an empty-string entry and
                                    // customer_name as label.
                                    if (discussionBookingActivity.list.size() == 0) {
                                        discussionBookingActivity.list.add("");
                                        if (discussionBookingActivity.adapter != null) {
                                            discussionBookingActivity.adapter.notifyDataSetChanged();
                                        }
                                        discussionBookingActivity.tvParticipantsNames.setText(customer_name);
                                    }
                                    if (discussionBookingActivity.easyAdapter != null) {
                                        discussionBookingActivity.easyAdapter.notifyDataSetChanged();
                                    }


                                    // No messages: no-data view on, phone and back hidden;
                                    // otherwise the reverse and a scroll to the last message.
                                    if (discussionBookingActivity.allDiscussionBooking == null || discussionBookingActivity.allDiscussionBooking.size() == 0) {
                                        discussionBookingActivity.llNoData.setVisibility(View.VISIBLE);
                                        discussionBookingActivity.bookingDiscussionList.setVisibility(View.GONE);
                                        discussionBookingActivity.llRemove.setVisibility(View.VISIBLE);
                                        discussionBookingActivity.txtPhone.setVisibility(View.GONE);
                                        discussionBookingActivity.ta_back.setVisibility(View.GONE);

                                    } else {
                                        discussionBookingActivity.llNoData.setVisibility(View.GONE);
                                        discussionBookingActivity.llRemove.setVisibility(View.GONE);
                                        discussionBookingActivity.txtPhone.setVisibility(View.VISIBLE);
                                        discussionBookingActivity.ta_back.setVisibility(View.VISIBLE);
                                        discussionBookingActivity.bookingDiscussionList.setVisibility(View.VISIBLE);
                                        if (discussionBookingActivity.bookingDiscussionList != null) {
                                            discussionBookingActivity.bookingDiscussionList.getLayoutManager().scrollToPosition(discussionBookingActivity.allDiscussionBooking.size() - 1);
                                        }
                                    }


                                    ArrayList<String> tmpPhotoToSend = new ArrayList<>();
                                    if (discussionBookingActivity.gvPhotoToSend.getAdapter() != null && discussionBookingActivity.gvPhotoToSend.getAdapter().getCount() != 0) {
                                        for (int i = 0; i < discussionBookingActivity.gvPhotoToSend.getAdapter().getCount(); i++) {
                                            tmpPhotoToSend.add(discussionBookingActivity.gvPhotoToSend.getAdapter().getItem(i).toString());
                                        }
                                    }

                                    if (tmpPhotoToSend.size() > 0 && tempImageList != null && tempImageList.size() > 0) {
                                        tmpPhotoToSend.removeAll(tempImageList);
                                        discussionBookingActivity.gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(tmpPhotoToSend));
                                    }
                                    // Deletes this request's office chat rows by type, since they
                                    // all share the fixed object id.
                                    UploadedImage.deleteUploadedImagesByObjectType(8, tempRequestNumber);

                                    // The type-based "1" lookup decides the audio panel and, with
                                    // the photo grid, the comment box.
                                    List<UploadedImage> uploadedImages = UploadedImage.getSpecificUploadedFilesByType(8, "1");

                                    if(uploadedImages != null && uploadedImages.size() <=0){
                                        discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                    }



                                    if (tmpPhotoToSend.size() <= 0 && uploadedImages != null && uploadedImages.size() <= 0) {
                                        discussionBookingActivity.HideLinearLayoutCommentToSend();
                                        discussionBookingActivity.restComment();
                                        if (temp.getIsAudio().equals("1")) {
                                            discussionBookingActivity.rl_audio_send_container.setVisibility(View.GONE);
                                        }

                                    }


                                }
                            });
                        }
                        break;
                    // Error reply: retry panel with a clone and the request number read now.
                    case error:
                        tempImageList = new ArrayList<>();
                        tempImageList.addAll(imagePaths);
                        ChatWithOfficeResultObject temp2 = new ChatWithOfficeResultObject();
                        temp2.setAudioFile(officeDiscussion.getAudioFile());
                        temp2.setIsAudio(officeDiscussion.getIsAudio());
                        temp2.setAvatar(officeDiscussion.getAvatar());
                        temp2.setCreated(officeDiscussion.getCreated());
                        temp2.setDiscussion_id(officeDiscussion.getDiscussion_id());
                        temp2.setImages(officeDiscussion.getImages());
                        temp2.setNotifyCustomer(officeDiscussion.isNotifyCustomer());
                        temp2.setUser_message(officeDiscussion.getUser_message());
                        temp2.setUploading(officeDiscussion.isUploading());
                        temp2.setUser_id(officeDiscussion.getUser_id());
                        temp2.setUser_name(officeDiscussion.getUser_name());
                        temp2.setUser_role_id(officeDiscussion.getUser_role_id());
                        temp2.setUsername(officeDiscussion.getUsername());
                        temp2.setTempImageList(tempImageList);
                        final int tempDiscussionRequestNumber = requestNumber;

                        discussionBookingActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(temp2, tempImageList, tempDiscussionRequestNumber);
                            }
                        });

                        break;

                }
            } else {
                // No reply or no type: retry panel with the shared office message.
                discussionBookingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        officeDiscussion.setTempImageList(imagePaths);
                        discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(officeDiscussion, imagePaths, requestNumber);
                    }
                });
            }
        } else {
            //Update Uploaded =1
            List<UploadedImage> uploadedImages;
            // Chat screen not on top: this request's rows of type 8 are flagged as uploaded.
            uploadedImages = UploadedImage.getUploadedObjectByType(8, requestNumber);
            if (uploadedImages != null) {
                for (int i = 0; i < uploadedImages.size(); i++) {
                    uploadedImages.get(i).setIsUploaded(1);
                    uploadedImages.get(i).save();
                }
            }
        }

        finishRequest();

    }

    /**
     * Location 8: stores the office message and the customer's name, id and token, then uploads
     * the recording or the images and sends addCustomerChat from a worker thread whose handler
     * ends the request.
     */
    private void uploadImageFromCustomerOfficeDiscussion(Intent intent) {

        try {

            imagePaths = intent.getStringArrayListExtra("imagePaths");
            officeDiscussion = (ChatWithOfficeResultObject) intent.getSerializableExtra("discussion");
            type = intent.getStringExtra("type");
            customer_name = intent.getStringExtra("customer_name");
            customer_id = intent.getIntExtra("customer_id", 0);
            access_token = intent.getStringExtra("access_token");
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);


            ArrayList<String> rawImages = new ArrayList<String>();
            // An audio message uploads only the recording as mp3.
            if (officeDiscussion.getIsAudio() != null && officeDiscussion.getIsAudio().equals("1")) {
                audioPath = intent.getStringExtra("audioPath");
                ArrayList<String> audioUrl = new ArrayList<String>();

                audioUrl.add(audioPath);

                RequestWrapper.uploadInputStream(this, audioUrl, "", "mp3", Constants.AUDIO_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }


                                // In the audio branch the uploaded paths go in the array argument
                                // and the local audioPath field in the last one.
                                officeDiscussionResponse = RequestWrapper.addCustomerChat(customer_id, access_token, officeDiscussion, array, audioPath);
                                onPostExecuteUploadImageFromCustomerOfficeDiscussion();


                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });

            } else {

                for (int i = 0; i < imagePaths.size(); i++) {

                    rawImages.add(CustomerUtils.compressImage(imagePaths.get(i), this));
                }
                RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                    @Override
                    public void onSuccess(final ArrayList<String> file_paths) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    array.put(file_paths.get(i));
                                }

                                // Images branch: storage paths with null as the last argument.
                                officeDiscussionResponse = RequestWrapper.addCustomerChat(customer_id, access_token, officeDiscussion, array, null);
                                onPostExecuteUploadImageFromCustomerOfficeDiscussion();
                            }
                        }).start();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed() {

                    }
                });

            }

        } catch (Exception ex) {
            // Setup failure: recorded, retry panel on a visible chat screen, then the request
            // ends.
            FirebaseCrashlytics.getInstance().recordException(ex);

            ex.printStackTrace();
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ChatWithOfficeActivity) {
                ChatWithOfficeActivity discussionBookingActivity = ((ChatWithOfficeActivity) MainApplication.sLastActivity);
                officeDiscussion.setTempImageList(imagePaths);
                discussionBookingActivity.ShowLinearLayoutRetryCommentToSend(officeDiscussion, imagePaths, requestNumber);
            }
            finishRequest();
        }
    }

    /**
     * Location 9: uploads one customer avatar. The file is compressed and uploaded as
     * USER_ATTACHMENT, then a worker thread sends the paths, the customer_id extra and the stored
     * access code to uploadCustomerAvatar. On an authorised success the returned URL is saved as
     * the avatar preference, but only when CustomerProfileActivity is the visible screen; every
     * reply outcome ends the request once.
     */
    private void uploadImageFromCustomerProfile(Intent intent) {
        try {
            showUploadedPage(intent);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
            startForeground(UPLOAD_IMAGE_NOTIFY_ID, notification);

            String uri = intent.getStringExtra("image_uri");
            customer_id = intent.getIntExtra("customer_id", 0);
            // Same CUSTOMER_SETTING file that showUploadedPage reads with mode 0, which equals
            // MODE_PRIVATE.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    "CUSTOMER_SETTING", Context.MODE_PRIVATE);

            // The token comes from the stored access_code, not from the intent, and overwrites the
            // shared field.
            access_token = sharedPreferences.getString("access_code", "");

            String compressedImage = CustomerUtils.compressImage(uri, this);
            ArrayList<String> rawImages = new ArrayList<>();
            rawImages.add(compressedImage);

            RequestWrapper.uploadInputStream(this, rawImages, "", "jpg", Constants.USER_ATTACHMENT, false, new OnUploadCallBack() {
                @Override
                public void onSuccess(final ArrayList<String> file_paths) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < file_paths.size(); i++) {
                                    jsonArray.put(file_paths.get(i));
                                }
                                MsgTypeResponse response = RequestWrapper.uploadCustomerAvatar(jsonArray, customer_id, access_token);
                                // Null, unauthorised or typeless replies end the request without
                                // saving anything.
                                if (response != null && response.isAuthrezed() && response.getType() != null) {

                                    switch (response.getType()) {
                                        case success:
                                            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CustomerProfileActivity) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Saved on the UI thread of the visible profile
                                                        // screen, using the top activity at that moment as
                                                        // the context.
                                                        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerAvatar(MainApplication.sLastActivity, response.getUrl());
                                                    }
                                                });
                                            }
                                            finishRequest();
                                            break;
                                        case error:
                                            finishRequest();
                                            break;
                                    }
                                } else {
                                    finishRequest();
                                }
                            } catch (Exception ex) {
                                // An exception in the reply step ends the request too.
                                ex.printStackTrace();
                                finishRequest();
                            }
                        }
                    }).start();

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailed() {

                }
            });
        } catch (Exception ex) {
            // Setup failure: recorded in Crashlytics, and the request ends.
            FirebaseCrashlytics.getInstance().recordException(ex);
            finishRequest();
            ex.printStackTrace();
        }


    }
}
