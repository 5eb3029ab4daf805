/*
 * Sends data recorded while the device was offline to the server on a background thread, one
 * booking at a time, then handles unavailability records and queued images. onPreExecute restores
 * the logged-in user from the local database, and doInBackground scopes its booking queries to
 * that user. For each unsynced booking it sends visit accept and decline actions, a status change,
 * stored SMS job statuses, today's scheduled visit job statuses, attendance records and then the
 * full booking, in that order. When the server replies with updated answers, sendAnswerImage hands
 * the matching offline images to UploadImageService on a separate thread. Most local rows are
 * deleted or flagged synced only after a server answer, so failed items are retried on a later
 * run.
 */
package au.jallemex.app.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.interfaces.OnUploadCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fire-and-forget task with no parameters, progress or result. All network and database work
 * happens in doInBackground, and several helpers are synchronized on this instance.
 */
public class SendOfflineAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SendOfflineAsyncTask";

    /**
     * Starts at 1. The first image upload callback to reach it takes the 1 and resets it to 0, so
     * only that upload's request carries count 1 and every later upload in this task instance
     * carries 0. Reads and writes are guarded by synchronizing on the task.
     */
    int notifyCount = 1;

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. A null user leaves the current login user
        // as it was, and any exception is reported to Crashlytics and swallowed, so the background
        // work still starts.
        try {
            User user = User.getUserDataBase();
            if (user != null)
                MainApplication.setLoginUser(user);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A null or empty result skips the per-booking loop, but the unavailability and image
        // steps below still run.
        List<Booking> new_bookings = Booking.getBookingsNotSync(MainApplication.getLoginUser());
        if (new_bookings != null && !new_bookings.isEmpty()) {
            // The steps for one booking run in sequence on this thread, so the status change,
            // visit statuses and attendance reach the server before the full booking is posted.
            for (Booking b : new_bookings) {

                //Sending Accept and Decline Actions
                acceptAndDeclineVisits(b);

                //Sending Change Status
                Booking _booking_not_sync = Booking.getBookingsChangeStatusAndIsSyncFalse(MainApplication.getLoginUser(), b.getId());
                // A separate query returns this booking only when its status changed and is not
                // yet synced. Otherwise no status request is made.
                if (_booking_not_sync != null) {
                    changeStatus(_booking_not_sync);
                }

                //Sending SMSJob Status To Customer
                sendSmsJobStatus(b.getId());

                //Sending Today Scheduled Visit Job Status to System
                List<BookingTodayScheduledVisitJobStatus> bookingTodayScheduledVisitJobStatusList = BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), b.getId());
                // The booking's saved answers are built once here and sent with every status row
                // of this booking.
                if (bookingTodayScheduledVisitJobStatusList != null && !bookingTodayScheduledVisitJobStatusList.isEmpty()) {
                    sendBookingTodayScheduledVisitJobStatus(bookingTodayScheduledVisitJobStatusList, getAnswerOffline(b.getId()), b.getId());
                }

                //Sending Attendance To System
                sendNotSyncBookingAttendance(b);

                // The booking is queried again after the earlier steps, so sendOfflineData gets
                // the current local state, and it runs only if the booking still matches the
                // unsynced query.
                Booking booking = Booking.getBookingsNotSync(MainApplication.getLoginUser(), b.getId());
                if (booking != null) {
                    sendOfflineData(booking);
                }

            }
        }

        // Deleted unavailabilities are sent before new or changed ones. The image uploads between
        // them run asynchronously through callbacks.
        deleteNotSyncedUnavailables();
        uploadImagesSavedOffline();
        sendNotSyncedUnavailables();


        // The task's result type is Void, so null is the only value it can return.
        return null;
    }

    /**
     * Adds nothing to the default behaviour. No UI is updated when the task ends.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }


    /**
     * Posts each stored visit job status of one booking together with the booking's offline
     * answers. Times are formatted in the default sending format, or in the booking's own zone for
     * virtual bookings, and an empty string stands for a missing time.
     */
    private synchronized void sendBookingTodayScheduledVisitJobStatus(List<BookingTodayScheduledVisitJobStatus> mBookingTodayScheduledVisitJobStatusList, JSONArray answerOfflines, int bookingId) {

        try {
            for (int i = 0; i < mBookingTodayScheduledVisitJobStatusList.size(); i++) {
                BookingTodayScheduledVisitJobStatus mJobStatus = mBookingTodayScheduledVisitJobStatusList.get(i);
                // While offline, each status is skipped without being sent and is kept for a
                // later run.
                if (MainApplication.isConnected) {
                    // The booking is looked up by the status row's own booking id and is used only
                    // to choose the time zone.
                    Booking booking = Booking.getByID(mJobStatus.getBooking_id());
                    // Empty string by default, so a null job status time is sent as "".
                    String job_status_time = "";
                    if (mJobStatus.getJob_status_time() != null) {
                        job_status_time = Utils.sdfDateTimeToSend.format(mJobStatus.getJob_status_time());
                    }
                    String estimate_time_to_finish = "";
                    if (mJobStatus.getEstimate_time_to_finish() != null) {
                        estimate_time_to_finish = Utils.sdfDateTimeToSend.format(mJobStatus.getEstimate_time_to_finish());
                    }

                    // The timezone stays empty for non-virtual bookings or when no booking is
                    // found. In that case the server gets an empty timezone and times from
                    // sdfDateTimeToSend.
                    String timezone = "";
                    if (booking != null) {
                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            timezone = booking.getTimezone();
                            // The zone is set on the shared local formatter just before it is
                            // used, so each virtual booking formats in its own zone, whatever zone
                            // a previous call left set.
                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                            if (mJobStatus.getJob_status_time() != null) {
                                job_status_time = Utils.sdfDateTimeToSendLocal.format(mJobStatus.getJob_status_time());
                            }

                            if (mJobStatus.getEstimate_time_to_finish() != null) {
                                estimate_time_to_finish = Utils.sdfDateTimeToSendLocal.format(mJobStatus.getEstimate_time_to_finish());
                            }

                        }
                    }

                    // The booking's answers go in the same request as the status, so the server
                    // can return updated answers for the image step below.
                    MsgTypeResponse typeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(mJobStatus.getScheduled_visit_job_status(), mJobStatus.getIs_base(), mJobStatus.getVisit_id(), mJobStatus.getBooking_id(), job_status_time, mJobStatus.getLat(), mJobStatus.getLon(), answerOfflines, estimate_time_to_finish, mJobStatus.getEstimated_time_arrival(), mJobStatus.getChange_job_status_to_running_late(), timezone, "");
                    // A null response or a null type sends nothing more. Only success leads to
                    // further work, and other types are ignored.
                    if (typeResponse != null && typeResponse.getType() != null) {

                        switch (typeResponse.getType()) {

                            case success:
                                // Each link of the chain is checked before use. Only the first
                                // returned booking's answers are passed on.
                                if (typeResponse.getBooking() != null && typeResponse.getBooking().getResult() != null && !typeResponse.getBooking().getResult().isEmpty() && typeResponse.getBooking().getResult().get(0).getUpdateBookingAnswers() != null) {
                                    // The image lookup and service start run on their own thread,
                                    // concurrently with the remaining rows of this loop.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendAnswerImage(typeResponse.getBooking().getResult().get(0).getUpdateBookingAnswers(), mJobStatus.getBooking_id());
                                        }
                                    }).start();
                                }
                                break;
                            default:

                                break;

                        }

                    }


                }
            }
            // The rows for this booking are deleted after the loop whatever each request returned,
            // but not when the device is offline. The delete is also skipped
            // if an exception escapes the loop first.
            if (MainApplication.isConnected)
                BookingTodayScheduledVisitJobStatus.delete(bookingId);

        } catch (Exception e) {
            // The exception is only printed. Remaining rows of the list are skipped and stay in
            // the table for the next run.
            e.printStackTrace();

        }
    }

    /**
     * Posts a booking's status change as a form. The status name decides the extra fields, matched
     * case-insensitively: "Failed" adds call_out_fee, "On Hold" or "Quoted" add the follow-up
     * fields, and "Cancelled" adds cancellation_fee. The status must be non-null, because
     * equalsIgnoreCase is called on it.
     */
    private synchronized void changeStatus(Booking booking) {
        Log.i(TAG, "changeStatus: in");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("booking_id", "" + booking.getId());
        // The stored status name is mapped to its id through the local status table before
        // sending.
        builder.add("bookingStatus", "" + BookingStatus.getStatusID(booking.getStatus()));
        builder.add("why", "" + booking.getWhy());
        if (booking.getStatus().equalsIgnoreCase("Failed")) {
            builder.add("call_out_fee", "" + booking.getCall_out_fee());

        }
        if (booking.getStatus().equalsIgnoreCase("On Hold") || booking.getStatus().equalsIgnoreCase("Quoted")) {
            builder.add("is_to_follow", "" + booking.getIs_to_follow());
            // A null follow-up date is sent as an empty to_follow.
            builder.add("to_follow", "" + (booking.getTo_follow() != null ? Utils.sdfDateTimeToSend.format(booking.getTo_follow()) : ""));
        }
        if (booking.getStatus().equalsIgnoreCase("Cancelled")) {
            builder.add("cancellation_fee", "" + booking.getCancellation_fee());
        }

        // The offline answers are sent as their JSON text through string concatenation.
        builder.add("answers", "" + getAnswerOffline(booking.getId()));

        // No local row is flagged synced here. The response is used only to start the answer image
        // upload.
        SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.sendBookingStatus(builder);

        // Images are uploaded only when the response holds a first booking with a non-null answer
        // list.
        if (saveBookingOFResponse != null && saveBookingOFResponse.getResult() != null && saveBookingOFResponse.getResult().getBookings() != null && !saveBookingOFResponse.getResult().getBookings().isEmpty() && saveBookingOFResponse.getResult().getBookings().get(0).getUpdateBookingAnswers() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendAnswerImage(saveBookingOFResponse.getResult().getBookings().get(0).getUpdateBookingAnswers(), booking.getId());
                }
            }).start();
        }

    }

    /**
     * Sends the visits of one booking that were accepted or declined offline. The pending check
     * comes first, then the accepted and declined sets go out as two separate requests, each only
     * when non-empty. Responses are not checked and no local flag is changed here.
     */
    private synchronized void acceptAndDeclineVisits(Booking p_booking) {
        String tag = TAG;
        Log.i(tag, "acceptAndDeclineVisits: in");
        // When no visit of this booking needs action, neither query below runs.
        List<BookingMultipleDays> unActionVisitsList = BookingMultipleDays.getVisitsByBookingAndContractorIdOfflineMode(p_booking.getId());

        if (unActionVisitsList != null && !unActionVisitsList.isEmpty()) {
            Log.i(tag, "acceptAndDeclineVisits: Found visits need action");

            List<BookingMultipleDays> acceptedVisitsList = BookingMultipleDays.getVisitsByVisitStatusAndBookingAndContractorIdOfflineMode(p_booking.getId(), "accepted");
            if (acceptedVisitsList != null && !acceptedVisitsList.isEmpty()) {
                Log.i(tag, "acceptAndDeclineVisits: Found visits need Accept");

                RequestWrapper.acceptOrRejectVisits(Utils.getJsonObjectVisitStatus(acceptedVisitsList, "accepted", true), p_booking.getId());
            }


            List<BookingMultipleDays> declinedVisitsList = BookingMultipleDays.getVisitsByVisitStatusAndBookingAndContractorIdOfflineMode(p_booking.getId(), "declined");
            if (declinedVisitsList != null && !declinedVisitsList.isEmpty()) {
                Log.i(tag, "acceptAndDeclineVisits: Found visits need Decline");

                RequestWrapper.acceptOrRejectVisits(Utils.getJsonObjectVisitStatus(declinedVisitsList, "declined", true), p_booking.getId());
            }

        }
    }


    /**
     * Builds one JSON object for the whole booking: its own fields, the non-base visit dates, and
     * each service with its attributes and products. It posts that object, then stores the
     * bookings and service products the server returns. A booking with no services is not posted.
     */
    private synchronized void sendOfflineData(Booking booking) {
        Log.i(TAG, "SendOfflineAsyncTask Called ");
        HashMap<String, JSONObject> params = new HashMap<String, JSONObject>();
        JSONArray services = new JSONArray();
        JSONObject jsonBooking = new JSONObject();
        try {
            jsonBooking.put("business_type", booking.getBusiness_type());
            jsonBooking.put("street_address", Utils.fixRequestObjects(booking.getStreet_address()));
            jsonBooking.put("street_number", booking.getStreet_number());
            jsonBooking.put("suburb", Utils.fixRequestObjects(booking.getSuburb()));
            jsonBooking.put("unit_lot_number", booking.getUnit_lot_number());
            jsonBooking.put("accept_status", booking.getAccept_status());
            jsonBooking.put("booking_address", booking.getBooking_address());
            jsonBooking.put("booking_distance", booking.getBooking_distance());
            jsonBooking.put("booking_num", booking.getBooking_num());
            jsonBooking.put("convert_status", booking.getConvert_status());
            jsonBooking.put("created", booking.getCreated());
            // A null customer throws here. The generic catch at the end reports it, and nothing is
            // sent for this booking.
            jsonBooking.put("customer_id", booking.getCustomer().getId());
            jsonBooking.put("description", Utils.fixRequestObjects(booking.getDescription()));
            jsonBooking.put("gst", booking.getGst());
            jsonBooking.put("id", booking.getId());
            jsonBooking.put("is_change", booking.getIs_change());
            jsonBooking.put("call_out_fee", booking.getCall_out_fee());
            jsonBooking.put("cancellation_fee", booking.getCancellation_fee());
            jsonBooking.put("service_id", booking.getServiceId());
            jsonBooking.put("clone", booking.getClone());
            // Booking start and end are formatted in 24-hour form in the formatter's zone. Virtual
            // bookings reformat them below in their own zone.
            String booking_start = Utils.sdfDateTime24hours.format(booking.getBooking_start());
            String booking_end = Utils.sdfDateTime24hours.format(booking.getBooking_end());
            // These stay null when a time is missing. org.json's put removes a key whose value is
            // null, so the fields are then left out of the request.
            String job_start_time = null;
            String job_finish_time = null;
            // A time whose year is 1970 is treated as not set, and the field stays null, in the
            // same way as a null time.
            if (booking.getJob_start_time() != null && Utils.getYear(booking.getJob_start_time()) != 1970) {
                job_start_time = Utils.sdfDateTimeToSend.format(booking.getJob_start_time());
            }
            if (booking.getJob_finish_time() != null && Utils.getYear(booking.getJob_finish_time()) != 1970) {
                job_finish_time = Utils.sdfDateTimeToSend.format(booking.getJob_finish_time());
            }
            // For virtual bookings every time is reformatted in the booking's own zone, replacing
            // the default-format strings built above.
            if (booking.getBusiness_type() != null) {
                if (booking.getBusiness_type() == Booking.BusinessType.virtual) {

                    // Both shared local formatters get the booking's zone before booking_start,
                    // booking_end and the job start and finish times are reformatted.
                    Utils.sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                    Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));

                    booking_start = Utils.sdfDateTime24hoursLocal.format(booking.getBooking_start());
                    booking_end = Utils.sdfDateTime24hoursLocal.format(booking.getBooking_end());
                    if (booking.getJob_start_time() != null && Utils.getYear(booking.getJob_start_time()) != 1970) {
                        job_start_time = Utils.sdfDateTimeToSendLocal.format(booking.getJob_start_time());
                    }
                    if (booking.getJob_finish_time() != null && Utils.getYear(booking.getJob_finish_time()) != 1970) {
                        job_finish_time = Utils.sdfDateTimeToSendLocal.format(booking.getJob_finish_time());
                    }
                }
            }
            jsonBooking.put("booking_start", booking_start);
            jsonBooking.put("booking_end", booking_end);
            // The timezone is sent for every business type, not only for virtual bookings.
            jsonBooking.put("timezone", booking.getTimezone());
            jsonBooking.put("job_start_time", job_start_time);
            jsonBooking.put("job_finish_time", job_finish_time);
            jsonBooking.put("estimate_time_to_arrive", booking.getEstimate_time_to_arrive());
            jsonBooking.put("estimate_time_to_finish", booking.getEstimate_time_to_finish());
            jsonBooking.put("onsite_client_name", Utils.fixRequestObjects(booking.getOnsite_client_name()));
            jsonBooking.put("extra_comment", Utils.fixRequestObjects(booking.getJob_extra_comments()));
            jsonBooking.put("is_visited", booking.getIs_visited());
            // An empty products array is sent at booking level. Products are sent per service
            // below.
            jsonBooking.put("products", new JSONArray());
            // original_booking_id repeats the local booking id.
            jsonBooking.put("original_booking_id", booking.getId());
            jsonBooking.put("po_box", booking.getPo_box());
            jsonBooking.put("postcode", booking.getPostcode());
            jsonBooking.put("qoute", booking.getQoute());
            jsonBooking.put("state", booking.getState());
            // Satisfaction is always sent as an empty string.
            jsonBooking.put("satisfaction", "");
            // The property type name is mapped to its id before sending.
            jsonBooking.put("property_type", Utils.fixRequestObjects(getPropertyTypeID(booking.getProperty_type())));
            // Same status-name-to-id lookup that changeStatus uses.
            jsonBooking.put("status", getStatusID(booking.getStatus()));
            jsonBooking.put("sub_total", booking.getSub_total());
            jsonBooking.put("total_discount", booking.getTotal_discount());
            jsonBooking.put("why", Utils.fixRequestObjects(booking.getWhy()));
            jsonBooking.put("gst_percentage", booking.getVat_percentage());

            //set multi visits days
            Collection<BookingMultipleDays> bms = booking.getBookingMultipleDays();
            JSONArray bookingDates = new JSONArray();
            // Only non-base visits go into BookingDates. With no visits, or only the base one, an
            // empty array is sent.
            if (bms != null && bms.size() > 0) {
                for (BookingMultipleDays bmd : bms) {
                    if (!bmd.is_base()) {
                        JSONObject bm_obj = new JSONObject();
                        bm_obj.put("id", bmd.getId());
                        bm_obj.put("booking_id", bmd.getBooking().getId());
                        bm_obj.put("is_deleted", bmd.is_deleted());
                        String booking_start_bmd = Utils.sdfDateTime24hours.format(bmd.getDateStart());
                        String booking_end_bmd = Utils.sdfDateTime24hours.format(bmd.getDateEnd());
                        String job_start_time_bmd = null;
                        String job_finish_time_bmd = null;

                        if (bmd.getJob_start_time() != null && Utils.getYear(bmd.getJob_start_time()) != 1970) {
                            job_start_time_bmd = Utils.sdfDateTimeToSend.format(bmd.getJob_start_time());
                        }
                        if (bmd.getJob_finish_time() != null && Utils.getYear(bmd.getJob_finish_time()) != 1970) {
                            job_finish_time_bmd = Utils.sdfDateTimeToSend.format(bmd.getJob_finish_time());
                        }
                        // Each visit uses the parent booking's business type and timezone, not
                        // values of its own.
                        if (booking.getBusiness_type() != null) {
                            if (booking.getBusiness_type() == Booking.BusinessType.virtual) {

                                Utils.sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                                Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));

                                booking_start_bmd = Utils.sdfDateTime24hoursLocal.format(bmd.getDateStart());
                                booking_end_bmd = Utils.sdfDateTime24hoursLocal.format(bmd.getDateEnd());

                                if (bmd.getJob_start_time() != null && Utils.getYear(bmd.getJob_start_time()) != 1970) {
                                    job_start_time_bmd = Utils.sdfDateTimeToSendLocal.format(bmd.getJob_start_time());
                                }
                                if (bmd.getJob_finish_time() != null && Utils.getYear(bmd.getJob_finish_time()) != 1970) {
                                    job_finish_time_bmd = Utils.sdfDateTimeToSendLocal.format(bmd.getJob_finish_time());
                                }
                            }
                        }

                        bm_obj.put("booking_start", booking_start_bmd);
                        bm_obj.put("booking_end", booking_end_bmd);
                        // The visit's timezone is the parent booking's, the same zone used to
                        // format its times.
                        bm_obj.put("timezone", booking.getTimezone());
                        bm_obj.put("is_visited", bmd.getIs_visited());
                        bm_obj.put("onsite_client_name", Utils.fixRequestObjects(bmd.getOnsite_client_name()));
                        bm_obj.put("service_id", bmd.getService_id());
                        bm_obj.put("clone", bmd.getClone());
                        bm_obj.put("job_start_time", job_start_time_bmd);
                        bm_obj.put("job_finish_time", job_finish_time_bmd);
                        bm_obj.put("estimate_time_to_arrive", bmd.getEstimate_time_to_arrive());
                        bm_obj.put("estimate_time_to_finish", bmd.getEstimate_time_to_finish());
                        bm_obj.put("extra_comments", Utils.fixRequestObjects(bmd.getExtra_comments()));
                        bm_obj.put("is_new", bmd.is_new());
                        bm_obj.put("products", new JSONArray());
                        bookingDates.put(bm_obj);
                    }
                }
            }
            jsonBooking.put("BookingDates", bookingDates);

            //create services
            boolean isFreeGlobal = true;
            Collection<BookingService> bookingServices = booking.getBookingService();

            // A null or empty service list returns before anything is posted. The booking then
            // gets no local update from this call.
            if (bookingServices == null) return;

            if (bookingServices.isEmpty()) return;

            for (BookingService bs : bookingServices) {
                if (!bs.getIs_free()) isFreeGlobal = false;
                JSONObject jsonService = new JSONObject();
                jsonService.put("booking_id", bs.getBooking().getId());
                jsonService.put("service_id", bs.getServiceID());
                // When the recorded service time is zero or negative, the estimate hours are sent
                // instead. For example, a service time of 0 with an estimate of 3 sends "3".
                if (bs.getService_time() > 0) {
                    jsonService.put("service_time", Utils.fixRequestObjects("" + bs.getService_time()));
                } else {
                    jsonService.put("service_time", Utils.fixRequestObjects("" + bs.getEstimate_hours()));
                }
                jsonService.put("clone", bs.getClone());
                jsonService.put("id", bs.getId());
                jsonService.put("min_price", bs.getMin_price());
                jsonService.put("original_booking_id", bs.getBooking().getId());
                // This field repeats the booking service's own id.
                jsonService.put("original_contractor_service_booking_id", bs.getId());
                jsonService.put("price_equassion", "");
                jsonService.put("quantity", bs.getQuantity());
                jsonService.put("service_rate", bs.getServiceRateID());
                jsonService.put("total", bs.getTotal());
                jsonService.put("unit_price", bs.getUnit_price());
                jsonService.put("consider_min_price", bs.getConsider_min_price());
                jsonService.put("tax_rate_id", bs.getTax_rate_id());
                jsonService.put("tax_value", bs.getTax_rate_value());

                // Each attribute's value and cost are looked up by the attribute's catalog id, and
                // its contractor view type decides how they are shaped.
                Collection<ServiceAttribute> attributes = bs.getServiceAttributes();
                JSONArray jsonArray = new JSONArray();
                if (attributes != null && attributes.size() > 0) {
                    for (ServiceAttribute a : attributes) {
                        JSONObject jsonAtt = new JSONObject();
                        String variableName = a.getServiceAttributeVariableName();
                        String catalogId = a.getId();
                        int att_id = a.getAttributeID();

                        // View types without a case here are left out of the attributes array.
                        switch (a.getViewTypeContractor()) {
                            case checkbox:
                                jsonAtt.put("attribute_id", att_id);
                                jsonAtt.put("value_id", Utils.fixRequestObjects(getAttribueValue(catalogId)));
                                jsonAtt.put("cost", Utils.fixRequestObjects(getAttributeValueCost(catalogId)));
                                jsonArray.put(jsonAtt);
                                break;
                            // For set and multiselect the stored value is JSON array text. For
                            // example, [{"value_id":"5","cost":"10"},{"value_id":"","cost":"0"}]
                            // gives value_id [5] and cost ["10"], because an entry with an empty
                            // value_id is dropped.
                            case set:
                            case multiselect:
                                jsonAtt.put("attribute_id", att_id);
                                String serviceAttValueID = getAttribueValue(catalogId);
                                JSONArray jsonArr = new JSONArray();
                                // A missing or empty stored value sends empty arrays for both
                                // value_id and cost.
                                if (serviceAttValueID == null || serviceAttValueID.equalsIgnoreCase("")) {
                                    jsonAtt.put("value_id", jsonArr);
                                    jsonAtt.put("cost", jsonArr);
                                } else {
                                    // A parse failure, or a non-numeric value_id in
                                    // Integer.parseInt, is reported to Crashlytics. The attribute
                                    // is still added, but with only attribute_id set.
                                    try {
                                        JSONArray arrValues = new JSONArray(serviceAttValueID);
                                        JSONArray ids = new JSONArray();
                                        JSONArray costs = new JSONArray();
                                        for (int i = 0; i < arrValues.length(); i++) {
                                            JSONObject objValues = arrValues.getJSONObject(i);
                                            if (objValues != null) {
                                                String jsonValueID = objValues.getString("value_id");
                                                if (jsonValueID != null && !jsonValueID.equalsIgnoreCase("")) {
                                                    ids.put(Integer.parseInt(jsonValueID));
                                                    costs.put(objValues.getString("cost"));
                                                }
                                            }
                                        }

                                        Log.i(TAG, "jsonArr" + ids.toString());
                                        jsonAtt.put("value_id", ids);
                                        jsonAtt.put("cost", costs);
                                    } catch (Exception ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        ex.printStackTrace();
                                    }
                                }
                                jsonArray.put(jsonAtt);
                                break;
                            // Enum and dropdown send the stored value id, not the stored value
                            // used by the other cases.
                            case Enum:
                            case dropdown:
                                jsonAtt.put("attribute_id", att_id);
                                serviceAttValueID = getAttribueValueID(catalogId);
                                Log.i(TAG, "serviceAttValueID " + serviceAttValueID);
                                jsonAtt.put("value_id", Utils.fixRequestObjects(serviceAttValueID));
                                jsonAtt.put("cost", Utils.fixRequestObjects(getAttributeValueCost(catalogId)));
                                jsonArray.put(jsonAtt);
                                break;
                            case date:
                                jsonAtt.put("attribute_id", att_id);
                                jsonAtt.put("value_id", Utils.fixRequestObjects(getAttribueValue(catalogId)));
                                jsonAtt.put("cost", Utils.fixRequestObjects(getAttributeValueCost(catalogId)));
                                jsonArray.put(jsonAtt);
                                break;
                            case time:
                                jsonAtt.put("attribute_id", att_id);
                                jsonAtt.put("value_id", Utils.fixRequestObjects(getAttribueValue(catalogId)));
                                jsonAtt.put("cost", Utils.fixRequestObjects(getAttributeValueCost(catalogId)));
                                jsonArray.put(jsonAtt);
                                break;
                            case long_text:
                                // Long text attributes named Price or Quantity, in any letter
                                // case, are not sent. The break leaves only the switch, so the
                                // loop goes on to the next attribute.
                                if (variableName.equalsIgnoreCase("Price")) break;
                                if (variableName.equalsIgnoreCase("Quantity")) break;
                                jsonAtt.put("attribute_id", att_id);
                                jsonAtt.put("value_id", Utils.fixRequestObjects(getAttribueValue(catalogId)));
                                jsonAtt.put("cost", Utils.fixRequestObjects(getAttributeValueCost(catalogId)));
                                jsonArray.put(jsonAtt);
                                break;
                            case text_input:
                                // The same Price and Quantity exclusion as for long text.
                                if (variableName.equalsIgnoreCase("Price")) break;
                                if (variableName.equalsIgnoreCase("Quantity")) break;
                                jsonAtt.put("attribute_id", att_id);
                                jsonAtt.put("value_id", Utils.fixRequestObjects(getAttribueValue(catalogId)));
                                jsonAtt.put("cost", Utils.fixRequestObjects(getAttributeValueCost(catalogId)));
                                jsonArray.put(jsonAtt);
                                break;
                        }
                    }
                }

                Collection<BookingServiceProducts> bookingServiceProducts = bs.getBookingServiceProducts();
                JSONArray productArray = new JSONArray();
                if (bookingServiceProducts != null && bookingServiceProducts.size() > 0) {
                    for (BookingServiceProducts p : bookingServiceProducts) {
                        JSONObject jsonProduct = new JSONObject();
                        // is_custom 1 sends the free-text product name. 0 sends the catalog
                        // product id with its quantity as ltr and its discount. Any other value
                        // sends only the common fields below.
                        if (p.getIs_custom() == 1) {
                            jsonProduct.put("product", p.getProduct());

                        } else if (p.getIs_custom() == 0) {
                            jsonProduct.put("product_id", p.getProductID());
                            jsonProduct.put("ltr", p.getQuantity());
                            jsonProduct.put("discount", p.getDiscount());
                            jsonProduct.put("discount_type", p.getDiscountType());
                        }
                        jsonProduct.put("sub_total", p.getSubTotal());
                        jsonProduct.put("is_custom", p.getIs_custom());
                        jsonProduct.put("markup", p.getMarkup());
                        jsonProduct.put("markup_type", p.getMarkup_type());
                        jsonProduct.put("product_cost", p.getProductCost());

                        // Product tax fields are added only when the service is marked for
                        // products.
                        if (bs.isFor_products()) {
                            jsonProduct.put("tax_rate_id", p.getTax_rate_id());
                            jsonProduct.put("tax_rate", p.getTax_rate_value());
                        }
                        productArray.put(jsonProduct);
                    }
                }

                jsonService.put("attributes", jsonArray);
                jsonService.put("products", productArray);
                services.put(jsonService);
            }

            jsonBooking.put("services", services);

            // The flag is sent as the text "true" or "false".
            jsonBooking.put("is_free", "" + isFreeGlobal);

            params.put("bookings", jsonBooking);

            // This is the only request that carries the whole booking. Everything above only
            // builds its body.
            SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.postSaveBookingAndroid(jsonBooking, booking.getId());
            // A null response or a null flag ends here. Otherwise the bookings the server sent
            // back are saved over the local copies, which marks them synced.
            if (saveBookingOFResponse == null) return;
            if (saveBookingOFResponse.getIsSuccess() == null) return;

            SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();
            // Even on a failed save, bookings the server returns are written locally when the
            // result holds any. A null result leaves local data unchanged.
            if (!saveBookingOFResponse.getIsSuccess()) {
                if (result != null) {
                    Log.i(TAG, "Not sussess");
                    ArrayList<Booking> bookingArrayList = result.getBookings();
                    if (bookingArrayList != null) {
                        if (bookingArrayList.size() > 0)
                            Booking.saveBookings(bookingArrayList);
                    } else {
                        return;
                    }


                }
            } else {

                // On success the returned bookings overwrite the local copies before the returned
                // service products are processed.
                ArrayList<Booking> bookingArrayList = result.getBookings();
                if (bookingArrayList != null && bookingArrayList.size() > 0)
                    Booking.saveBookings(bookingArrayList);

                if (saveBookingOFResponse.getService_products() == null) return;
                if (saveBookingOFResponse.getService_products().isEmpty()) return;

                for (SaveBookingOFResponse.ServiceProductsSaveBooking serviceProductsSaveBooking : saveBookingOFResponse.getService_products()) {
                    if (serviceProductsSaveBooking.getProducts() == null) continue;
                    if (serviceProductsSaveBooking.getProducts().isEmpty()) continue;

                    for (ServicesProducts servicesProducts : serviceProductsSaveBooking.getProducts()) {
                        // Each returned product is linked to the local contractor service for its
                        // service id. Its m_id combines copy id and service id, so copy id 12 with
                        // service id 7 gives "12-7".
                        servicesProducts.setContractorServices(ContractorServices.getContractorServiceByServicesId(serviceProductsSaveBooking.getService_id()));
                        servicesProducts.setM_id(servicesProducts.getCopy_id() + "-" + serviceProductsSaveBooking.getService_id());
                        // copy_product_id takes the server's copy id before the product is saved.
                        servicesProducts.setCopy_product_id(servicesProducts.getCopy_id());
                        servicesProducts.save();
                    }
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }


    /**
     * Returns the stored value id for a catalog attribute id. Only the Enum and dropdown cases use
     * it.
     */
    private String getAttribueValueID(String id) {
        return ServiceAttributeValue.getServiceAtrributeValueID(id);
    }

    /**
     * Returns the stored value for a catalog attribute id. For set and multiselect this is
     * expected to be JSON array text.
     */
    private String getAttribueValue(String id) {
        return ServiceAttributeValue.getServiceAtrributeID(id);
    }

    /**
     * Returns the stored cost for a catalog attribute id and logs it, despite the variable name.
     */
    private String getAttributeValueCost(String id) {
        String serviceAttValueID = ServiceAttributeValue.getServiceAttributeValueCostByAttributeId(id);
        Log.i(TAG, "ServiceAttribute id is " + serviceAttValueID);
        return serviceAttValueID;
    }


    /**
     * Maps a property type name to the id the server expects.
     */
    private String getPropertyTypeID(String property_type) {
        return AllPropertyType.getPropertyTypeID(property_type);
    }

    /**
     * The same lookup changeStatus calls directly.
     */
    private String getStatusID(String status) {
        return BookingStatus.getStatusID(status);
    }




    /*
    Sends the stored SMS job statuses of a booking to the
    * customer.*/
    private void sendSmsJobStatus(int bookingId) {
        try {
            // Rows are ordered by _id ascending, so statuses reach the customer in the order they
            // were stored.
            List<SmsJobStatus> smsJobStatuses = MainApplication.smsJobStatusDao.queryBuilder().orderBy("_id", true).where().eq("booking_id", bookingId).query();

            // An empty result skips the loop. Nothing else happens for this booking.
            if (smsJobStatuses.size() != 0) {
                for (int i = 0; i < smsJobStatuses.size(); i++) {
                    SmsJobStatus status = smsJobStatuses.get(i);

                    // The estimate time is sent in 12-hour format. A null estimate time is sent
                    // as an empty string.
                    MsgResponse postContractorLocationToCustomer = RequestWrapper.postContractorLocationToCustomer(status.getBooking_id(), status.getStatus(), status.getEstimate_time() != null ? Utils.sdfTime12Hours.format(status.getEstimate_time()) : "", 1, status.getIs_base(), status.getVisit_id());
                    // A row is deleted only when the response carries a message. Otherwise it
                    // stays and is sent again on the next run.
                    if (postContractorLocationToCustomer != null && postContractorLocationToCustomer.getMsg() != null) {
                        SmsJobStatus.delete(status.getId());
                    }
                }

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*
     * Sends the not synced check-in and check-out records to the server side*/
    private void sendNotSyncBookingAttendance(Booking booking) {
        // Only rows not yet synced for this booking are loaded. Each row is either a check-in or a
        // check-out.
        try {
            List<BookingAttendancee> bookingAttendanceeList = MainApplication.bookingAttendanceeDao
                    .queryBuilder().where().eq("is_synced", 0).and()
                    .eq("booking_id", booking.getId()).query();
            for (int i = 0; i < bookingAttendanceeList.size(); i++) {

                BookingAttendancee attendance = bookingAttendanceeList.get(i);
                boolean answered = true;

                // A check-in sends its check-in time, in the booking's own zone for virtual
                // bookings and in the default format otherwise.
                if (attendance.getCheckCase() == BookingAttendancee.CHECK_IN) {
                    String checkTime = Utils.sdfDateTimeToSend.format(attendance.getCheck_in_time());
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        checkTime = Utils.sdfDateTimeToSendLocal.format(attendance.getCheck_in_time());
                    }
                    // The request's result decides whether the row is flagged synced below.
                    answered = RequestWrapper.postCheckIn(attendance, checkTime);
                } else if (attendance.getCheckCase() == BookingAttendancee.CHECK_OUT) {
                    // A check-out is handled in the same way, using the check-out time.
                    String checkTime = Utils.sdfDateTimeToSend.format(attendance.getCheck_out_time());
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        checkTime = Utils.sdfDateTimeToSendLocal.format(attendance.getCheck_out_time());
                    }
                    answered = RequestWrapper.postCheckOut(attendance, checkTime);

                }
                // The row is marked synced once the server has answered the request, and also when
                // the check case is neither check-in nor check-out. Otherwise it is sent again on
                // the next run.
                if (answered) {
                    attendance.setIs_synced(1);
                    attendance.save();
                }

            }


        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends unavailability rows not yet synced. A row already online is sent as an update only
     * when main, and is flagged synced and online whether or not that request succeeds. An offline
     * row is saved on the server only when main, and the flags are set on the record the server
     * returns.
     */
    public void sendNotSyncedUnavailables() {
        try {
            List<Unavailable> unavs = MainApplication.unavailableDao.queryBuilder().where()
                    .eq("is_synced", 0).query();
            for (int i = 0; i < unavs.size(); i++) {
                Unavailable u = unavs.get(i);
                // Rows whose online flag is neither 0 nor 1 are left as they are.
                if (u.getIsOnline() == 1) {
                    if (u.isMain()) {
                        RequestWrapper.postUpdateUnavailable(u);
                    }
                    u.setIsSynced(1);
                    u.setIsOnline(1);
                    Unavailable.updateFlags(u);
                } else if (u.getIsOnline() == 0) {
                    Unavailable un = null;
                    // Non-main offline rows, and rows the server does not return, keep their flags
                    // and are seen again on the next run.
                    if (u.isMain()) un = RequestWrapper.postSaveUnavailableOfflineTest(u);
                    if (un != null) {
                        un.setIsSynced(1);
                        un.setIsOnline(1);
                        Unavailable.updateFlags(un);
                    }
                }
            }
            // Runs once after the loop, including when no rows were unsynced.
            Unavailable.deleteUnOffline();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each unavailability marked deleted, whatever its sync flag. The row is removed locally
     * according to the rule noted in the loop.
     */
    public void deleteNotSyncedUnavailables() {
        try {

            List<Unavailable> unavs = MainApplication.unavailableDao.queryBuilder().where()
                    .eq("is_deleted", 1).query();
            for (int i = 0; i < unavs.size(); i++) {

                // The server call and the local delete happen one row at a time, so a failure on
                // one row does not block the others.
                Unavailable u = unavs.get(i);
                // The local row is removed once the server has answered the deletion, or at once
                // when it is not main. Otherwise it is sent again on the next run.
                if (!u.isMain() || RequestWrapper.deleteUnavailable(u))
                    Unavailable.delete(u);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads only the offline images with question id 0. Images tied to a question are sent
     * through sendAnswerImage instead. Each image is uploaded separately with a single path, and
     * the returned URLs are then attached to the image's booking and service on a new thread.
     */
    private void uploadImagesSavedOffline() {
        List<ImageOffline> imgList = ImageOffline.getAllOfflineImages();
        if (imgList != null) {
            for (int i = 0; i < imgList.size(); i++) {
                // Images with a non-zero question id are skipped here and stay in the table.
                if (imgList.get(i).getQuestion_id() == 0) {
                    // tmp holds this image's index for the callback, which may run after the loop
                    // has moved on.
                    final int tmp = i;
                    final ArrayList<String> listPaths = new ArrayList<>();
                    listPaths.add(imgList.get(i).getImagePath());

                    try {
                        RequestWrapper.uploadInputStream(MainApplication.getContext(), listPaths, "", "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                            @Override
                            public void onSuccess(ArrayList<String> img_list_url) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int count;
                                        // Reading and resetting the count under the task's lock
                                        // ensures that only one callback thread gets the 1.
                                        synchronized (SendOfflineAsyncTask.this) {
                                            count = notifyCount;
                                            notifyCount = 0;
                                        }
                                        // Booking, service and tag are sent as strings built by
                                        // concatenation. The local row is deleted only when this
                                        // request returns true.
                                        if (RequestWrapper.contractorUploadPhotoNew(imgList.get(tmp).getBooking() + "", imgList.get(tmp).getService() + "", imgList.get(tmp).getTag() + "", imgList.get(tmp).getComment(), img_list_url, count)) {
                                            ImageOffline.delete(imgList.get(tmp));
                                        }

                                    }
                                }).start();


                            }

                            // A failed upload changes nothing, so the image stays queued.
                            @Override
                            public void onFailed() {


                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    } catch (Exception e) {
                        // An exception while starting an upload is printed, and the loop goes on
                        // to the next image.
                        e.printStackTrace();
                    }


                }

            }
        }
        // Each image without a question is removed from the local table once the server holds it,
        // so one that fails is uploaded again on the next run.
    }

    /**
     * Gathers, for each answer the server returned, the offline images stored under the same
     * booking and question. It then starts UploadImageService once with all of them.
     */
    private void sendAnswerImage(Collection<UpdateBookingAnswer> updateBookingAnswerList, int bookingId) {
        try {
            if (updateBookingAnswerList != null && updateBookingAnswerList.size() > 0) {
                ArrayList<ImageRequestObjectBookingDetails> imageRequestObjectBookingDetails = new ArrayList<>();
                // Answers with no stored images add nothing. A null or empty answer list starts no
                // service.
                for (UpdateBookingAnswer updateBookingAnswer : updateBookingAnswerList) {
                    List<ImageOffline> imageOflineList = ImageOffline.getOfflineImagesByBookingAndQuestion(bookingId, updateBookingAnswer.getQuestion_id());
                    if (imageOflineList != null && !imageOflineList.isEmpty()) {
                        for (int i = 0; i < imageOflineList.size(); i++) {
                            ImageRequestObjectBookingDetails imgRequestObject = new ImageRequestObjectBookingDetails();
                            imgRequestObject.setBookingId(String.valueOf(bookingId));
                            imgRequestObject.setQuestion_id(String.valueOf(updateBookingAnswer.getQuestion_id()));
                            imgRequestObject.setImageFile(imageOflineList.get(i).getImagePath());
                            imageRequestObjectBookingDetails.add(imgRequestObject);
                        }
                    }
                }

                // The service is started only when at least one image was found.
                if (!imageRequestObjectBookingDetails.isEmpty()) {

                    Intent serviceIntent = new Intent(MainApplication.getContext(), UploadImageService.class);
                    serviceIntent.putExtra("imgList", imageRequestObjectBookingDetails);
                    // Every entry carries the same booking id, so the first one gives the value
                    // for the whole list.
                    serviceIntent.putExtra("bookingID", Utils.ParseInteger(imageRequestObjectBookingDetails.get(0).getBookingId()));
                    serviceIntent.putExtra("UploadImageLocation", 10);

                    // On Android 8 and later a service started this way must call startForeground
                    // soon after it starts, or the platform stops it.
                    ContextCompat.startForegroundService(MainApplication.getContext(), serviceIntent);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Loads the booking's saved answers and converts them with Utils.getAnswersToSave. Any
     * exception, including a null answer list reaching the ArrayList copy, is printed and gives
     * null.
     */
    private JSONArray getAnswerOffline(int bookingID) {
        try {
            List<UpdateBookingAnswer> bookingAnswerList = UpdateBookingAnswer.getAnswersByBookingId(String.valueOf(bookingID));
            return Utils.getAnswersToSave(new ArrayList<UpdateBookingAnswer>(bookingAnswerList));
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Null reaches the callers as the answers value. changeStatus sends it as JSON text
        // through concatenation.
        return null;
    }


}
