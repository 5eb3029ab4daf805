/*
 * Fills a RecyclerView with one row per scheduled visit of a booking, followed by a single footer
 * row that adds or schedules visits. onBindViewHolder picks the row kind from the position and
 * fills each visit row through helper setters for the time range, status text, services,
 * subworkers, route icon and reject answers. It then calls one of six state renderers, chosen from
 * the visit's is_visited code or, when no code applies, from whether the end time has passed. Each
 * renderer wires the row tap to showActionDialogOnVisitClicked, which checks who owns the visit
 * and the booking status before opening an edit dialog or the updateNeeded prompt. Inflation,
 * strings and dialogs mostly go through MainApplication.sLastActivity, so that activity must be
 * alive whenever rows bind or are tapped.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SimpleSpanBuilder;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.VisitRouteTimelineDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysSubworker;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedVisitAnswers;
import au.jallemex.app.db.table.RejectedVisitComments;
import au.jallemex.app.db.table.ServiceTechnicians;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AssignSubworkerDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeDateTimeScheduleDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.EditDeclineScheduleDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.UpdateAction;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.customer.dialog.ExtraInfoDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Row i is bookingMultipleDaysList.get(i) and the last row is the footer. The list reference is
 * stored as given, so changes to that list only appear after the host calls a RecyclerView notify
 * method.
 */
public class BookingDetailsScheduleVisitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Visits shown as rows, in list order. Adapter position i maps to index i, and the footer sits
     * at position size().
     */
    private ArrayList<BookingMultipleDays> bookingMultipleDaysList;
    /**
     * Booking that owns the visits. Its status decides whether rows are hidden, what the footer
     * says and which footer action runs. Its id keys the database lookups for technicians, reject
     * answers and comments.
     */
    private Booking booking;
    /**
     * Context used by setVisitStatus and setServiceName for strings, colours and dimensions, and
     * passed on to EditDeclineScheduleDialog.
     */
    private Activity activity;
    /**
     * View type of the one footer row. getItemViewType returns it only when the position equals
     * the list size.
     */
    private final int FOOTER_TYPE = 0;
    /**
     * View type of every visit row.
     */
    private final int ITEM_TYPE = 1;
    /**
     * The host cast to BookingDetailesActivityNew, or null when the adapter was built from another
     * activity. The subworker dialog, the refresh after extending time and the missed or failed
     * callbacks all check it for null before use.
     */
    private BookingDetailesActivityNew bookingDetailesActivityNew = null;

    /**
     * Keeps the three arguments as fields. Assigning the list does not copy it.
     */
    public BookingDetailsScheduleVisitAdapter(ArrayList<BookingMultipleDays> bookingMultipleDaysList, Booking booking, Activity activity) {
        this.bookingMultipleDaysList = bookingMultipleDaysList;
        this.booking = booking;
        this.activity = activity;
        // The cast is done once here, so the listeners can call the activity's own methods without
        // checking the type again.
        if (activity instanceof BookingDetailesActivityNew) {
            bookingDetailesActivityNew = (BookingDetailesActivityNew) activity;
        }

    }

    /**
     * get item view type
     *
     * @param position the position in the list
     * @return view type. {@link #FOOTER_TYPE} if the view type is footer, {@link #ITEM_TYPE} if the view type is item
     */
    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are visits. With 3 visits, positions 0, 1 and 2 are items and
        // position 3 is the footer. An empty list gives only the footer, at position 0.
        if (bookingMultipleDaysList.size() == position) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    /**
     * Inflates from MainApplication.sLastActivity rather than from the parent's context.
     * attachToRoot is false because RecyclerView adds the view itself; the parent only supplies
     * layout params.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Item rows use the multi-visit layout and the footer uses its own layout.
        if (viewType == ITEM_TYPE) {
            View view = LayoutInflater
                    .from(MainApplication.sLastActivity)
                    .inflate(R.layout.row_recycleview_booking_multi_visit, parent, false);
            viewHolder = new BookingDetailsScheduleVisitHolder(view);
        } else if (viewType == FOOTER_TYPE) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_footer_schedule_visit, parent, false);
            viewHolder = new BookingDetailsScheduleVisitFooterHolder(v);
        } else {
            // Any other view type falls back to a visit row. getItemViewType only returns the two
            // known types.
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recycleview_booking_multi_visit, parent, false);
            viewHolder = new BookingDetailsScheduleVisitHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Uses the holder's current absolute position instead of the position argument. The click
        // listeners below capture pos and read the list at that index when tapped.
        final int pos = holder.getAbsoluteAdapterPosition();

        // Rechecks the type from pos, so the cast below matches the holder that onCreateViewHolder
        // built for this row.
        if (getItemViewType(pos) == ITEM_TYPE) {

            final BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder = ((BookingDetailsScheduleVisitHolder) holder);
            // For a booking whose status matches the untranslatable to-schedule string
            // (case-insensitive), the whole visit detail block is hidden. The assign listener
            // further down is still attached.
            if (booking != null && booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                bookingDetailsScheduleVisitHolder.rl_visits.setVisibility(View.GONE);
            } else {
                bookingDetailsScheduleVisitHolder.rl_visits.setVisibility(View.VISIBLE);
                // The date line uses the date-only format from Utils.getDateFormat(false). The
                // time range is built separately below.
                bookingDetailsScheduleVisitHolder.tvScheduleDate.setText(Utils.getDateFormat(false).format(bookingMultipleDaysList.get(pos).getDateStart()));
                bookingMultipleDaysList.get(pos).setIs_all_day(false);
                // Builds a 'start - end' range. If the visit ends on another day, the end time
                // gets a day-month prefix: a visit from 22:00 on one day to 02:00 the next gives
                // '22:00 - <day month> 02:00'.
                StringBuilder checkInCheckOutString = new StringBuilder();

                if (bookingMultipleDaysList.get(pos).isIs_all_day()) {
                    checkInCheckOutString.append("");
                } else {
                    checkInCheckOutString.append(Utils.getTimeFormat().format(bookingMultipleDaysList.get(pos).getDateStart()));
                    checkInCheckOutString.append(" - ");
                    // Utils.isSameDay compares start and end. Same-day visits show only the end
                    // time.
                    if (Utils.isSameDay(bookingMultipleDaysList.get(pos).getDateStart(), bookingMultipleDaysList.get(pos).getDateEnd())) {
                        checkInCheckOutString.append(Utils.getTimeFormat().format(bookingMultipleDaysList.get(pos).getDateEnd()));
                    } else {
                        checkInCheckOutString.append(Utils.sdfDayMonth.format(bookingMultipleDaysList.get(pos).getDateEnd()));
                        checkInCheckOutString.append(" ");
                        checkInCheckOutString.append(Utils.getTimeFormat().format(bookingMultipleDaysList.get(pos).getDateEnd()));
                    }
                }
                // For virtual bookings this call adds a time zone suffix and a second line with
                // the customer's local time. It also sets the finished range on the row, so the
                // builder must be complete before the call.
                setTimeAtCustomer(bookingMultipleDaysList.get(pos), checkInCheckOutString, bookingDetailsScheduleVisitHolder);
                // These four setters run for every visit state. Each wraps its work in try/catch,
                // so one failing lookup does not stop the rest of the row from binding.
                setVisitStatus(pos, bookingDetailsScheduleVisitHolder);
                setServiceName(pos, bookingDetailsScheduleVisitHolder);
                setSubworkerName(pos, bookingDetailsScheduleVisitHolder);
                setRoutDetailsView(pos, bookingDetailsScheduleVisitHolder);
                // The is_visited code selects exactly one renderer: 3 not attending, 4 failed, 1
                // attended, 0 missed. Any other value is judged by the end time. Each renderer
                // sets the label text and colour, which detail blocks show, and the row tap
                // handler.
                if (bookingMultipleDaysList.get(pos).getIs_visited() == 3) {
                    setDeclineVisit(pos, bookingDetailsScheduleVisitHolder);
                } else if (bookingMultipleDaysList.get(pos).getIs_visited() == 4) {
                    setFailedVisit(pos, bookingDetailsScheduleVisitHolder);
                } else if (bookingMultipleDaysList.get(pos).getIs_visited() == 1) {
                    setAttendantVisit(pos, bookingDetailsScheduleVisitHolder);
                } else if (bookingMultipleDaysList.get(pos).getIs_visited() == 0) {
                    setMissedVisit(pos, bookingDetailsScheduleVisitHolder);
                } else {
                    // If the end time has already passed, the row gets the orange state whose tap
                    // opens updateNeeded; otherwise it is upcoming. A visit ending at 10:00 seen
                    // at 10:05 takes the first branch. The test is strict, so an end equal to the
                    // current millisecond counts as upcoming.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(bookingMultipleDaysList.get(pos).getDateEnd());
                    if (Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis()) {
                        setNeededUpdatedVisit(pos, bookingDetailsScheduleVisitHolder);
                    } else {
                        setUpcommingVisit(pos, bookingDetailsScheduleVisitHolder);
                    }
                }
                // The strip explaining the state shows only when need_visit_location is 1. Its
                // click handler was set by the renderer above.
                if (bookingMultipleDaysList.get(pos).getNeed_visit_location() == 1) {
                    bookingDetailsScheduleVisitHolder.ll_schedule_state.setVisibility(View.VISIBLE);
                } else {
                    bookingDetailsScheduleVisitHolder.ll_schedule_state.setVisibility(View.GONE);
                }
            }
            // Attached on every bind, even when setSubworkerName has hidden the button. The dialog
            // is built for the booking and the visit at the captured pos.
            bookingDetailsScheduleVisitHolder.tv_assign_appointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When offline, a tap only shows the no-connection message.
                    if (MainApplication.isConnected) {
                        DialogFragment assignSubworkerDialog = AssignSubworkerDialog.getInstance(booking, bookingMultipleDaysList.get(pos));
                        // Uses bookingDetailesActivityNew, which is non-null only when the
                        // adapter was created from that activity; otherwise no dialog is shown.
                        if (bookingDetailesActivityNew != null && !bookingDetailesActivityNew.isFinishing()) {
                            FragmentManager fragmentManager = bookingDetailesActivityNew.getSupportFragmentManager();
                            // A dialog already added under the AssignSubworkerDialog class-name
                            // tag blocks a second one, so rapid taps open it only once.
                            Fragment currFragment = fragmentManager.findFragmentByTag(AssignSubworkerDialog.class.getSimpleName());
                            if (currFragment != null && currFragment.isAdded()) {
                                return;
                            }
                            if (currFragment == null && !assignSubworkerDialog.isAdded() && !assignSubworkerDialog.isVisible()) {
                                // Flushes queued fragment transactions before the new dialog is
                                // shown under the same tag.
                                fragmentManager.executePendingTransactions();
                                assignSubworkerDialog.show(fragmentManager, AssignSubworkerDialog.class.getSimpleName());
                            }
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } else {
            // The footer text takes the booking's status colour. A failed lookup, including a null
            // booking, is caught and printed, and the text keeps its layout colour.
            final BookingDetailsScheduleVisitFooterHolder bookingDetailsScheduleVisitFooterHolder = (BookingDetailsScheduleVisitFooterHolder) holder;
            try {
                int statusColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setTextColor(statusColor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Footer label is '+ ' followed by the schedule text for to-schedule bookings, and the
            // add-next-visit text otherwise.
            if (booking != null && booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setText("+ " + MainApplication.sLastActivity.getString(R.string.schedule_booking));
            } else {
                bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setText(MainApplication.sLastActivity.getString(R.string.add_schedule_next_visit));
            }
            // Checks run in order and the first match wins. A subworker is refused; a to-schedule
            // booking opens the date and time dialog for the last visit; completed or failed
            // bookings are refused; non-job-request bookings enter the edit flow; job requests are
            // refused.
            bookingDetailsScheduleVisitFooterHolder.addScheduleVisit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The role is compared case-insensitively with the literal 'subworker'. With
                    // no logged-in user this check is skipped.
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
                    } else if (booking != null && booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                        // pos is the footer position, which equals the list size, so pos - 1 is
                        // the last visit. With 3 visits the footer is at 3 and visit 2 is
                        // rescheduled. With an empty list this is -1; the get inside
                        // scheduleBookingAction then throws, and that method catches and prints
                        // it.
                        scheduleBookingAction(pos - 1);
                    } else if (booking != null && booking.getStatus() != null && (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed)) || booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_failed)))) {
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.not_allowed_to_add_visit));
                    } else if (booking != null && !booking.isJob_request()) {
                        // Utils.editRulesNew decides whether the user may edit directly. When it
                        // returns false, the user is offered an access request instead.
                        if (Utils.editRulesNew(booking)) {
                            // An awaiting-update booking with no visit today that carries an
                            // action must get a status update first. The prompt's action casts
                            // sLastActivity to BookingDetailesActivityNew and opens its
                            // change-status dialog. A failed cast is caught, the dialog is
                            // dismissed and the error goes to Crashlytics.
                            if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                                MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                    @Override
                                    public void onUpdate(DialogInterface dialog) {
                                        dialog.dismiss();
                                        try {
                                            if (MainApplication.sLastActivity != null) {
                                                ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                            }
                                        } catch (Exception ex) {
                                            dialog.dismiss();
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                });
                            } else {
                                try {
                                    // AddNextScheduleVisitDialog receives the whole booking and is
                                    // registered under the add_next_visit tag. Failures are
                                    // printed and reported, not shown to the user.
                                    AddNextScheduleVisitDialog addNextScheduleVisitDialog = AddNextScheduleVisitDialog.newInstance(booking);
                                    addNextScheduleVisitDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "add_next_visit");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }
                        } else {
                            // Access requests need a connection. The dialog gets the booking id in
                            // its booking_id argument and is tagged AccessRequestConfirm.
                            if (MainApplication.isConnected) {
                                try {
                                    DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("booking_id", booking.getId());
                                    dialogAccessRequestConfirm.setArguments(bundle);
                                    dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            } else {
                                // When offline, the user sees the offline message written for
                                // access requests.
                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }
                        }
                    } else {
                        // Reached when the booking is a job request, or when booking is null by
                        // this point.
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                }
            });
        }
    }

    /**
     * Builds the coloured status or assignee text. For the login user's own visit, visit_status
     * maps pending, accepted and declined (case-insensitive) to blue unknown, green accepted and
     * red declined labels; any other value gives empty text. For another contractor's visit it
     * shows 'assigned to' and the technician's name. Any exception, such as no logged-in user, is
     * printed before setText, so the view is not updated.
     */
    private void setVisitStatus(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        try {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Ownership is decided by comparing the visit's contractor id with the login user's
            // id.
            if (bookingMultipleDaysList.get(pos).getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                if (bookingMultipleDaysList.get(pos).getVisit_status().equalsIgnoreCase("pending")) {
                    String status = activity.getString(R.string.unknown);
                    int color = ContextCompat.getColor(activity, R.color.customer_onBoarding_blue_color);
                    SpannableString spannableString = new SpannableString(status);
                    // The colour span covers the whole label, from 0 to its length.
                    spannableString.setSpan(new ForegroundColorSpan(color), 0, status.length(), 0);
                    spannableStringBuilder.append(spannableString);
                } else if (bookingMultipleDaysList.get(pos).getVisit_status().equalsIgnoreCase("accepted")) {
                    String status = activity.getString(R.string.accepted);
                    int color = ContextCompat.getColor(activity, R.color.customer_onBoarding_Green_color);
                    SpannableString spannableString = new SpannableString(status);
                    spannableString.setSpan(new ForegroundColorSpan(color), 0, status.length(), 0);
                    spannableStringBuilder.append(spannableString);
                } else if (bookingMultipleDaysList.get(pos).getVisit_status().equalsIgnoreCase("declined")) {
                    String status = activity.getString(R.string.declined);
                    int color = ContextCompat.getColor(activity, R.color.customer_onBoarding_Red_color);
                    SpannableString spannableString = new SpannableString(status);
                    spannableString.setSpan(new ForegroundColorSpan(color), 0, status.length(), 0);
                    spannableStringBuilder.append(spannableString);
                }
            } else {
                // Looks up the technician for this booking by the visit's contractor id.
                ServiceTechnicians serviceTechnicians = ServiceTechnicians.getServiceTechnicianById(booking.getId(), bookingMultipleDaysList.get(pos).getContractor_id());
                // Nothing is appended when no technician is found or the technician is a general
                // fieldworker, so the text view is set to empty.
                if (serviceTechnicians != null && !serviceTechnicians.isIs_general_fieldworker()) {
                    // Name fallback: a non-empty display name comes first, then a non-empty first
                    // name, then the username. A technician with an empty display name and a set
                    // first name is shown by first name.
                    String tecnicianName = serviceTechnicians.getDisplay_name() != null && !serviceTechnicians.getDisplay_name().equalsIgnoreCase("") ? serviceTechnicians.getDisplay_name() : serviceTechnicians.getFirst_name() != null && !serviceTechnicians.getFirst_name().equalsIgnoreCase("") ? serviceTechnicians.getFirst_name() : serviceTechnicians.getUsername();
                    spannableStringBuilder.append(MainApplication.sLastActivity.getString(R.string.assigned_to)).append(" ").append(tecnicianName);
                }
            }
            bookingDetailsScheduleVisitHolder.tv_visit_status.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Controls the assign button and the assigned-names list. The button shows only when all of
     * these hold: a user is logged in and owns the visit, subworkers are allowed and present for
     * that user, the visit is accepted, is_visited is not 1, and the booking is not a job request.
     * The names list is decided separately, so names can show while the button is hidden.
     */
    private void setSubworkerName(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        try {
            if (MainApplication.getLoginUser() != null && bookingMultipleDaysList.get(pos).getContractor_id() == MainApplication.getLoginUser().getUser_id() && MainApplication.getLoginUser().isAllow_subworkers() && MainApplication.getLoginUser().isHas_subworkers() && bookingMultipleDaysList.get(pos).getVisit_status().equalsIgnoreCase("accepted") && bookingMultipleDaysList.get(pos).getIs_visited() != 1 && !booking.isJob_request()) {
                bookingDetailsScheduleVisitHolder.ll_subworker.setVisibility(View.VISIBLE);
                bookingDetailsScheduleVisitHolder.tv_assign_appointment.setVisibility(View.VISIBLE);
                try {
                    // The button text takes the booking status colour. A failed lookup only prints
                    // and keeps the default colour.
                    int statusColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                    bookingDetailsScheduleVisitHolder.tv_assign_appointment.setTextColor(statusColor);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                bookingDetailsScheduleVisitHolder.ll_subworker.setVisibility(View.GONE);
                bookingDetailsScheduleVisitHolder.tv_assign_appointment.setVisibility(View.GONE);
            }
            // Subworker names are joined with newlines and no trailing separator. Subworkers A, B
            // and C give three lines, A then B then C.
            if (bookingMultipleDaysList.get(pos).getSubworkers() != null && !bookingMultipleDaysList.get(pos).getSubworkers().isEmpty()) {
                bookingDetailsScheduleVisitHolder.ll_subworker.setVisibility(View.VISIBLE);
                bookingDetailsScheduleVisitHolder.tv_assigned_subworker_name.setVisibility(View.VISIBLE);
                bookingDetailsScheduleVisitHolder.tv_assigned_subworker.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();
                int index = 0;
                for (BookingMultipleDaysSubworker bookingMultipleDaysSubworker : bookingMultipleDaysList.get(pos).getSubworkers()) {
                    stringBuilder.append(bookingMultipleDaysSubworker.getSubworker_name());
                    // The index check adds a newline after every name except the last in the list.
                    if (index < bookingMultipleDaysList.get(pos).getSubworkers().size() - 1) {
                        stringBuilder.append("\n");
                    }
                    index++;
                }
                bookingDetailsScheduleVisitHolder.tv_assigned_subworker_name.setText(stringBuilder.toString());
            } else {
                // Without subworkers, the container stays visible but both labels are hidden and
                // the name text is cleared, so a recycled row does not keep another visit's names.
                bookingDetailsScheduleVisitHolder.ll_subworker.setVisibility(View.VISIBLE);
                bookingDetailsScheduleVisitHolder.tv_assigned_subworker.setVisibility(View.GONE);
                bookingDetailsScheduleVisitHolder.tv_assigned_subworker_name.setVisibility(View.GONE);
                bookingDetailsScheduleVisitHolder.tv_assigned_subworker_name.setText("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a service-name heading followed by one gray line per distinct service at the absolute
     * size from dimens_14. Each entry is resolved through BookingService by the visit booking's
     * id, service id and clone. Entries that resolve to null, or whose serviceID_clone key was
     * already shown, are skipped: ids (12,0), (12,0) and (15,1) show two names.
     */
    private void setServiceName(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        try {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            List<String> stringList = new ArrayList<>();
            int textSize = activity.getResources().getDimensionPixelSize(R.dimen.dimens_14);
            int staffColor = ContextCompat.getColor(activity, R.color.color_gray_999);
            spannableStringBuilder.append(MainApplication.sLastActivity.getString(R.string.service_name));
            spannableStringBuilder.append("\n");
            // A visit with a null or empty list shows only the heading.
            if (bookingMultipleDaysList.get(pos).getBookingServiceIdsWithClones() != null && !bookingMultipleDaysList.get(pos).getBookingServiceIdsWithClones().isEmpty()) {
                int index = 0;
                for (BookingServiceIdsWithClone bookingServiceIdsWithClone : bookingMultipleDaysList.get(pos).getBookingServiceIdsWithClones()) {
                    // Uses the id of the booking attached to the visit, not the adapter's booking
                    // field. If the visit has no attached booking, this throws and the catch
                    // leaves the text unchanged.
                    BookingService bookingService = BookingService.getServiceByServiceIDAndClone(bookingMultipleDaysList.get(pos).getBooking().getId(), bookingServiceIdsWithClone.getService_id(), bookingServiceIdsWithClone.getClone());
                    if (bookingService != null && !stringList.contains(bookingService.getServiceID() + "_" + bookingService.getClone())) {
                        String serviceName = bookingService.getService_name();
                        SpannableString spannableString = new SpannableString(serviceName);
                        spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0, spannableString.length(), 0);
                        spannableString.setSpan(new ForegroundColorSpan(staffColor), 0, serviceName.length(), 0);
                        spannableStringBuilder.append(spannableString);
                        // The newline test uses the entry's position in the full list, skipped
                        // entries included. So a separator follows every shown name except one
                        // coming from the last entry.
                        if (index < bookingMultipleDaysList.get(pos).getBookingServiceIdsWithClones().size() - 1) {
                            spannableStringBuilder.append("\n");
                        }
                        // Records the key just shown, so later entries with the same service and
                        // clone are skipped.
                        stringList.add(bookingService.getServiceID() + "_" + bookingService.getClone());
                    }
                    index++;
                }
            }
            bookingDetailsScheduleVisitHolder.tvServiceName.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Missed state (is_visited 0): red label, reject answers and comments through
     * setAnswerRejectView, and the tell-why comment when one is stored. A row tap calls
     * showActionDialogOnVisitClicked with both flags false, which for the owner opens
     * EditDeclineScheduleDialog.
     */
    private void setMissedVisit(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        // Hidden first and shown again below only when a comment exists, so a recycled row always
        // starts in the same state.
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.missed);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_red_500));
        // Made visible before setAnswerRejectView, which may hide it again when there are neither
        // answers nor a comment.
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);
        setAnswerRejectView(bookingMultipleDaysList.get(pos), bookingDetailsScheduleVisitHolder);

        if (bookingMultipleDaysList.get(pos).getExtra_comments() != null && !bookingMultipleDaysList.get(pos).getExtra_comments().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.VISIBLE);
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.VISIBLE);
            final SimpleSpanBuilder ssb = new SimpleSpanBuilder();
            ssb.append(MainApplication.sLastActivity.getString(R.string.tell_why_hint));
            ssb.append("\n");
            // The stored comment is decoded by Utils.decodeRequestObjects; the '' + prefix turns
            // the value into a String. It is shown gray at 0.9 relative size under the hint line.
            ssb.append(Utils.decodeRequestObjects("" + bookingMultipleDaysList.get(pos).getExtra_comments()), new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setText(ssb.build());
        } else {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.GONE);
        }

        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(pos, false, false);
            }
        });
        bookingDetailsScheduleVisitHolder.ll_schedule_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The info text is formatted with the login user's singular worker name. With
                    // no logged-in user this throws, and the catch prints the error and reports it
                    // to Crashlytics.
                    String info = new SpannableString(MainApplication.sLastActivity.getString(R.string.missed_info, MainApplication.getLoginUser().getWorkers_name_singular())).toString();
                    ExtraInfoDialog missedVisitDialog = ExtraInfoDialog.getInstance(info);
                    missedVisitDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Orange state for a visit with no recognised is_visited code whose end has passed. Answers
     * and product details are hidden. A tap passes needUpdate true, which routes the owner to the
     * updateNeeded prompt instead of the edit dialog.
     */
    private void setNeededUpdatedVisit(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.unknown_visit);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_orange_500));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(pos, true, false);
            }
        });
        bookingDetailsScheduleVisitHolder.ll_schedule_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same info dialog pattern as the missed state, using the unknown_info text
                    // and the singular worker name.
                    String info = new SpannableString(MainApplication.sLastActivity.getString(R.string.unknown_info, MainApplication.getLoginUser().getWorkers_name_singular())).toString();
                    ExtraInfoDialog missedVisitDialog = ExtraInfoDialog.getInstance(info);
                    missedVisitDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Upcoming state: light-blue label with no answers or product details. A tap passes isUpcoming
     * true through to EditDeclineScheduleDialog.
     */
    private void setUpcommingVisit(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.upcoming);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_light_blue_500));
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(pos, false, true);
            }
        });
        bookingDetailsScheduleVisitHolder.ll_schedule_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This info text takes no worker name, so it does not depend on a logged-in
                    // user.
                    String info = MainApplication.sLastActivity.getString(R.string.upcoming_info);
                    ExtraInfoDialog missedVisitDialog = ExtraInfoDialog.getInstance(info);
                    missedVisitDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Not-attending state (is_visited 3): red label and the rejection questions with their
     * answers. Unlike the missed state, no extra comment line is built here, so
     * tv_on_site_client_name keeps whatever a previous bind left in it.
     */
    private void setDeclineVisit(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.not_attending);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_red_500));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);
        // Fills the answers block for this visit and may hide it again when there is nothing to
        // show.
        setAnswerRejectView(bookingMultipleDaysList.get(pos), bookingDetailsScheduleVisitHolder);
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(pos, false, false);
            }
        });
        bookingDetailsScheduleVisitHolder.ll_schedule_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String info = new SpannableString(MainApplication.sLastActivity.getString(R.string.not_attending_info, MainApplication.getLoginUser().getWorkers_name_singular())).toString();
                    ExtraInfoDialog missedVisitDialog = ExtraInfoDialog.getInstance(info);
                    missedVisitDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Failed state (is_visited 4): red label, reject answers hidden, and the why-unable-to-start
     * comment when a non-blank one is stored. A tap opens the edit flow with both flags false.
     */
    private void setFailedVisit(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.failed);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_red_500));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(pos, false, false);
            }
        });
        // Same comment rendering as the missed state, under the why_unable_to_start heading.
        if (bookingMultipleDaysList.get(pos).getExtra_comments() != null && !bookingMultipleDaysList.get(pos).getExtra_comments().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.VISIBLE);
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.VISIBLE);
            final SimpleSpanBuilder ssb = new SimpleSpanBuilder();
            ssb.append(MainApplication.sLastActivity.getString(R.string.why_unable_to_start));
            ssb.append("\n");
            ssb.append(Utils.decodeRequestObjects("" + bookingMultipleDaysList.get(pos).getExtra_comments()), new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setText(ssb.build());
        } else {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.GONE);
        }
        bookingDetailsScheduleVisitHolder.ll_schedule_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String info = new SpannableString(MainApplication.sLastActivity.getString(R.string.failed_info, MainApplication.getLoginUser().getWorkers_name_singular())).toString();
                    ExtraInfoDialog missedVisitDialog = ExtraInfoDialog.getInstance(info);
                    missedVisitDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Attended state (is_visited 1): the product block is always visible. It shows the on-site
     * client name under its heading when the name is non-blank. The name is shown as stored,
     * without decoding.
     */
    private void setAttendantVisit(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.ll_product_details.setVisibility(View.VISIBLE);
        if (bookingMultipleDaysList.get(pos).getOnsite_client_name() != null && !bookingMultipleDaysList.get(pos).getOnsite_client_name().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.VISIBLE);
            final SimpleSpanBuilder ssb = new SimpleSpanBuilder();
            ssb.append(MainApplication.sLastActivity.getString(R.string.onsite_client_name));
            ssb.append("\n");
            ssb.append("" + bookingMultipleDaysList.get(pos).getOnsite_client_name(), new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)), new RelativeSizeSpan(0.9f));
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setText(ssb.build());
        } else {
            bookingDetailsScheduleVisitHolder.tv_on_site_client_name.setVisibility(View.GONE);
        }
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setText(R.string.attended);
        bookingDetailsScheduleVisitHolder.tvScheduleDateState.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_400));
        bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        bookingDetailsScheduleVisitHolder.bookingdetailsScheduleVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialogOnVisitClicked(pos, false, false);
            }
        });
    }

    /**
     * Shows the route icon for non-virtual bookings (or when the visit has no booking attached)
     * when the login user owns the visit and the visit is either attended or has subworkers. The
     * click listener is attached whatever the visibility, and any exception is printed.
     */
    private void setRoutDetailsView(final int pos, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        try {
            if (bookingMultipleDaysList.get(pos).getBooking() == null || bookingMultipleDaysList.get(pos).getBooking().getBusiness_type() != Booking.BusinessType.virtual) {
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_id() == bookingMultipleDaysList.get(pos).getContractor_id() && (bookingMultipleDaysList.get(pos).getIs_visited() == 1 || (bookingMultipleDaysList.get(pos).getSubworkers() != null && !bookingMultipleDaysList.get(pos).getSubworkers().isEmpty()))) {
                    bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.VISIBLE);
                } else {
                    bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
                }
            } else {
                bookingDetailsScheduleVisitHolder.ivRouteDetails.setVisibility(View.GONE);
            }
            bookingDetailsScheduleVisitHolder.ivRouteDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the route timeline with the booking_id, visit_id and is_base extras,
                    // taking the visit at the captured pos.
                    Intent intent = new Intent(MainApplication.sLastActivity, VisitRouteTimelineDetailsActivity.class);
                    intent.putExtra("booking_id", booking.getId());
                    intent.putExtra("visit_id", bookingMultipleDaysList.get(pos).getId());
                    intent.putExtra("is_base", bookingMultipleDaysList.get(pos).is_base());
                    MainApplication.sLastActivity.startActivity(intent);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Completes and sets the check-in/out text. For a virtual booking it appends the device's
     * default zone id and fills a second line with the same start and end in the booking's time
     * zone, formatted with the login user's date and time patterns. For any other booking the
     * second line is hidden.
     */
    private void setTimeAtCustomer(BookingMultipleDays visit, final StringBuilder checkInCheckOutString, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            checkInCheckOutString.append(" (");
            checkInCheckOutString.append(TimeZone.getDefault().getID());
            checkInCheckOutString.append(")");
            bookingDetailsScheduleVisitHolder.ll_local_time_for_customer.setVisibility(View.VISIBLE);
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown
            // booking zone shows times in GMT.
            TimeZone timeZone = TimeZone.getTimeZone(booking.getTimezone());
            StringBuilder timeAtCustomer = new StringBuilder();
            // The formatters are built on each bind with Locale.US from the user's saved patterns.
            // MainApplication.loginUser is read directly and must be set whenever a virtual
            // booking is bound.
            SimpleDateFormat sdDateLocal = new SimpleDateFormat(MainApplication.loginUser.getDate_format(), Locale.US);
            SimpleDateFormat sdTimeLocal = new SimpleDateFormat(MainApplication.loginUser.getTime_format(), Locale.US);
            sdDateLocal.setTimeZone(timeZone);
            sdTimeLocal.setTimeZone(timeZone);
            // format receives the epoch milliseconds as a Long, which SimpleDateFormat accepts as
            // a date.
            String localDate = sdDateLocal.format(visit.getDateStart().getTime());
            String localStartTime = sdTimeLocal.format(visit.getDateStart().getTime());
            String localEndTime = sdTimeLocal.format(visit.getDateEnd().getTime());
            // The customer's date is added as its own line only when it differs from the
            // device-side date text. A 23:00 start in a zone two hours ahead becomes 01:00 the
            // next day, so the date line is shown first.
            if (!localDate.equalsIgnoreCase(MainApplication.sdfDateFormat.format(visit.getDateStart().getTime()))) {
                timeAtCustomer.append(localDate);
                timeAtCustomer.append("\n");
            }
            // Produces 'start - end (zone id)', with the date line before it when needed.
            timeAtCustomer.append(localStartTime).append(" - ").append(localEndTime).append(" (").append(timeZone.getID()).append(")");
            bookingDetailsScheduleVisitHolder.tv_time_at_customer.setText(timeAtCustomer);
        } else {
            bookingDetailsScheduleVisitHolder.ll_local_time_for_customer.setVisibility(View.GONE);
        }
        // Set for every booking type, so for virtual bookings the range carries the device zone
        // suffix added above.
        bookingDetailsScheduleVisitHolder.tvCheckInOutTime.setText(checkInCheckOutString);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty visit list still shows the add or schedule
        // row.
        return bookingMultipleDaysList.size() + 1;
    }

    /**
     * Holds the visit row's views. optionAnswer and indexList are scratch state for
     * setAnswerRejectView and are cleared at the start of each call. llAnswer, txtRejectQuestion
     * and txtAnswers are reassigned there for each inflated answer row, so they point at the most
     * recent one.
     */
    private class BookingDetailsScheduleVisitHolder extends RecyclerView.ViewHolder {
        TextView tvScheduleDate, tvCheckInOutTime, tvScheduleDateState;

        LinearLayout llAnswerQuestions, ll_product_details, ll_local_time_for_customer, llAnswerQuestionsView, llAnswerQuestionsOthers, llAnswer;
        TextView txtRejectQuestion, txtAnswers, txtOthersValue;
        CardView bookingdetailsScheduleVisit;
        public RejectQuestions[] values;
        /**
         * Multiple-choice answers grouped by question id while setAnswerRejectView runs.
         */
        SparseArray<List<RejectedVisitAnswers>> optionAnswer = new SparseArray<List<RejectedVisitAnswers>>();
        /**
         * Every answer after the first for a multiple-choice question. They are removed from the
         * flat list so that each question renders as one row.
         */
        List<RejectedVisitAnswers> indexList = new ArrayList<RejectedVisitAnswers>();

        TextView tv_on_site_client_name;
        ImageView ivRouteDetails;
        TextView tv_time_at_customer;
        ViewGroup rl_visits, ll_schedule_state, ll_subworker;
        TextView tv_visit_status;
        TextView tvServiceName;
        TextView tv_assign_appointment;
        TextView tv_assigned_subworker_name;
        TextView tv_assigned_subworker;


        /**
         * Looks up each view once by id when the holder is created. Binding only changes content
         * and visibility.
         */
        private BookingDetailsScheduleVisitHolder(View itemView) {
            super(itemView);
            tvScheduleDate = itemView.findViewById(R.id.tv_schedule_date);
            ivRouteDetails = itemView.findViewById(R.id.iv_route_details);
            tvCheckInOutTime = itemView.findViewById(R.id.tv_checkin_out_time);
            tvScheduleDateState = itemView.findViewById(R.id.tv_schedule_date_state);
            bookingdetailsScheduleVisit = itemView.findViewById(R.id.row_bookingdetails_schedulevisit);

            llAnswerQuestions = itemView.findViewById(R.id.ll_answer_questions);
            llAnswerQuestionsView = itemView.findViewById(R.id.ll_answer_questions_view);
            llAnswerQuestionsOthers = itemView.findViewById(R.id.ll_answer_questions_others);
            txtOthersValue = itemView.findViewById(R.id.txt_others_value);
            ll_product_details = itemView.findViewById(R.id.ll_product_details);
            tv_on_site_client_name = itemView.findViewById(R.id.tv_on_site_client_name);
            tvServiceName = itemView.findViewById(R.id.tv_service_name);
            tv_time_at_customer = itemView.findViewById(R.id.tv_time_at_customer);
            ll_local_time_for_customer = itemView.findViewById(R.id.ll_local_time_for_customer);
            rl_visits = itemView.findViewById(R.id.rl_visits);
            tv_visit_status = itemView.findViewById(R.id.tv_visit_status);
            ll_schedule_state = itemView.findViewById(R.id.ll_schedule_state);
            ll_subworker = itemView.findViewById(R.id.ll_subworker);
            tv_assign_appointment = itemView.findViewById(R.id.tv_assign_appointment);
            tv_assigned_subworker_name = itemView.findViewById(R.id.tv_assigned_subworker_name);
            tv_assigned_subworker = itemView.findViewById(R.id.tv_assigned_subworker);
        }
    }

    /**
     * Holds the one footer text view. Its label, colour and click action are set on each bind from
     * the booking status.
     */
    private class BookingDetailsScheduleVisitFooterHolder extends RecyclerView.ViewHolder {
        private TextView addScheduleVisit;

        private BookingDetailsScheduleVisitFooterHolder(View view) {
            super(view);
            addScheduleVisit = view.findViewById(R.id.add_schedule_visit);
        }
    }

    /**
     * Fills the answers area for declined or missed visits. It loads the rejection answers (by
     * booking id for the base visit, by visit id otherwise), groups multiple-choice answers per
     * question, and inflates one question row for each remaining answer with its answer sub-rows.
     * Then it shows the first rejection comment. It first clears the scratch state and removes
     * rows left by an earlier bind of this recycled holder.
     */
    private void setAnswerRejectView(final BookingMultipleDays rejectBooking, BookingDetailsScheduleVisitHolder bookingDetailsScheduleVisitHolder) {
        bookingDetailsScheduleVisitHolder.optionAnswer.clear();
        bookingDetailsScheduleVisitHolder.indexList.clear();

        if (bookingDetailsScheduleVisitHolder.llAnswerQuestions.getChildCount() != 0) {
            bookingDetailsScheduleVisitHolder.llAnswerQuestions.removeAllViews();
        }
        List<RejectedVisitAnswers> rejectedVisitAnswersList;
        if (rejectBooking.is_base()) {
            rejectedVisitAnswersList = RejectedVisitAnswers.getAllRejectedAnswersBase(booking.getId());
        } else {
            rejectedVisitAnswersList = RejectedVisitAnswers.getAllRejectedAnswersByDateID(rejectBooking.getId());
        }
        // A null or empty list hides the answers view. The comment check below can make it visible
        // again.
        if (rejectedVisitAnswersList != null && rejectedVisitAnswersList.size() != 0) {
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);
            // group the answers of multiple-choice questions by question id
            for (int i = 0; i < rejectedVisitAnswersList.size(); i++) {

                RejectedVisitAnswers rejectedVisitAnswers = rejectedVisitAnswersList.get(i);
                RejectQuestions.RejectQuestionsType questionsType = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(rejectedVisitAnswers.getQuestion_id());
                // Answers whose question type cannot be resolved are left out of the grouping.
                if (questionsType != null)
                    switch (questionsType) {
                        case multiple:
                            // The first answer for a question starts a new list; each later one is
                            // also added to indexList. Answers q5:A, q5:B and q7:text, with q5
                            // multiple-choice, give optionAnswer {5:[A,B]} and indexList [B].
                            List<RejectedVisitAnswers> index = bookingDetailsScheduleVisitHolder.optionAnswer.get(rejectedVisitAnswers.getQuestion_id());
                            if (index == null) {
                                index = new ArrayList<RejectedVisitAnswers>();
                            } else {
                                bookingDetailsScheduleVisitHolder.indexList.add(rejectedVisitAnswers);
                            }
                            index.add(rejectedVisitAnswers);
                            bookingDetailsScheduleVisitHolder.optionAnswer.put(rejectedVisitAnswers.getQuestion_id(), index);
                            break;
                        default:
                            break;
                    }
            }
            // Drops the later answers, so the example list becomes q5:A and q7:text. Row q5 later
            // lists both A and B from optionAnswer.
            rejectedVisitAnswersList.removeAll(bookingDetailsScheduleVisitHolder.indexList);
            for (RejectedVisitAnswers rejectedVisitAnswers : rejectedVisitAnswersList) {
                // Each question row gets its own llAnswer container, stored on the holder field so
                // that the switch below adds answers to the row just inflated.
                View v_AnswerOfQuestions = View.inflate(MainApplication.sLastActivity, R.layout.row_answer_question, null);
                bookingDetailsScheduleVisitHolder.llAnswer = v_AnswerOfQuestions.findViewById(R.id.llAnswerAnswer);
                bookingDetailsScheduleVisitHolder.txtRejectQuestion = v_AnswerOfQuestions.findViewById(R.id.txtRejectQuestion);
                // Question text is looked up by question id.
                bookingDetailsScheduleVisitHolder.txtRejectQuestion.setText(RejectQuestions.getListRejectedQuestionsByQuestionsID(rejectedVisitAnswers.getQuestion_id()));
                RejectQuestions.RejectQuestionsType questionsType = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(rejectedVisitAnswers.getQuestion_id());
                if (questionsType != null) {
                    switch (questionsType) {
                        case multiple:
                            List<RejectedVisitAnswers> list = bookingDetailsScheduleVisitHolder.optionAnswer.get(rejectedVisitAnswers.getQuestion_id());
                            for (RejectedVisitAnswers rejectedMultiAnswers : list) {
                                View v_answer = View.inflate(MainApplication.getContext(), R.layout.row_answer_answers, null);
                                LinearLayout others = v_answer.findViewById(R.id.ll_answer_questions_others);
                                TextView txtOthersAnswerValue = v_answer.findViewById(R.id.txt_others_value);
                                bookingDetailsScheduleVisitHolder.txtAnswers = v_answer.findViewById(R.id.txtAnsweAnswers);
                                // The option name is looked up from the answer value converted to
                                // text.
                                String answerValue = RejectedOptions.getListRejectedOptionsByOptionsID("" + rejectedMultiAnswers.getAnswers());
                                // For an option named 'other' (ignoring case and surrounding
                                // spaces), the free text is decoded; for any other option it is
                                // shown as stored. In both cases the others line appears only when
                                // the free text is non-blank.
                                if (answerValue != null && !answerValue.toLowerCase().trim().equalsIgnoreCase("other")) {
                                    bookingDetailsScheduleVisitHolder.txtAnswers.setText(answerValue);
                                    bookingDetailsScheduleVisitHolder.llAnswer.addView(v_answer);
                                    if (rejectedMultiAnswers.getOthers() != null && !rejectedMultiAnswers.getOthers().trim().equalsIgnoreCase("")) {
                                        others.setVisibility(View.VISIBLE);
                                        txtOthersAnswerValue.setText(rejectedMultiAnswers.getOthers());
                                    } else {
                                        others.setVisibility(View.GONE);
                                    }
                                } else {
                                    bookingDetailsScheduleVisitHolder.txtAnswers.setText(answerValue);
                                    bookingDetailsScheduleVisitHolder.llAnswer.addView(v_answer);
                                    if (rejectedMultiAnswers.getOthers() != null && !rejectedMultiAnswers.getOthers().trim().equalsIgnoreCase("")) {
                                        others.setVisibility(View.VISIBLE);
                                        txtOthersAnswerValue.setText(Utils.decodeRequestObjects(rejectedMultiAnswers.getOthers()));
                                    } else {
                                        others.setVisibility(View.GONE);
                                    }
                                }
                            }
                            break;
                        case text:
                            // A text answer is decoded and shown without the others line.
                            View v_answer = View.inflate(MainApplication.getContext(), R.layout.row_answer_answers, null);
                            bookingDetailsScheduleVisitHolder.txtAnswers = v_answer.findViewById(R.id.txtAnsweAnswers);
                            bookingDetailsScheduleVisitHolder.txtAnswers.setText(Utils.decodeRequestObjects(rejectedVisitAnswers.getAnswers()));
                            bookingDetailsScheduleVisitHolder.llAnswer.addView(v_answer);
                            LinearLayout others = v_answer.findViewById(R.id.ll_answer_questions_others);
                            others.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    // The question row is added only when its type resolved. A known type other
                    // than multiple or text adds the question with no answers under it.
                    bookingDetailsScheduleVisitHolder.llAnswerQuestions.addView(v_AnswerOfQuestions);
                }
            }
        } else {
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.GONE);
        }
        List<RejectedVisitComments> rejectedVisitCommentsList;
        // Base visits read comments by booking id; dated visits read them by booking id and visit
        // id.
        if (rejectBooking.is_base()) {
            rejectedVisitCommentsList = RejectedVisitComments.getRejectedCommentByBookingID(booking.getId());
        } else {
            rejectedVisitCommentsList = RejectedVisitComments.getRejectedCommentByBookingID(booking.getId(), rejectBooking.getId());
        }

        // Only the first comment is used, and a blank first comment hides the block even when
        // later ones exist. A non-blank comment also makes the answers view visible, even when
        // there were no answers.
        if (rejectedVisitCommentsList == null || rejectedVisitCommentsList.isEmpty() || rejectedVisitCommentsList.get(0).getComment().trim().equalsIgnoreCase("")) {
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsOthers.setVisibility(View.GONE);
        } else {
            bookingDetailsScheduleVisitHolder.txtOthersValue.setText(rejectedVisitCommentsList.get(0).getComment());
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsView.setVisibility(View.VISIBLE);
            bookingDetailsScheduleVisitHolder.llAnswerQuestionsOthers.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a blocking prompt for an overdue visit, but only when the user has the today process
     * enabled and the visit needs location; otherwise nothing happens. Exactly one of three
     * sections is shown, chosen in order: job status 4 gives the after-started choices; status 3,
     * a non-zero business address or a virtual booking give the started or unable-to-start
     * choices; anything else gives the yes/no choices.
     */
    private void updateNeeded(final Booking booking, final BookingMultipleDays lastVisit) {
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process() && lastVisit.getNeed_visit_location() == 1) {
            try {
                final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                // The prompt cannot be closed by touching outside it or by going back. The user
                // must pick an option or tap a dismiss view.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                // Window features must be requested before setContentView, so the window is
                // configured before the layout is set. The transparent background lets the
                // layout's own shape show.
                if (dialog.getWindow() != null)
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.update_needed_layout);
                // Full width and content height, applied after the content view is set.
                dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                TextView date_txt = dialog.findViewById(R.id.booking_start_date);
                TextView time_txt = dialog.findViewById(R.id.booking_start_time);
                ViewGroup ll_before_visit_started = dialog.findViewById(R.id.ll_before_visit_started);

                TextView tv_yes = dialog.findViewById(R.id.tv_yes);
                TextView tv_no = dialog.findViewById(R.id.tv_no);
                ViewGroup ll_visit_start_unable_start = dialog.findViewById(R.id.ll_visit_start_unable_start);
                TextView tv_yes_started = dialog.findViewById(R.id.tv_yes_started);

                TextView tv_unable_start_job = dialog.findViewById(R.id.tv_unable_start_job);
                ViewGroup ll_after_visit_started = dialog.findViewById(R.id.ll_after_visit_started);

                TextView completed_my_work_for_this = dialog.findViewById(R.id.completed_my_work_for_this);
                TextView yes_still_need_more_time = dialog.findViewById(R.id.yes_still_need_more_time);
                TextView msg = dialog.findViewById(R.id.tv_msg);
                TextView tv_dismiss;

                // The three main action labels take the booking status colour. A failed lookup
                // keeps the layout colours.
                try {
                    int statusColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                    tv_yes.setTextColor(statusColor);
                    completed_my_work_for_this.setTextColor(statusColor);
                    tv_yes_started.setTextColor(statusColor);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The time range uses lowercase am and pm: '9:00 AM - 10:30 AM' becomes '9:00 am -
                // 10:30 am'.
                String time = (Utils.getTimeFormat().format(lastVisit.getDateStart()) + " - " + Utils.getTimeFormat().format(lastVisit.getDateEnd())).replace("AM", "am").replace("PM", "pm");

                date_txt.setText(Utils.getDateFormat(true).format(lastVisit.getDateStart()));
                time_txt.setText(time);
                if (lastVisit.getScheduled_visit_job_status() == 4) {
                    // Each section has its own dismiss view. tv_dismiss is bound in each branch,
                    // so the shared listener at the end targets the visible one.
                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss_complete);
                    ll_after_visit_started.setVisibility(View.VISIBLE);
                    ll_visit_start_unable_start.setVisibility(View.GONE);
                    ll_before_visit_started.setVisibility(View.GONE);
                    msg.setText(MainApplication.sLastActivity.getString(R.string.still_in_job));
                    yes_still_need_more_time.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Passes both times formatted with the 12-hour date-time format.
                                // On success with a visit id, the prompt closes and the host
                                // screen reloads when the host is BookingDetailesActivityNew. The
                                // other two callbacks do nothing.
                                NeedMoreTimeDialog needMoreTimeDialog = NeedMoreTimeDialog.getInstance(booking.getId(), lastVisit.getId(), Utils.sdfDateTime12hours.format(lastVisit.getDateStart()), Utils.sdfDateTime12hours.format(lastVisit.getDateEnd()), lastVisit.is_base(), new GeneralCallback() {
                                    @Override
                                    public void onSuccess(int visitId) {
                                        dialog.dismiss();
                                        if (bookingDetailesActivityNew != null) {
                                            bookingDetailesActivityNew.refreshBookingDetails();
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                });
                                needMoreTimeDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.extend_end_time));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    });
                    completed_my_work_for_this.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (lastVisit != null) {
                                    // Looks up the cached status transitions toward invoice for
                                    // this booking. When offline with none cached, only the
                                    // offline booking-status message is shown.
                                    List<BookingStatus> bookingStatusList = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                                    if (!MainApplication.isConnected && (bookingStatusList == null || bookingStatusList.isEmpty())) {
                                        MsgWrapper.MsgInternetIsOfflineBookingStatus(MainApplication.sLastActivity);
                                    } else {
                                        try {
                                            // A subworker finishes in
                                            // FinishJobBookingDetailsActivity, started for result
                                            // with request code 0, not cancelable and without the
                                            // different-time popup. Other roles get
                                            // FinishJobStatusBookingDetailsDialog.
                                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                                Intent finishJobBookingDetailsActivity = new Intent(MainApplication.sLastActivity, FinishJobBookingDetailsActivity.class);
                                                finishJobBookingDetailsActivity.putExtra("booking_id", booking.getId());
                                                finishJobBookingDetailsActivity.putExtra("booking_multi_id", lastVisit.getId());
                                                finishJobBookingDetailsActivity.putExtra("is_base", lastVisit.is_base());
                                                finishJobBookingDetailsActivity.putExtra("Status", booking.getStatus());
                                                finishJobBookingDetailsActivity.putExtra("showDiffrentTimePopUp", false);
                                                finishJobBookingDetailsActivity.putExtra("cancelable", false);
                                                MainApplication.sLastActivity.startActivityForResult(finishJobBookingDetailsActivity, 0);
                                            } else {
                                                FinishJobStatusBookingDetailsDialog finishJobStatusBookingDetailsDialog = FinishJobStatusBookingDetailsDialog.getInstance(booking, lastVisit, false, true);
                                                finishJobStatusBookingDetailsDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "FinishJobStatusDialog");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The prompt closes after every completion path, including the offline
                            // message and caught failures.
                            dialog.dismiss();
                        }
                    });
                } else if (lastVisit.getScheduled_visit_job_status() == 3 || booking.getBusiness_address() != 0 || booking.getBusiness_type() == Booking.BusinessType.virtual) {
                    // The started or unable-to-start section; its message asks whether the job was
                    // started.
                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss_start);
                    ll_visit_start_unable_start.setVisibility(View.VISIBLE);
                    ll_after_visit_started.setVisibility(View.GONE);
                    ll_before_visit_started.setVisibility(View.GONE);
                    msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));
                    tv_unable_start_job.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // On success, the host marks the visit failed. Without that host,
                                // the visit's start-job alarm and notification are stopped
                                // instead. The prompt closes only on success.
                                UnableToStartJobDialog unableToStartJobDialog = UnableToStartJobDialog.getInstance(booking, lastVisit, new GeneralCallback() {
                                    @Override
                                    public void onSuccess(int visitId) {
                                        if (bookingDetailesActivityNew != null) {
                                            bookingDetailesActivityNew.failedVisit(visitId);
                                        } else {
                                            StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), visitId);
                                        }
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                });
                                unableToStartJobDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    });
                    tv_yes_started.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Opens StartJobBookingDetailsActivity for result with request
                                // code 1, not cancelable, for this visit. The prompt closes even
                                // when starting fails.
                                Intent startJobBookingDetailsActivity = new Intent(MainApplication.sLastActivity, StartJobBookingDetailsActivity.class);
                                startJobBookingDetailsActivity.putExtra("booking_id", booking.getId());
                                startJobBookingDetailsActivity.putExtra("booking_multi_id", lastVisit.getId());
                                startJobBookingDetailsActivity.putExtra("is_base", lastVisit.is_base());
                                startJobBookingDetailsActivity.putExtra("cancelable", false);
                                MainApplication.sLastActivity.startActivityForResult(startJobBookingDetailsActivity, 1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss);
                    // The before-started section, offering yes to start now and no to mark the
                    // visit as not attended.
                    ll_before_visit_started.setVisibility(View.VISIBLE);
                    ll_visit_start_unable_start.setVisibility(View.GONE);
                    ll_after_visit_started.setVisibility(View.GONE);
                    tv_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Same start path as the started section: request code 1 and the
                                // same three identifying extras.
                                Intent startJobBookingDetailsActivity = new Intent(MainApplication.sLastActivity, StartJobBookingDetailsActivity.class);
                                startJobBookingDetailsActivity.putExtra("booking_id", booking.getId());
                                startJobBookingDetailsActivity.putExtra("booking_multi_id", lastVisit.getId());
                                startJobBookingDetailsActivity.putExtra("is_base", lastVisit.is_base());
                                startJobBookingDetailsActivity.putExtra("cancelable", false);
                                MainApplication.sLastActivity.startActivityForResult(startJobBookingDetailsActivity, 1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            dialog.dismiss();
                        }
                    });
                    tv_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No asks for confirmation first. Yes opens
                            // TodayProcessNotAttendingDialog. On success, the host marks the visit
                            // missed, or without that host the visit's alarm and notification are
                            // stopped, and then the prompt closes.
                            new AlertDialog.Builder(MainApplication.sLastActivity).setMessage(MainApplication.sLastActivity.getString(R.string.confirm_missed)).setPositiveButton(MainApplication.sLastActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    try {
                                        DialogFragment todayProcessNotAttendingDialog = TodayProcessNotAttendingDialog.getInstance(MainApplication.sLastActivity, lastVisit, new GeneralCallback() {
                                            @Override
                                            public void onSuccess(int visitId) {
                                                if (bookingDetailesActivityNew != null) {
                                                    bookingDetailesActivityNew.missedVisit(visitId);
                                                } else {
                                                    StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), visitId);
                                                }
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFailed() {

                                            }
                                        });
                                        // Added through a transaction committed with state loss
                                        // allowed, so it still goes ahead after the host has saved
                                        // its state. It is skipped when the host is finishing.
                                        if (!MainApplication.sLastActivity.isFinishing()) {
                                            FragmentTransaction transaction = MainApplication.sLastActivity.getSupportFragmentManager().beginTransaction();
                                            transaction.add(todayProcessNotAttendingDialog, getClass().getSimpleName());
                                            transaction.commitAllowingStateLoss();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                            }).setNegativeButton(MainApplication.sLastActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This dialog parameter shadows the outer prompt, so choosing
                                    // no closes only the confirmation and the update prompt stays
                                    // open.
                                    dialog.dismiss();
                                }
                            }).create().show();
                        }
                    });
                }
                // tv_dismiss was assigned in exactly one branch above, so it always refers to the
                // visible section's dismiss view.
                tv_dismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // An exception anywhere before this point is reported to Crashlytics and printed,
                // and no prompt appears.
                dialog.show();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens ChangeDateTimeScheduleDetailsDialog for the visit at pos with its id, base flag and
     * the booking id, passing null as the last argument. An invalid pos, such as -1 from an empty
     * list, throws inside the try and is only printed.
     */
    private void scheduleBookingAction(int pos) {
        try {
            ChangeDateTimeScheduleDetailsDialog changeDateTimeScheduleDialog = ChangeDateTimeScheduleDetailsDialog.newInstance(bookingMultipleDaysList.get(pos).getId(), bookingMultipleDaysList.get(pos).is_base(), booking.getId(), null);
            changeDateTimeScheduleDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "change_date_time");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles row taps. A user who does not own the visit gets an edit-denied dialog. For the
     * owner, an awaiting-update booking with no actionable visit today gets the update-required
     * prompt. Otherwise needUpdate leads to updateNeeded, and anything else opens
     * EditDeclineScheduleDialog with isUpcoming passed through.
     */
    private void showActionDialogOnVisitClicked(int position, boolean needUpdate, boolean isUpcoming) {
        if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getUser_id() != bookingMultipleDaysList.get(position).getContractor_id()) {
            // The denial text uses the login user's worker name, or an empty name when no user is
            // logged in.
            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), new SpannableString(MainApplication.sLastActivity.getString(R.string.edit_denied_visit_other_contractor, MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getWorkers_name_singular() : "")).toString());
        } else {
            // Same awaiting-update rule as the footer. booking.getStatus() must be non-null here,
            // because it is not checked before the comparison.
            if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                MsgWrapper.updateRequiredDialog(new UpdateAction() {
                    @Override
                    public void onUpdate(DialogInterface dialog) {
                        dialog.dismiss();
                        try {
                            // The prompt's action casts sLastActivity to
                            // BookingDetailesActivityNew. A failed cast is caught, the dialog is
                            // dismissed and the error is reported.
                            if (MainApplication.sLastActivity != null) {
                                ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                            }
                        } catch (Exception ex) {
                            dialog.dismiss();
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                });
            } else {
                try {
                    if (needUpdate) {
                        // updateNeeded may show nothing when the user lacks the today process or
                        // the visit does not need location.
                        updateNeeded(booking, bookingMultipleDaysList.get(position));
                    } else {
                        // The dialog receives the visit, the booking, the adapter's activity and
                        // the upcoming flag, and is registered under the edit_decline tag.
                        EditDeclineScheduleDialog editDeclineScheduleDialog = EditDeclineScheduleDialog.newInstance(bookingMultipleDaysList.get(position), booking, activity, isUpcoming);
                        editDeclineScheduleDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "edit_decline");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }
}
