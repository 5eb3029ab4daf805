/*
 * Shows one booking's job details to a field worker and sends each edit action to its own screen
 * or dialog, gated by role, job-request, visit and edit rules. The sections are the description,
 * services, contacts, customer properties, time suggestions, addresses on a map, photos, a
 * discussion preview, rejection answers, update-form answers and earnings. The booking comes from
 * the host detail activity's field, or from the local database by booking_id, and onCreateView
 * fills every section from it. refreshBooking and the narrower refresh methods redraw sections
 * when the host supplies a newer booking. Server-backed sections run on plain threads and post
 * their view changes through MainApplication.sLastActivity. The embedded map works only because
 * the lifecycle overrides forward their calls to it, after which onMapReady plots the markers.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.BreakDownPaymentsActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DiscussionBookingActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.NearestBookingActivity;
import au.jallemex.app.activity.bookingDetails.AddEditBookingAddressActivity;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.AssignInvoiceActivity;
import au.jallemex.app.adapter.BookingDiscussionViewPagerAdapter;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageSliderAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingAddressAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsComplaintListAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsContactListAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsServicesListAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsUpdateBookingAnswerAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingPropertiesAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingTimeSuggestionsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.api.respone.bookingDetails.BookingContractorPaymentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.PaymentTermsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddContactBookingDetailsDialog;
import au.jallemex.app.entities.MySpannable;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.GeneralCallbackString;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.interfaces.UpdateAction;
import au.jallemex.app.models.TimeInterval;
import au.jallemex.app.service.GPSTracker;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as both the map-ready and the marker-click callback for the embedded map, so onMapReady
 * and onMarkerClick read and change this fragment's booking, markers and views directly.
 */
public class JobFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Request codes let onActivityResult tell which launched screen is returning.
     * ADD_SERVICE_REQUEST_CODE has its own branch there; the others reach the generic branch that
     * checks for isDiscussionSend.
     */
    private static final int ADD_SERVICE_REQUEST_CODE = 1001;
    private static final int ASSIGN_INVOICE_REQUEST_CODE = 1002;
    /**
     * Photo slider adapter, replaced by setImage each time an images response arrives.
     */
    public ImageSliderAdapter adapter;

    /**
     * Images shown in the slider. setImage clears and refills this list from each response,
     * skipping images whose thumbnail path is "0".
     */
    public List<Image> images = new ArrayList<>();
    private BookingDetailsAddEditActionsCallBack bookingDetailsCallBack;
    private BookingDetailsServicesListAdapter bookingDetailsServicesListAdapter;
    private Booking booking;
    /**
     * Set by newInstance or restored in onCreate. Used for database reloads and for the visit and
     * update-form queries, which key on it rather than on booking.getId().
     */
    private Integer booking_id;

    private WorkAroundMapView mMapView;
    /**
     * Marker bitmap tinted with the booking status color, built once in onCreateView. It is used
     * for every plotted marker and to restore a marker that loses its highlight.
     */
    private BitmapDescriptor markIcon;
    private GoogleMap googleMap;
    /**
     * Marker currently drawn in the highlight color. onMarkerClick resets it to markIcon before
     * highlighting the next one; addMarker clears it and sets it only when the booking has exactly
     * one address.
     */
    private Marker lastMarker;

    private RecyclerView rl_booking_address;
    private RecyclerView rl_update_booking_answer;
    private ViewGroup rl_booking_map;
    private ViewGroup ll_job_address, ll_booking_time_suggestions, ll_free_parking;
    private RecyclerView rv_properties, rv_time_suggestions;
    private ProgressBar pb_properties, pb_add_service;
    private SwipeRefreshLayout srl_booking_detailes_activity;
    private TextView addService, add_contact, tvViewDesc, tvJobAddressOnMap, syncTime, tv_free_parking;
    private TextView tv_assign_invoice, tv_add_address;
    private ExpandableHeightListView lvBookingService;
    private ExpandableHeightListView lvContactInfo;
    private RecyclerView rvParticipants;
    private LinearLayout viewPhotos;
    private ViewPager sliderPager;
    private WrapContentViewPager sliderPagerReplayToOffice;
    private LinearLayout ll_replay_to_office;
    private DiscussionImagesListAdapter conversationAdapter;
    private BookingDiscussionViewPagerAdapter pagerAdapter;
    private TextView tv_view_discussion, tv_discussion_count;
    private NestedScrollView nsv_main;
    /**
     * Avatar strings of the discussion participants, cleared and rebuilt on each discussion load.
     */
    private ArrayList<String> conversationList = new ArrayList<>();
    /**
     * True while the description is shown in full with a View Less link. setDescription reads it,
     * so a refresh keeps the reader's current choice; the link's click toggles it.
     */
    private boolean isExpand = false;
    /**
     * Latest discussion response. It is a field so the View discussion click can pass it on; when
     * offline no request is made and the previous value is used again.
     */
    private BookingDiscussionResponse AllDiscussionBookingResponse;
    /**
     * Services shown in the services list. It is cleared and refilled in place, and
     * refreshBookingServices then notifies the adapter built on it.
     */
    private ArrayList<BookingService> bookingServiceList = new ArrayList<>();
    private BookingDetailesActivityNew bookingDetailesActivityNew;
    /**
     * Maps each multiple-choice question id to all of that question's rejection answers; cleared
     * and rebuilt by setAnswerRejectView.
     */
    private SparseArray<List<RejectedAnswers>> optionAnswer = new SparseArray<>();
    /**
     * Second and later answers of each multiple-choice question; removing them from the answer
     * list leaves one row per question.
     */
    private List<RejectedAnswers> indexList = new ArrayList<>();
    private LinearLayout llAnswerQuestionsView, llAnswerQuestions;
    private LinearLayout llAnswerQuestionsOthers;
    private ViewGroup ll_update_booking_answer;
    private TextView txtOthersValue;
    /**
     * Request code for the discussion screen; its successful result is handled by the
     * isDiscussionSend branch of onActivityResult.
     */
    private int REQUEST_DISCUSSION = 222;
    private CardView cv_my_earnings;
    private ProgressBar pb_payment_terms;
    private TextView tv_share_amount, tv_breakdown, tv_payment_terms, tv_share_status;
    /**
     * Contractor share last shown. It is set from the booking or from the payment response, and
     * read when opening the breakdown screen and when choosing the paid status.
     */
    private double share_amount;

    /**
     * Marker titles grouped by exact position, rebuilt by addMarker. The number of keys decides
     * whether the camera fits all points, and markers at identical coordinates share one key.
     */
    private HashMap<LatLng, ArrayList<String>> mMarkerDataHashMap;
    /**
     * Set to true in addMarker once any booking address is added to the bounds builder; it gates
     * the fit-to-bounds step together with the marker map's size.
     */
    private boolean isIncludedPoint = false;

    public JobFragment() {
        // Required empty public constructor
    }

    /**
     * newInstance passes the id through a field, not fragment arguments; the field is kept in the
     * saved instance state so it survives the fragment being recreated by the system.
     */
    public void setData(Integer booking_id) {
        this.booking_id = booking_id;
    }

    /**
     * The fragment gets no arguments bundle. If a null id is passed and no booking is found later,
     * the user is sent to the dashboard.
     */
    public static JobFragment newInstance(Integer booking_id) {
        JobFragment fragment = new JobFragment();
        fragment.setData(booking_id);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the refresh callback only if it implements the interface; otherwise
        // bookingDetailsCallBack stays null and a pull-to-refresh only syncs and stops the
        // spinner.
        if (context instanceof BookingDetailsAddEditActionsCallBack) {
            bookingDetailsCallBack = (BookingDetailsAddEditActionsCallBack) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null id is not written, so onCreate finds no key after recreation and booking_id stays
        // null.
        if (booking_id != null)
            outState.putInt("booking_id", booking_id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved id is used only when no id was set before onCreate, so an id given to
        // newInstance takes priority.
        if (booking_id == null && savedInstanceState != null && savedInstanceState.containsKey("booking_id"))
            booking_id = savedInstanceState.getInt("booking_id");
        // The host must be the booking detail activity or absent, since any other activity fails
        // this cast. The host's own booking object is preferred, and the database by booking_id is
        // the fallback.
        bookingDetailesActivityNew = (BookingDetailesActivityNew) getActivity();
        if (bookingDetailesActivityNew != null) {
            booking = bookingDetailesActivityNew.booking;
            if (booking == null) {
                booking = Booking.getByID(booking_id);
            }
        } else {
            booking = Booking.getByID(booking_id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields, so the refresh methods and background
        // callbacks can update them later without the root view.
        View view = inflater.inflate(R.layout.fragment_job, container, false);

        pb_add_service = view.findViewById(R.id.pb_add_service);
        mMapView = view.findViewById(R.id.mapView);
        nsv_main = view.findViewById(R.id.nsv_main);
        tvViewDesc = view.findViewById(R.id.tv_view_desc);
        tvJobAddressOnMap = view.findViewById(R.id.tv_booking_address_onMap);
        addService = view.findViewById(R.id.add_service);
        lvBookingService = view.findViewById(R.id.rv_booking_service);
        lvContactInfo = view.findViewById(R.id.rv_contact_info);
        rvParticipants = view.findViewById(R.id.rvParticipants);
        viewPhotos = view.findViewById(R.id.viewPhotos);
        sliderPager = view.findViewById(R.id.sliderPager);
        sliderPagerReplayToOffice = view.findViewById(R.id.sliderPagerReplayToOffice);
        add_contact = view.findViewById(R.id.add_contact);
        tv_free_parking = view.findViewById(R.id.tv_free_parking);
        ll_free_parking = view.findViewById(R.id.ll_free_parking);
        syncTime = view.findViewById(R.id.sync_time);
        LinearLayout ll_nearestBooking = view.findViewById(R.id.nearest_bookings);
        LinearLayout ll_location = view.findViewById(R.id.ll_location);
        LinearLayout ll_route = view.findViewById(R.id.ll_route);
        ll_replay_to_office = view.findViewById(R.id.ll_replay_to_office);
        tv_view_discussion = view.findViewById(R.id.tv_view_discussion);
        tv_discussion_count = view.findViewById(R.id.tv_discussion_count);
        llAnswerQuestions = view.findViewById(R.id.ll_answer_questions);
        llAnswerQuestionsView = view.findViewById(R.id.ll_answer_questions_view);
        llAnswerQuestionsOthers = view.findViewById(R.id.ll_answer_questions_others);
        txtOthersValue = view.findViewById(R.id.txt_others_value);
        LinearLayout ll_complaints = view.findViewById(R.id.ll_complaints);
        ExpandableHeightListView rv_booking_complaint = view.findViewById(R.id.rv_booking_complaint);
        srl_booking_detailes_activity = view.findViewById(R.id.srl_booking_detailes_activity);
        ll_update_booking_answer = view.findViewById(R.id.ll_update_booking_answer);
        rl_update_booking_answer = view.findViewById(R.id.rl_update_booking_answer);

        cv_my_earnings = view.findViewById(R.id.cv_my_earnings);
        tv_share_amount = view.findViewById(R.id.tv_share_amount);
        tv_breakdown = view.findViewById(R.id.tv_breakdown);
        tv_payment_terms = view.findViewById(R.id.tv_payment_terms);
        tv_share_status = view.findViewById(R.id.tv_share_status);
        pb_payment_terms = view.findViewById(R.id.pb_payment_terms);
        tv_assign_invoice = view.findViewById(R.id.tv_assign_invoice);

        tv_add_address = view.findViewById(R.id.tv_add_address);
        rl_booking_address = view.findViewById(R.id.rl_booking_address);
        rv_properties = view.findViewById(R.id.rv_properties);
        pb_properties = view.findViewById(R.id.pb_properties);
        ll_job_address = view.findViewById(R.id.ll_job_address);
        rl_booking_map = view.findViewById(R.id.rl_booking_map);
        ll_booking_time_suggestions = view.findViewById(R.id.ll_booking_time_suggestions);
        rv_time_suggestions = view.findViewById(R.id.rv_time_suggestions);

        // If onCreate found no booking, one more database lookup is tried. With no id at all the
        // dashboard opens, the host activity finishes, and the bare layout is returned so none of
        // the sections below run.
        if (booking == null) {
            if (booking_id != null) {
                booking = Booking.getByID(booking_id);
            } else {
                startActivity(new Intent(getContext(), ContractorDashBoardNew.class));
                if (getActivity() != null) {
                    getActivity().finish();
                    return view;
                }
            }
        }

        try {
            // The map view needs its host's lifecycle forwarded, starting with onCreate and the
            // saved state. A failure is reported to Crashlytics and the rest of the screen still
            // builds.
            mMapView.onCreate(savedInstanceState);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        if (mMapView != null) {
            // While the map is dragged, the scroll container is told not to intercept touches, so
            // the gesture pans the map instead of scrolling the page. Returning false leaves the
            // event for the map to handle.
            mMapView.setOnMovedListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (nsv_main != null)
                        nsv_main.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        try {
            // The status color tints the marker icon and the refresh spinner. If this step throws,
            // markIcon stays unset and the spinner keeps its default colors.
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            markIcon = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(color));
            srl_booking_detailes_activity.setColorSchemeColors(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A pull starts a full data sync on a worker thread, then asks the host to redraw with the
        // reloaded booking.
        srl_booking_detailes_activity.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Sections are filled from the same booking in this order. Discussion, properties, images
        // and earnings start their own threads and return at once, so they fill in after
        // onCreateView has returned.
        setMapView();
        setBookingColor();

        setBookingDiscussion();

        setDescription(booking);

        setContacts();

        setProperties(booking);

        setFreeParking();

        setSuggestedAvailability(booking);

        setAddress(booking);

        // load images
        getImages(booking);

        setContractorShareNew(booking);

        // Shows the last update time for this booking id.
        setSyncTime(booking.getId());

        try {
            // Only open complaints are listed. The section is hidden when there are none, when the
            // query returns null, or when the lookup fails.
            List<Complaint> complaintList = Complaint.getComplaintsByBookingIdAndStatus(booking.getId(), "open");
            if (complaintList != null && !complaintList.isEmpty()) {
                ll_complaints.setVisibility(View.VISIBLE);
                BookingDetailsComplaintListAdapter bookingDetailsComplaintListAdapter = new BookingDetailsComplaintListAdapter(complaintList);
                rv_booking_complaint.setAdapter(bookingDetailsComplaintListAdapter);
                rv_booking_complaint.setExpanded(true);
            } else {
                ll_complaints.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Chooses the add-service path in this order: role, job request, edit rights, status
        // needing an update, stored contractor services, and connectivity.
        addService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Subworkers are stopped before any booking rule is checked.
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker"))
                        MsgWrapper.showSnackBar(view, JobFragment.this.getString(R.string.no_permission_edit_booking));
                    else {
                        // A booking that is still a job request can never be edited from here.
                        if (!booking.isJob_request()) {
                            // editRulesNew decides whether this user may edit directly. When it
                            // returns false, the else branch offers an access request instead.
                            if (Utils.editRulesNew(booking)) {
                                // A booking awaiting update with no visit action dated today must
                                // have its status updated first. The status text is compared,
                                // ignoring case, with a string resource.
                                if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                                    MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                        @Override
                                        public void onUpdate(DialogInterface dialog) {
                                            dialog.dismiss();
                                            try {
                                                if (MainApplication.sLastActivity != null) {
                                                    // Opens the host's status change dialog. The cast
                                                    // expects the most recent activity to be the booking
                                                    // detail screen; any failure dismisses the dialog
                                                    // and is reported.
                                                    BookingDetailesActivityNew activity = (BookingDetailesActivityNew) MainApplication.sLastActivity;
                                                    activity.openChangeStatusBookingDetailsDialog();
                                                }
                                            } catch (Exception e) {
                                                dialog.dismiss();
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                } else {
                                    // If contractor services are already stored, the add-service
                                    // screen opens at once, and its result comes back to
                                    // onActivityResult under ADD_SERVICE_REQUEST_CODE.
                                    if (ContractorServices.getContractorServicesCount(MainApplication.getLoginUser()) != 0) {
                                        try {
                                            Intent intent = new Intent(addService.getContext(), AddServiceActivity.class);
                                            intent.putExtra("bookingId", booking.getId());
                                            startActivityForResult(intent, ADD_SERVICE_REQUEST_CODE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } else {
                                        // if not load Services
                                        if (MainApplication.isConnected) {
                                            // With no stored services, they are fetched and saved
                                            // on a worker thread while a ring progress replaces
                                            // the button. The add-service screen then opens on the
                                            // UI thread whether or not any services arrived.
                                            MsgWrapper.showRingProgress(pb_add_service, addService);
                                            Thread thread = new Thread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            HelloActivity.saveContractorServices();
                                                            MsgWrapper.dismissRingProgress(pb_add_service, addService);
                                                            if (MainApplication.sLastActivity != null) {
                                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            Intent intent = new Intent(addService.getContext(), AddServiceActivity.class);
                                                                            intent.putExtra("bookingId", booking.getId());
                                                                            startActivityForResult(intent, ADD_SERVICE_REQUEST_CODE);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                            thread.start();
                                        } else
                                            MsgWrapper.MsgInternetIsOfflineBookingService();
                                        // Ends the click here; the offline branch has already
                                        // shown its message.
                                        return;
                                    }
                                }
                            } else {
                                if (MainApplication.isConnected) {
                                    try {
                                        // The access request dialog reads the booking id from its
                                        // arguments bundle and is shown on the last activity's
                                        // fragment manager.
                                        DialogAccessRequestConfirm dialog = new DialogAccessRequestConfirm();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("booking_id", booking.getId());
                                        dialog.setArguments(bundle);
                                        dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                } else
                                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }
                        } else {
                            MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        tv_view_discussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MainApplication.isConnected) {
                        // Needs a connection. The discussion screen receives the cached response,
                        // and a successful result carrying isDiscussionSend reloads the preview
                        // through onActivityResult.
                        Intent intent = new Intent(getActivity(), DiscussionBookingActivity.class);
                        intent.putExtra("type", "booking");
                        intent.putExtra("type_id", booking.getId());
                        intent.putExtra("Discussion", AllDiscussionBookingResponse);
                        startActivityForResult(intent, REQUEST_DISCUSSION);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        ll_nearestBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Passes the booking id so the next screen can look up bookings near this one.
                    Intent intent = new Intent(MainApplication.sLastActivity, NearestBookingActivity.class);
                    intent.putExtra("bookingID", booking.getId());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Recentres the map on the booking's own coordinates at the current zoom.
                    // Before onMapReady googleMap is null, and the resulting exception is only
                    // reported.
                    CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(booking.getLat(), booking.getLon()));
                    googleMap.animateCamera(cu);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });

        ll_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // addressRules decides whether the full address may be used. When it returns
                    // false, no route is started; a dialog offers the on-the-way flow instead.
                    if (Utils.addressRules(booking)) {
                        String streetAddress;
                        // The street text is used when a street number or street name is present.
                        // Otherwise the raw coordinates are joined as "lat,lon", for example
                        // "10.5,20.25", and used as the destination.
                        if ((booking.getStreet_number() != null && !booking.getStreet_number().trim().equalsIgnoreCase(""))
                                || (booking.getStreet_address() != null && !booking.getStreet_address().trim().equalsIgnoreCase("")))
                            streetAddress = Utils.setAddress(booking, null, null, false);
                        else
                            streetAddress = booking.getLat() + "," + booking.getLon();

                        // A google.navigation URI with mode=d asks the Maps app for driving
                        // directions to the URL-encoded destination.
                        Uri gmmIntentUri = Uri.parse("google.navigation:mode=d&q=" + Uri.encode(streetAddress));

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The intent is limited to the Google Maps app. resolveActivity returns
                        // null when that app is absent, and the browser link with the same query
                        // is opened instead.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(MainApplication.sLastActivity.getPackageManager()) != null) {
                            MainApplication.sLastActivity.startActivity(mapIntent);
                        } else {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("https://www.google.com/maps?q=" + Uri.encode(streetAddress)));
                            startActivity(intent);
                        }
                    } else {
                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            alertDialogBuilder.setMessage(R.string.can_not_route);
                            alertDialogBuilder.setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            // The positive button starts the leave-now dialog only when the host's
                            // on-my-way control is visible; otherwise a snackbar explains that
                            // rule.
                            alertDialogBuilder.setPositiveButton(MainApplication.sLastActivity.getString(R.string.on_the_way).toUpperCase(),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                            try {
                                                if (JobFragment.this.getActivity() instanceof BookingDetailesActivityNew) {
                                                    if (bookingDetailesActivityNew.ll_on_my_way.getVisibility() == View.VISIBLE) {
                                                        bookingDetailesActivityNew.openLeaveNowDialog(true);
                                                    } else {
                                                        MsgWrapper.showSnackBar(rl_booking_address, getString(R.string.on_the_way_validation));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                            AlertDialog dialog = alertDialogBuilder.create();
                            // Button colors are set in the show listener because getButton returns
                            // the buttons only once the dialog has been shown.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface arg0) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                            .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));

                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        try {
            // The services list is built only when the booking has services; a booking with none
            // leaves the list without an adapter.
            if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                bookingServiceList.clear();
                bookingServiceList.addAll(booking.getBookingService());
                bookingDetailsServicesListAdapter = new BookingDetailsServicesListAdapter(this, getActivity(), bookingServiceList);
                lvBookingService.setAdapter(bookingDetailsServicesListAdapter);
                lvBookingService.setExpanded(true);
            }

            // Uses the same role, job-request and edit-right gates as adding a service, plus
            // canEditBookingIfVisitsIsAccepted. With unaccepted visits, a 4-second snackbar of up
            // to three lines says the services must be accepted first.
            add_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker"))
                            MsgWrapper.showSnackBar(view, getString(R.string.no_permission_edit_booking));
                        else {
                            if (!booking.isJob_request()) {
                                if (BookingMultipleDays.canEditBookingIfVisitsIsAccepted(booking.getId())) {
                                    if (Utils.editRulesNew(booking)) {
                                        try {
                                            AddContactBookingDetailsDialog.getInstance(booking)
                                                    .show(MainApplication.sLastActivity.getSupportFragmentManager(), "add_contact");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } else {
                                        if (MainApplication.isConnected) {
                                            try {
                                                DialogAccessRequestConfirm dialog = new DialogAccessRequestConfirm();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("booking_id", booking.getId());
                                                dialog.setArguments(bundle);
                                                dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        } else
                                            MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                    }
                                } else {
                                    try {
                                        Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                        TextView mainTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                                        mainTextView.setMaxLines(3);
                                        snackbar.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            } else {
                                MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });


            // A connection is checked first, then the same role, job-request, visit and edit-rule
            // gates as adding a contact. The address screen opens in add mode for a job address,
            // with -1 as the position because no existing row is being edited.
            tv_add_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (MainApplication.isConnected) {
                            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker"))
                                MsgWrapper.showSnackBar(view, getString(R.string.no_permission_edit_booking));
                            else {
                                if (!booking.isJob_request()) {
                                    if (BookingMultipleDays.canEditBookingIfVisitsIsAccepted(booking.getId())) {
                                        if (Utils.editRulesNew(booking)) {
                                            try {
                                                Intent intent = new Intent(MainApplication.sLastActivity, AddEditBookingAddressActivity.class);
                                                intent.putExtra("booking_id", booking.getId());
                                                intent.putExtra("isJobAddress", true);
                                                intent.putExtra("isAdd", true);
                                                intent.putExtra("position", -1);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            if (MainApplication.isConnected) {
                                                try {
                                                    DialogAccessRequestConfirm dialog = new DialogAccessRequestConfirm();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("booking_id", booking.getId());
                                                    dialog.setArguments(bundle);
                                                    dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "AccessRequestConfirm");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            } else
                                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                        }
                                    } else {
                                        try {
                                            Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                            TextView mainTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                                            mainTextView.setMaxLines(3);
                                            snackbar.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }
                                } else {
                                    MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                                }
                            }
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            try {
                boolean visitDecline = false;
                // If any visit has the status declined (ignoring case), the rejection answers are
                // shown; showAnswerRejectView also shows them for job requests. Visits are looked
                // up by booking_id.
                List<BookingMultipleDays> bookingVisits = BookingMultipleDays.getVisitsByBookingAndContractorId(booking_id);
                if (bookingVisits != null) {
                    for (BookingMultipleDays visit : bookingVisits)
                        if (visit.getVisit_status().equalsIgnoreCase("declined"))
                            visitDecline = true;
                }
                showAnswerRejectView(visitDecline);

                // Fills the update-form answers section, which stays hidden when offline.
                setUpdateBookingAnswer(booking);

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        return view;
    }

    /**
     * Writes the last update text only while the most recent activity is the booking detail
     * screen. If building the text throws, the label is cleared instead.
     */
    private void setSyncTime(int id) {
        try {
            if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                syncTime.setText(MainApplication.sLastActivity.getString(R.string.last_update) + Utils.getBookingLastUpdateTime(id));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            syncTime.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a service is added, the booking is reloaded by booking_id so the services list
        // shows the stored change. Any other successful result is checked for isDiscussionSend,
        // which reloads the discussion preview.
        if (requestCode == ADD_SERVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            booking = Booking.getByID(booking_id);
            refreshBookingServices(booking);
        } else if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("isDiscussionSend", false)) {
            setBookingDiscussion();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only inside the booking detail activity. The map gets its onResume, the Maps SDK is
     * initialised, and getMapAsync later calls onMapReady on this fragment.
     */
    private void setMapView() {
        if (getActivity() instanceof BookingDetailesActivityNew) {
            try {
                if (mMapView != null) {
                    mMapView.onResume();
                }
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            if (mMapView != null)
                mMapView.getMapAsync(this);
        }
    }

    /**
     * Replaces the held booking and redraws each section from it. A null lvBookingService means
     * the view was never created, so then only the field changes. The discussion preview and
     * complaints are not reloaded here.
     */
    public void refreshBooking(Booking booking) {
        try {
            if (booking != null) {
                this.booking = booking;
                if (lvBookingService != null) {
                    setBookingColor();

                    setFreeParking();

                    setDescription(booking);

                    // Rebuilds the services adapter over the refilled list. A booking with no
                    // services keeps the rows already shown.
                    if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                        bookingServiceList.clear();
                        bookingServiceList.addAll(booking.getBookingService());
                        bookingDetailsServicesListAdapter = new BookingDetailsServicesListAdapter(this, getActivity(), bookingServiceList);
                        lvBookingService.setAdapter(bookingDetailsServicesListAdapter);
                        lvBookingService.setExpanded(true);
                    }

                    setContacts();

                    setProperties(booking);

                    setSuggestedAvailability(booking);

                    setAddress(booking);

                    // load images
                    getImages(booking);

                    boolean visitDecline = false;
                    // Repeats the declined-visit check from onCreateView, so the rejection answers
                    // follow the refreshed visit statuses.
                    List<BookingMultipleDays> bookingVisits = BookingMultipleDays.getVisitsByBookingAndContractorId(booking_id);
                    if (bookingVisits != null) {
                        for (BookingMultipleDays visit : bookingVisits)
                            if (visit.getVisit_status().equalsIgnoreCase("declined"))
                                visitDecline = true;
                    }
                    showAnswerRejectView(visitDecline);

                    setUpdateBookingAnswer(booking);

                    setContractorShareNew(booking);

                    setSyncTime(booking.getId());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the booking description as plain text, collapsed to three lines with a View More link
     * or expanded with a View Less link, following isExpand.
     */
    private void setDescription(Booking booking) {
        try {
            if (tvViewDesc != null) {
                // An empty description, or one that is only "<p><br></p>", hides the section.
                if (booking.getDescription() != null && !booking.getDescription().equalsIgnoreCase("") && !booking.getDescription().equalsIgnoreCase("<p><br></p>")) {
                    // Empty div and paragraph breaks are removed before the HTML is converted.
                    // Each pair of newlines is then replaced by one in a single pass, so three
                    // newlines in a row become two.
                    String description = Utils.fromHtml(booking.getDescription().replace("<div><br></div>", "").replace("<p><br></p>", "")) + "";
                    description = description.trim().replaceAll("\n\n", "\n");
                    tvViewDesc.setText(description);
                    tvViewDesc.setVisibility(View.VISIBLE);
                    // A one-element array lets the posted Runnable read the link label chosen in
                    // this branch.
                    final String[] str = {"View More"};
                    // Expanded: no line limit, the label is appended after a space, and
                    // setSpanClick makes that label clickable.
                    if (isExpand) {
                        tvViewDesc.setMaxLines(Integer.MAX_VALUE);
                        tvViewDesc.setEllipsize(null);
                        str[0] = "View Less";
                        tvViewDesc.setText(tvViewDesc.getText() + " " + str[0]);
                        tvViewDesc.setMovementMethod(LinkMovementMethod.getInstance());
                        setSpanClick(tvViewDesc, str[0]);
                    } else {
                        // Collapsed: three lines at most. After layout the text is cut so that
                        // "... View More" ends where the third line ended.
                        tvViewDesc.setMaxLines(3);
                        str[0] = "View More";
                        tvViewDesc.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The layout, and so the line count, exists only after the
                                    // view has been measured, which is why this step is posted.
                                    // Text of three lines or fewer is left as it is, without a
                                    // link.
                                    if (tvViewDesc != null && tvViewDesc.getLayout() != null && tvViewDesc.getLayout().getLineCount() > 3) {
                                        int lineEndIndex = tvViewDesc.getLayout().getLineEnd(2);
                                        // The cut reserves 13 characters: the 9 of the label plus
                                        // "... ". For example, if the third line ends at index
                                        // 120, the first 107 characters are kept and followed by
                                        // "... View More", 120 in all. At index 13 or less the
                                        // text is kept whole, and setSpanClick then finds no label
                                        // and adds no link.
                                        int end = str[0].length() + 4;
                                        String text;
                                        if (end >= lineEndIndex) {
                                            text = tvViewDesc.getText().toString();
                                        } else {
                                            text = tvViewDesc.getText().subSequence(0, lineEndIndex - end) + "... " + str[0];
                                        }
                                        tvViewDesc.setText(text);
                                        tvViewDesc.setMovementMethod(LinkMovementMethod.getInstance());
                                        setSpanClick(tvViewDesc, str[0]);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    tvViewDesc.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the booking's stored time suggestions as intervals. Tapping any row opens the host's
     * suggestion dialog with the whole interval list, whichever row was tapped; with no
     * suggestions the section is hidden.
     */
    public void setSuggestedAvailability(Booking booking) {
        this.booking = booking;
        if (booking.getTimeSuggestions() != null && !booking.getTimeSuggestions().isEmpty()) {
            ll_booking_time_suggestions.setVisibility(View.VISIBLE);
            rv_time_suggestions.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
            ArrayList<TimeInterval> timeIntervals = BookingTimeSuggestions.getBookingTimeSuggestions(booking.getTimeSuggestions());
            BookingTimeSuggestionsAdapter adapter = new BookingTimeSuggestionsAdapter(timeIntervals, new BookingTimeSuggestionsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int pos) {
                    if (bookingDetailesActivityNew != null) {
                        bookingDetailesActivityNew.openAddSuggestedAppointmentsDialog(false, timeIntervals);
                    }
                }
            });
            rv_time_suggestions.setAdapter(adapter);
        } else {
            ll_booking_time_suggestions.setVisibility(View.GONE);
        }
    }

    // load properties
    public void setProperties(final Booking booking) {
        // Loads the customer's properties from the server on a worker thread, but only when online
        // and the logged-in user has properties. Otherwise the spinner and the list are both
        // hidden.
        this.booking = booking;
        if (MainApplication.isConnected && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isHas_properties()) {
            Thread thread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // holds both properties and their checked values
                                final ArrayList<Serializable> customerProperities = new ArrayList<>();
                                // The spinner replaces the list while loading. Each view change
                                // from this thread is posted to the UI thread.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pb_properties.setVisibility(View.VISIBLE);
                                        rv_properties.setVisibility(View.GONE);
                                    }
                                });
                                // Without a customer, the request is sent with customer id 0.
                                int customer_id = 0;
                                if (booking.getCustomer() != null) {
                                    customer_id = booking.getCustomer().getId();
                                }

                                GetCustomerProperties getCustomerProperties = RequestWrapper.getCustomerProperties("contractor", MainApplication.getLoginUser().getAccess_token(), customer_id, booking.getId());
                                if (getCustomerProperties != null && getCustomerProperties.isSuccess() && getCustomerProperties.getCustomerProperities() != null && !getCustomerProperties.getCustomerProperities().isEmpty()) {
                                    // Collects the ids already selected on the booking. Each
                                    // selected entry's value_ids is a comma list, for example
                                    // "3,7" gives "3" and "7"; the whole string is trimmed before
                                    // splitting, but the pieces are not trimmed.
                                    List<String> properities_ids = new ArrayList<>();
                                    List<BookingSelectedProperties> selectedProperties;
                                    if (booking.getSelectedProperties() != null && !booking.getSelectedProperties().isEmpty()) {
                                        selectedProperties = new ArrayList<>(booking.getSelectedProperties());
                                        for (int f = 0; f < selectedProperties.size(); f++) {
                                            String id = selectedProperties.get(f).getValue_ids();
                                            if (id != null && !id.equalsIgnoreCase("")) {
                                                properities_ids.addAll(new ArrayList<>(Arrays.asList(id.trim().split(","))));
                                            }
                                        }
                                    }

                                    // The adapter list is flat. Each property is followed directly
                                    // by those of its values whose customer_property_id is among
                                    // the selected ids, each marked checked and given its
                                    // property's id. For example, property P with values 3, 5 and
                                    // 7, and selection "3,7", adds P, 3 and 7.
                                    for (int s = 0; s < getCustomerProperties.getCustomerProperities().size(); s++) {
                                        customerProperities.add(getCustomerProperties.getCustomerProperities().get(s));

                                        if (getCustomerProperties.getCustomerProperities().get(s).getValues() != null && !getCustomerProperties.getCustomerProperities().get(s).getValues().isEmpty()) {

                                            for (int f = 0; f < getCustomerProperties.getCustomerProperities().get(s).getValues().size(); f++) {
                                                // The numeric id is turned into a string so it can
                                                // be compared with the split selection strings.
                                                if (properities_ids.contains((getCustomerProperties.getCustomerProperities().get(s).getValues().get(f).getCustomer_property_id() + "").trim())) {
                                                    getCustomerProperties.getCustomerProperities().get(s).getValues().get(f).setProperty_id(getCustomerProperties.getCustomerProperities().get(s).getProperty_id());
                                                    getCustomerProperties.getCustomerProperities().get(s).getValues().get(f).setChecked(true);
                                                    customerProperities.add(getCustomerProperties.getCustomerProperities().get(s).getValues().get(f));
                                                }
                                            }
                                        }
                                    }

                                    final List<String> finalProperties_id = properities_ids;
                                    // The list holds at least every property returned. It is empty
                                    // only if the response had none, and in that case the section
                                    // is hidden.
                                    if (!customerProperities.isEmpty()) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Tells the adapter whether the booking's customer
                                                    // is itself a contractor, judged by its user role.
                                                    boolean isContractor = false;
                                                    if (booking.getCustomer() != null && booking.getCustomer().getUser_role() != null && booking.getCustomer().getUser_role().equalsIgnoreCase("contractor"))
                                                        isContractor = true;
                                                    rv_properties.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                                                    // When the adapter saves and hands back an updated
                                                    // booking, this whole section reloads with it. The
                                                    // other callbacks do nothing here.
                                                    BookingPropertiesAdapter bookingPropertiesAdapter = new BookingPropertiesAdapter(JobFragment.this.getActivity(), customerProperities, booking.getCustomer() != null ? booking.getCustomer().getId() : 0, booking_id, isContractor, booking.getStatus(), true, finalProperties_id, new OnSaveCustomerProperties() {
                                                        @Override
                                                        public void onSuccess() {

                                                        }

                                                        @Override
                                                        public void onEditFromBookingDetails(int isChecked, String group_name, int customer_id, int propert_id) {

                                                        }

                                                        @Override
                                                        public void onSuccessFromBooking(Booking booking) {
                                                            JobFragment.this.setProperties(booking);
                                                        }
                                                    });
                                                    rv_properties.setAdapter(bookingPropertiesAdapter);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        // Posted after the adapter runnable on the same UI thread,
                                        // so the list becomes visible only once it has its
                                        // adapter.
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pb_properties.setVisibility(View.GONE);
                                                rv_properties.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pb_properties.setVisibility(View.GONE);
                                                rv_properties.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } else {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pb_properties.setVisibility(View.GONE);
                                            rv_properties.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            thread.start();
        } else {
            // Hides both views when offline, when there is no logged-in user, or when the user has
            // no properties.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb_properties.setVisibility(View.GONE);
                    rv_properties.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the contact list with the customer first, as a made-up contact with id -1 that copies
     * the customer's role, names, three phones, three mobiles and three emails. A copy of the
     * customer's own contacts follows it. Without a customer, the list is left as it was.
     */
    private void setContacts() {
        try {
            if (booking.getCustomer() != null) {
                List<CustomerContact> list;
                if (booking.getCustomer().getCustomerContacts() != null) {
                    list = new ArrayList<>(booking.getCustomer().getCustomerContacts());
                } else {
                    list = new ArrayList<>();
                }

                CustomerContact customerContact = new CustomerContact();
                customerContact.setTitle("");
                customerContact.setUser_role(booking.getCustomer().getUser_role());
                customerContact.setFirst_name(booking.getCustomer().getFirst_name1());
                customerContact.setLast_name(booking.getCustomer().getLast_name1());

                customerContact.setPhone1(booking.getCustomer().getPhone1());
                customerContact.setPhone2(booking.getCustomer().getPhone2());
                customerContact.setPhone3(booking.getCustomer().getPhone3());

                customerContact.setMobile1(booking.getCustomer().getMobile1());
                customerContact.setMobile2(booking.getCustomer().getMobile2());
                customerContact.setMobile3(booking.getCustomer().getMobile3());

                customerContact.setEmail1(booking.getCustomer().getEmail1());
                customerContact.setEmail2(booking.getCustomer().getEmail2());
                customerContact.setEmail3(booking.getCustomer().getEmail3());
                customerContact.setCustomer(booking.getCustomer());
                // The id -1 sets this entry apart from stored contacts, which come from the
                // customer's contact list.
                customerContact.setId(-1);
                list.add(0, customerContact);
                BookingDetailsContactListAdapter bookingDetailsContactListAdapter = new BookingDetailsContactListAdapter(getActivity(), booking, list);
                lvContactInfo.setAdapter(bookingDetailsContactListAdapter);
                lvContactInfo.setExpanded(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only when the logged-in user's setting allows it. A free_parking value of 1 reads yes,
     * and any other value reads no.
     */
    private void setFreeParking() {
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_free_parking()) {
                ll_free_parking.setVisibility(View.VISIBLE);
                if (tv_free_parking != null) {
                    if (booking.getFree_parking() == 1)
                        tv_free_parking.setText(R.string.yes);
                    else
                        tv_free_parking.setText(R.string.no);
                }
            } else
                ll_free_parking.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // A virtual business has no place to show, so the address header and the map are hidden
        // and no markers are added.
        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            setNoAddress();
        } else {
            // The map is cleared and stored before markers are added, since addMarker and the
            // locate button both use the googleMap field.
            googleMap.clear();
            this.googleMap = googleMap;
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            // Zooming is allowed only when the full address may be shown, under the same
            // addressRules check used for routing.
            if (booking != null && Utils.addressRules(booking))
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
            else
                googleMap.getUiSettings().setZoomGesturesEnabled(false);

            addMarker();
        }
        // After the map is set up, the page is scrolled back to the top. This is posted so it runs
        // after the pending layout.
        if (nsv_main != null) {
            nsv_main.post(new Runnable() {
                public void run() {
                    try {
                        nsv_main.fullScroll(View.FOCUS_UP);
                        nsv_main.scrollTo(0, 0);
                        nsv_main.getParent().requestChildFocus(nsv_main, nsv_main);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Highlights the tapped marker and shows its address in the header; the previously highlighted
     * marker goes back to the status-colored icon.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (lastMarker != null) {
                lastMarker.setIcon(markIcon);
            }

            lastMarker = marker;
            int color = ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(color)));

            // A marker is matched to an address by exact LatLng equality with the address
            // coordinates, and the first match wins.
            if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                List<BookingAddress> addressList = new ArrayList<>(booking.getAddresses());
                boolean isAddress = false;
                for (int k = 0; k < addressList.size(); k++) {
                    LatLng addressLatLng = new LatLng(addressList.get(k).getLat(), addressList.get(k).getLon());
                    if (addressLatLng.equals(marker.getPosition())) {
                        setAddressWithRule(addressList.get(k));
                        isAddress = true;
                        break;
                    }
                }
                // A marker that matches no address, such as the user's own position, shows the
                // "your location" text.
                if (!isAddress)
                    tvJobAddressOnMap.setText(getString(R.string.your_location));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Returning true marks the click as handled, so the map skips its default action of
        // centring on the marker and opening its info window.
        return true;
    }

    /**
     * Hides both the address header and the map for bookings that have no place to show.
     */
    private void setNoAddress() {
        ll_job_address.setVisibility(View.GONE);
        rl_booking_map.setVisibility(View.GONE);
    }

    /**
     * Replots the map: the user's position if location services are on, then every booking
     * address. The camera fits all points when there are at least two distinct positions.
     */
    private void addMarker() {
        try {
            if (googleMap != null) {
                // Old markers, groups and the highlighted marker are dropped, so a second call
                // does not stack duplicates.
                googleMap.clear();
                //init HashMap
                mMarkerDataHashMap = new HashMap<>();
                //clear old Marker
                lastMarker = null;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The user's position is plotted only when location services are enabled.
                // GPSTracker supplies the coordinates, and the marker is recoloured red and opens
                // its info window.
                if (SmartLocation.with(getContext()).location().state().locationServicesEnabled()) {
                    GPSTracker gpsTracker = new GPSTracker(getContext());
                    LatLng myLatLng = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    MarkerOptions options = new MarkerOptions();
                    options.title(getString(R.string.your_location));
                    options.position(myLatLng);
                    options.icon(markIcon);
                    Marker mMarker = googleMap.addMarker(options);
                    if (mMarker != null) {
                        mMarker.showInfoWindow();
                        int color = ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600);
                        mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(color)));
                    }
                    builder.include(myLatLng);
                    //add marker to HashMap
                    addMarkerToHashMap(myLatLng, mMarker);
                }

                if (booking != null) {
                    // Each address becomes a marker titled with its address text, carrying the app
                    // name as its snippet and the status-colored icon.
                    if (!booking.getAddresses().isEmpty()) {
                        List<BookingAddress> addressList = new ArrayList<>(booking.getAddresses());
                        if (!addressList.isEmpty()) {
                            for (int k = 0; k < addressList.size(); k++) {
                                LatLng addressLatLng = new LatLng(addressList.get(k).getLat(), addressList.get(k).getLon());
                                MarkerOptions options = new MarkerOptions();
                                options.title(addressList.get(k).getBooking_address());
                                options.snippet(getResources().getString(R.string.app_name));
                                options.position(addressLatLng);
                                options.icon(markIcon);

                                try {
                                    // Each address zooms the camera to it at level 10 over 1 ms.
                                    // With several addresses the last one holds the view until the
                                    // bounds animation below runs.
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(addressLatLng, 10), 1, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Marker mMarker = googleMap.addMarker(options);
                                builder.include(addressLatLng);
                                isIncludedPoint = true;
                                // With exactly one address its marker starts as the highlighted
                                // one, so the first tap on another marker restores its icon.
                                if (addressList.size() == 1)
                                    lastMarker = mMarker;

                                //add marker to HashMap
                                addMarkerToHashMap(addressLatLng, mMarker);
                            }
                        }
                    }
                }

                try {
                    googleMap.setOnMarkerClickListener(this);
                    // The fit runs only after an address has been plotted and when there are two
                    // or more distinct positions, for example the user plus one address. Two
                    // addresses at the same coordinates with no user marker count as one position,
                    // so the camera stays at zoom 10.
                    if (isIncludedPoint && mMarkerDataHashMap.size() > 1) {
                        LatLngBounds bounds = builder.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        // Padding is 12% of the screen width, and the area is the screen width by
                        // 220 dp. For example, a screen 1080 px wide gives 129 px of padding.
                        int height = (int) (width * 0.12);
                        int headerHeight = Utils.dp2pxInt(220);
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, headerHeight, height);
                        // The fit animation runs once the map reports that it has finished
                        // loading.
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                try {
                                    googleMap.animateCamera(cu);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the marker's title under its position, creating the list on first use. If the marker is
     * null, getTitle throws and the error is only logged, so nothing is recorded for that
     * position.
     */
    private void addMarkerToHashMap(LatLng latLng, Marker marker) {
        try {
            if (mMarkerDataHashMap.containsKey(latLng)) {
                // add marker to already existing ArrayList
                mMarkerDataHashMap.get(latLng).add(marker.getTitle());
            } else {
                // create a new ArrayList
                ArrayList<String> mTempArray = new ArrayList<>();
                mTempArray.add(marker.getTitle());
                // add Array to hash map
                mMarkerDataHashMap.put(latLng, mTempArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // load images
    public void getImages(Booking booking) {
        // Fetches the booking's images on a worker thread when online and passes the response to
        // setImage on the UI thread. When offline, or if the request throws, the photo section is
        // hidden.
        this.booking = booking;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {

                        final GetBookingImagesResponse response = RequestWrapper.getBookingImages(booking.getId());
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setImage(response);
                                }
                            });
                        }
                    } else
                        hideViewPhotos();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    hideViewPhotos();
                }
            }
        });
        thread.start();
    }

    /**
     * Hides the photo section from any thread by posting to the last activity; it does nothing
     * when no activity is recorded.
     */
    private void hideViewPhotos() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewPhotos != null) {
                            viewPhotos.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Shows only an authorised response with a non-empty result. Each image is linked to the
     * current booking, and images whose thumbnail path is "0" are skipped. A new slider adapter is
     * set even when every image was skipped, in which case the section is hidden.
     */
    public void setImage(final GetBookingImagesResponse response) {
        try {
            if (response != null && response.getAuthrezed()) {
                List<Image> rImages = response.getResult();
                if (rImages != null && !rImages.isEmpty()) {
                    images.clear();
                    for (int i = 0; i < rImages.size(); i++) {
                        Image image = rImages.get(i);
                        image.setBooking(booking);
                        if (!image.getThumbnailPath().equals("0")) {
                            images.add(image);
                        }
                        if (images.size() > 0) {
                            viewPhotos.setVisibility(View.VISIBLE);
                        }
                    }
                    if (images.size() > 0) {
                        viewPhotos.setVisibility(View.VISIBLE);
                    } else {
                        viewPhotos.setVisibility(View.GONE);
                    }
                    adapter = new ImageSliderAdapter(getContext(), images);
                    sliderPager.setAdapter(adapter);
                } else {
                    viewPhotos.setVisibility(View.GONE);
                }
            } else
                viewPhotos.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Refills the services list in place and notifies the existing adapter. A booking with no
     * services leaves the old rows shown, and before the list is first built there is no adapter
     * to notify.
     */
    public void refreshBookingServices(Booking book) {
        try {
            booking = book;
            // bounded services
            if (booking != null && booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                bookingServiceList.clear();
                bookingServiceList.addAll(booking.getBookingService());
                if (bookingDetailsServicesListAdapter != null)
                    bookingDetailsServicesListAdapter.notifyDataSetChanged();
                if (lvBookingService != null)
                    lvBookingService.setExpanded(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Updates the held booking and redraws only the address section; the map markers are not
     * replotted.
     */
    public void refreshBookingAddress(Booking mBooking) {
        try {
            this.booking = mBooking;
            setAddress(mBooking);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Virtual bookings hide the address section. Otherwise the address list is shown, and the
     * header is set from the first address.
     */
    private void setAddress(Booking mBooking) {
        try {
            if (mBooking.getBusiness_type() != null && mBooking.getBusiness_type() == Booking.BusinessType.virtual) {
                setNoAddress();
            } else {
                ArrayList<BookingAddress> addressList = new ArrayList<>(mBooking.getAddresses());
                if (!addressList.isEmpty()) {
                    rl_booking_address.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                    // The adapter's success callback starts the host's leave-now dialog when the
                    // on-my-way control is visible; otherwise it explains that rule in a snackbar.
                    BookingAddressAdapter bookingAddressAdapter = new BookingAddressAdapter(MainApplication.sLastActivity, addressList, new GeneralCallbackString() {
                        @Override
                        public void onSuccess(String s) {
                            try {
                                if (JobFragment.this.getActivity() instanceof BookingDetailesActivityNew) {
                                    if (bookingDetailesActivityNew.ll_on_my_way.getVisibility() == View.VISIBLE) {
                                        bookingDetailesActivityNew.openLeaveNowDialog(true);
                                    } else {
                                        MsgWrapper.showSnackBar(rl_booking_address, getString(R.string.on_the_way_validation));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    rl_booking_address.setAdapter(bookingAddressAdapter);

                    // Three or more addresses hide the add-address button. Nothing here shows the
                    // button again for shorter lists.
                    if (addressList.size() >= 3)
                        tv_add_address.setVisibility(View.GONE);

                    // The header starts with the first address; tapping a marker changes it later.
                    setAddressWithRule(addressList.get(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the header text. When addressRules allows it, the text has unit, street number,
     * street name, suburb, postcode and state; otherwise it has only suburb, postcode and state.
     * Blank parts are skipped. For example, unit "A", number "B", street "C", suburb "D", postcode
     * "E", state "F" gives "A, B C D E F " with a trailing space.
     */
    private void setAddressWithRule(BookingAddress address) {
        StringBuilder fullAddressBuilder = new StringBuilder();
        if (Utils.addressRules(booking)) {
            if (address.getUnit_lot_number() != null && !address.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                fullAddressBuilder.append(address.getUnit_lot_number()).append(", ");
            }
            if (address.getStreet_number() != null && !address.getStreet_number().trim().equalsIgnoreCase("")) {
                fullAddressBuilder.append(address.getStreet_number()).append(" ");
            }
            if (address.getStreet_address() != null && !address.getStreet_address().trim().equalsIgnoreCase("")) {
                fullAddressBuilder.append(address.getStreet_address()).append(" ");
            }
            if (address.getSuburb() != null && !address.getSuburb().trim().equalsIgnoreCase(""))
                fullAddressBuilder.append(address.getSuburb()).append(" ");
            if (address.getPostcode() != null && !address.getPostcode().trim().equalsIgnoreCase(""))
                fullAddressBuilder.append(address.getPostcode()).append(" ");
            if (address.getState() != null && !address.getState().trim().equalsIgnoreCase(""))
                fullAddressBuilder.append(address.getState()).append(" ");
        } else {
            if (address.getSuburb() != null && !address.getSuburb().trim().equalsIgnoreCase(""))
                fullAddressBuilder.append(address.getSuburb()).append(" ");
            if (address.getPostcode() != null && !address.getPostcode().trim().equalsIgnoreCase(""))
                fullAddressBuilder.append(address.getPostcode()).append(" ");
            if (address.getState() != null && !address.getState().trim().equalsIgnoreCase(""))
                fullAddressBuilder.append(address.getState()).append(" ");
        }

        tvJobAddressOnMap.setText(fullAddressBuilder.toString());
    }

    /**
     * A change to the customer's contacts redraws the contacts and reloads the properties, which
     * belong to the same customer.
     */
    public void refreshBookingCustomerContact(Booking booking) {
        try {
            this.booking = booking;
            setContacts();
            setProperties(booking);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the rejection answers when a visit was declined or the booking is a job request, and
     * hides them otherwise. setAnswerRejectView may hide them again if there is nothing to show.
     */
    public void showAnswerRejectView(boolean visibility) {
        try {
            if (llAnswerQuestionsView != null) {
                if (visibility || booking.isJob_request()) {
                    llAnswerQuestionsView.setVisibility(View.VISIBLE);
                    setAnswerRejectView(booking);
                } else {
                    llAnswerQuestionsView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only when online and the booking has update-form answers. The rows come from the local
     * form queries by booking_id, not from the booking's own list.
     */
    private void setUpdateBookingAnswer(Booking booking) {
        try {
            if (MainApplication.isConnected) {
                ll_update_booking_answer.setVisibility(View.VISIBLE);
                List<UpdateBookingAnswer> bookingAnswerList = new ArrayList<>(booking.getUpdateBookingAnswers());

                List<Object> list = new ArrayList<>();
                if (!bookingAnswerList.isEmpty()) {

                    ll_update_booking_answer.setVisibility(View.VISIBLE);
                    // Gets the form ids that have answers stored for this booking.
                    List<Integer> formList = UpdateBookingAnswer.getFormIdList(String.valueOf(booking_id));

                    if (formList != null && !formList.isEmpty()) {
                        for (int form_id = 0; form_id < formList.size(); form_id++) {
                            // The list mixes header strings with answer objects. A header uses the
                            // loop index, not the form id: form ids [12, 30] give "Form0", the
                            // answers of form 12, "Form1", then the answers of form 30.
                            list.add("Form" + form_id);
                            list.addAll(UpdateBookingAnswer.getAnswersByFormId(formList.get(form_id), String.valueOf(booking_id)));
                        }
                    }

                    rl_update_booking_answer.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                    BookingDetailsUpdateBookingAnswerAdapter bookingDetailsUpdateBookingAnswerAdapter = new BookingDetailsUpdateBookingAnswerAdapter(this, list);
                    rl_update_booking_answer.setAdapter(bookingDetailsUpdateBookingAnswerAdapter);
                } else
                    ll_update_booking_answer.setVisibility(View.GONE);
            } else {
                ll_update_booking_answer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the rejection answer rows from the stored answers for this booking. Each question
     * gets one row, a multiple-choice row lists all chosen options, and the booking's general
     * comment is shown below.
     */
    private void setAnswerRejectView(Booking booking) {
        try {

            // The grouping state and the old rows are cleared first, so calling this again does
            // not duplicate rows.
            optionAnswer.clear();
            indexList.clear();
            if (llAnswerQuestions.getChildCount() != 0) {
                llAnswerQuestions.removeAllViews();
            }

            List<RejectedAnswers> answers = RejectedAnswers.getAllRejectedAnswersByBookingID(booking.getId());
            // With no stored answers, only the booking's first comment can be shown. If that
            // comment is blank or absent, the whole section is hidden.
            if (answers == null || answers.size() == 0) {
                List<RejectedQuestionsComments> rejectedQuestionsComments = RejectedQuestionsComments.getRejectedCommentByBookingID(booking.getId());
                if (rejectedQuestionsComments != null && !rejectedQuestionsComments.isEmpty() && !rejectedQuestionsComments.get(0).getComment().trim().equalsIgnoreCase("")) {
                    txtOthersValue.setText(rejectedQuestionsComments.get(0).getComment());
                    llAnswerQuestionsOthers.setVisibility(View.VISIBLE);
                    llAnswerQuestionsView.setVisibility(View.VISIBLE);
                } else {
                    llAnswerQuestionsOthers.setVisibility(View.GONE);
                    llAnswerQuestionsView.setVisibility(View.GONE);
                }


            } else {

                llAnswerQuestionsView.setVisibility(View.VISIBLE);

                // group multiple-choice answers per question; repeats are dropped from the row list
                for (int i = 0; i < answers.size(); i++) {
                    RejectedAnswers object = answers.get(i);
                    RejectQuestions.RejectQuestionsType type = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(object.getQuestion_id());
                    if (type != null) {
                        if (type == RejectQuestions.RejectQuestionsType.multiple) {
                            // For example, answers A1 and A2 to multiple-choice question 5, and A3
                            // to text question 7, give optionAnswer {5: [A1, A2]} and indexList
                            // [A2], so rows are made for questions 5 and 7. Answers whose question
                            // type cannot be found are not grouped.
                            List<RejectedAnswers> options = optionAnswer.get(object.getQuestion_id());
                            if (options == null) {
                                options = new ArrayList<>();
                            } else {
                                indexList.add(object);
                            }
                            options.add(object);
                            optionAnswer.put(object.getQuestion_id(), options);
                        }
                    }
                }

                // Drops the later answers of each multiple-choice question, leaving the first one
                // to stand for the question's row.
                answers.removeAll(indexList);

                // Each remaining answer becomes one row, with the question text and answer views
                // below it. A question with an unknown type gets a row with no answers.
                for (RejectedAnswers rejectedAnswers : answers) {
                    View rowView = View.inflate(MainApplication.sLastActivity, R.layout.row_answer_question, null);
                    LinearLayout additionalView = rowView.findViewById(R.id.llAnswerAnswer);
                    TextView question = rowView.findViewById(R.id.txtRejectQuestion);
                    question.setText(RejectQuestions.getListRejectedQuestionsByQuestionsID(rejectedAnswers.getQuestion_id()));
                    RejectQuestions.RejectQuestionsType type = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(rejectedAnswers.getQuestion_id());
                    if (type != null) {
                        switch (type) {
                            case multiple:
                                // All options chosen for the question are listed, not only the
                                // answer that made the row.
                                List<RejectedAnswers> options = optionAnswer.get(rejectedAnswers.getQuestion_id());
                                for (RejectedAnswers mRejectedAnswers : options) {
                                    try {
                                        LayoutInflater layoutInflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        if (layoutInflater != null) {
                                            View addNewView = layoutInflater.inflate(R.layout.row_answer_answers, null);
                                            LinearLayout ll_answer_questions_others = addNewView.findViewById(R.id.ll_answer_questions_others);
                                            TextView txt_others_value = addNewView.findViewById(R.id.txt_others_value);
                                            TextView value = addNewView.findViewById(R.id.txtAnsweAnswers);
                                            // The option label is looked up by the answer's stored
                                            // option id. Whatever the label, it is shown along
                                            // with any free-text value given with it.
                                            String answer = RejectedOptions.getListRejectedOptionsByOptionsID(mRejectedAnswers.getAnswers());
                                            if (answer != null && !answer.toLowerCase().trim().equalsIgnoreCase("other")) {
                                                value.setText(answer);
                                                additionalView.addView(addNewView);
                                                if (mRejectedAnswers.getOthers() != null && !mRejectedAnswers.getOthers().trim().equalsIgnoreCase("")) {
                                                    ll_answer_questions_others.setVisibility(View.VISIBLE);
                                                    txt_others_value.setText(Utils.decodeRequestObjects(mRejectedAnswers.getOthers()));
                                                } else {
                                                    ll_answer_questions_others.setVisibility(View.GONE);
                                                }
                                            } else {
                                                value.setText(answer);
                                                additionalView.addView(addNewView);
                                                if (mRejectedAnswers.getOthers() != null && !mRejectedAnswers.getOthers().trim().equalsIgnoreCase("")) {
                                                    ll_answer_questions_others.setVisibility(View.VISIBLE);
                                                    txt_others_value.setText(Utils.decodeRequestObjects(mRejectedAnswers.getOthers()));
                                                } else {
                                                    ll_answer_questions_others.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            // A text answer shows its own decoded text and any extra free text.
                            case text:
                                try {
                                    LayoutInflater layoutInflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    if (layoutInflater != null) {
                                        View addNewView = layoutInflater.inflate(R.layout.row_answer_answers, null);
                                        TextView value = addNewView.findViewById(R.id.txtAnsweAnswers);
                                        LinearLayout ll_answer_questions_others = addNewView.findViewById(R.id.ll_answer_questions_others);
                                        TextView txt_others_value = addNewView.findViewById(R.id.txt_others_value);
                                        value.setText(Utils.decodeRequestObjects(rejectedAnswers.getAnswers()));
                                        additionalView.addView(addNewView);

                                        if (rejectedAnswers.getOthers() != null && !rejectedAnswers.getOthers().trim().equalsIgnoreCase("")) {
                                            ll_answer_questions_others.setVisibility(View.VISIBLE);
                                            txt_others_value.setText(Utils.decodeRequestObjects(rejectedAnswers.getOthers()));
                                        } else {
                                            ll_answer_questions_others.setVisibility(View.GONE);
                                        }
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                    llAnswerQuestions.addView(rowView);
                }

                // Below the rows, the booking's first comment is shown only when it is not blank.
                llAnswerQuestionsOthers.setVisibility(View.GONE);
                List<RejectedQuestionsComments> rejectedQuestionsComments = RejectedQuestionsComments.getRejectedCommentByBookingID(booking.getId());
                if (rejectedQuestionsComments != null && !rejectedQuestionsComments.isEmpty() && !rejectedQuestionsComments.get(0).getComment().trim().equalsIgnoreCase("")) {
                    txtOthersValue.setText(rejectedQuestionsComments.get(0).getComment());
                    llAnswerQuestionsOthers.setVisibility(View.VISIBLE);
                } else {
                    llAnswerQuestionsOthers.setVisibility(View.GONE);
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Loads the first page of the booking's discussion on a worker thread. It then shows
     * participant avatars, the message count and a message slider, and sets the host's chat badge.
     */
    private void setBookingDiscussion() {
        try {
            if (rvParticipants != null) {
                rvParticipants.setHasFixedSize(true);
                LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvParticipants.setLayoutManager(horizontalLayoutManagaer);
            }

            if (ll_replay_to_office != null)
                ll_replay_to_office.setVisibility(View.GONE);

            if (booking != null) {
                // get discussion response
                Thread thread = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // When offline no request is made, and the previous response,
                                    // or null, is used.
                                    if (MainApplication.isConnected)
                                        AllDiscussionBookingResponse = RequestWrapper.getDiscussionBookingByPageNumber(booking.getId(), "booking", 1);
                                    // The host receives the response before the preview is drawn,
                                    // whether or not it is authorised.
                                    bookingDetailesActivityNew.setDiscussionBooking(AllDiscussionBookingResponse);
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (AllDiscussionBookingResponse != null && AllDiscussionBookingResponse.getAuthrezed()) {
                                                        conversationList.clear();
                                                        // One avatar string is kept per conversation user,
                                                        // in the response's order.
                                                        for (int i = 0; i < AllDiscussionBookingResponse.getConversation_users().size(); i++) {
                                                            // Only the avatar is kept for the participant strip.
                                                            conversationList.add(AllDiscussionBookingResponse.getConversation_users().get(i).getAvatar());
                                                        }
                                                        conversationAdapter = new DiscussionImagesListAdapter(conversationList, getActivity());
                                                        rvParticipants.setAdapter(conversationAdapter);
                                                        ll_replay_to_office.setVisibility(View.VISIBLE);
                                                        if (AllDiscussionBookingResponse.getResult() != null && !AllDiscussionBookingResponse.getResult().isEmpty()) {
                                                            // The count shows the size of this first page in
                                                            // brackets, for example "(4)". The same number goes
                                                            // to the host's chat badge.
                                                            String s = "(" + AllDiscussionBookingResponse.getResult().size() + ")";
                                                            tv_discussion_count.setText(s);
                                                            pagerAdapter = new BookingDiscussionViewPagerAdapter(sliderPagerReplayToOffice, getActivity(), AllDiscussionBookingResponse.getResult());
                                                            sliderPagerReplayToOffice.setAdapter(pagerAdapter);

                                                            bookingDetailesActivityNew.setChatBadgeView(AllDiscussionBookingResponse.getResult().size());
                                                        } else {
                                                            bookingDetailesActivityNew.setChatBadgeView(0);
                                                            tv_discussion_count.setText("");
                                                            ll_replay_to_office.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        bookingDetailesActivityNew.setChatBadgeView(0);
                                                        ll_replay_to_office.setVisibility(View.GONE);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the contractor share from the booking and a paid status. A total of 0 reads not paid,
     * a total between 0 and the share reads partial payment, and a total at or above the share
     * reads fully paid. For example, with a share of 200, a total of 150 reads partial. A negative
     * total leaves the status text unchanged.
     */
    private void setContractorPayment(final double total_paid) {
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (booking != null) {
                            share_amount = booking.getmContractor_share();
                            tv_share_amount.setText(Utils.setCurrency() + Utils.precision.format(share_amount));
                            if (total_paid == 0)
                                tv_share_status.setText(MainApplication.sLastActivity.getString(R.string.not_paid));
                            else if (total_paid > 0 && total_paid < share_amount) {
                                tv_share_status.setText(MainApplication.sLastActivity.getString(R.string.partial_payment));
                            } else if (total_paid >= share_amount) {
                                tv_share_status.setText(MainApplication.sLastActivity.getString(R.string.fully_paid));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Works out the assign-invoice button state off the UI thread's list and applies it on the UI
     * thread. It does nothing when no activity is recorded.
     */
    private void assignInvoiceButtonState(final ArrayList<BookingContractorPayment> contractor_payments) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isEnabled = checkAssignInvoiceButtonState(contractor_payments);
                        if (tv_assign_invoice != null)
                            tv_assign_invoice.setEnabled(isEnabled);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A null or empty list enables the button. Otherwise the scan stops at the first payment whose
     * invoice status is assigned or paid, which disables the button. For example, statuses
     * ["pending", "assigned"] end disabled.
     */
    private boolean checkAssignInvoiceButtonState(final ArrayList<BookingContractorPayment> contractor_payments) {
        boolean isEnabled = false;
        if (contractor_payments == null) {
            isEnabled = true;
            return isEnabled;
        }
        if (contractor_payments.isEmpty()) {
            isEnabled = true;
            return isEnabled;
        }

        for (BookingContractorPayment model : contractor_payments) {
            if (!model.getContractor_invoice_status().equalsIgnoreCase("assigned")
                    && !model.getContractor_invoice_status().equalsIgnoreCase("paid")) {
                isEnabled = true;
            } else {
                isEnabled = false;
                break;
            }
        }

        return isEnabled;

    }

    /**
     * Fills the earnings card when the logged-in user may see the fieldworker share; otherwise the
     * card is hidden. Online, the share and payments come from the server and are stored; offline,
     * the stored payments are summed.
     */
    private void setContractorShareNew(Booking mBooking) {
        if (mBooking != null) {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_fieldworker_share()) {

                // The assign-invoice button shows for bookings that are not job requests when the
                // user is allowed to assign invoices.
                if (!booking.isJob_request() && (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().isAllow_assign_invoice())) {
                    tv_assign_invoice.setVisibility(View.VISIBLE);
                } else {
                    tv_assign_invoice.setVisibility(View.GONE);
                }

                if (MainApplication.isConnected) {
                    cv_my_earnings.setVisibility(View.VISIBLE);
                    Thread thread =
                            new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            final BookingContractorPaymentResponse bookingContractorPaymentResponse = RequestWrapper.getBookingContractorPayment(mBooking.getId());
                                            if (bookingContractorPaymentResponse != null && bookingContractorPaymentResponse.getType() != null) {

                                                // Only a success response changes anything. Any
                                                // other type leaves the card as it was, with its
                                                // earlier text.
                                                switch (bookingContractorPaymentResponse.getType()) {
                                                    case success:
                                                        try {
                                                            if (bookingContractorPaymentResponse.getContractorShare() != null) {
                                                                // The new share is saved to the database, to the
                                                                // held booking and to share_amount, so the breakdown
                                                                // screen and the offline path see the same value.
                                                                Booking.updateBookingContractorShare(mBooking.getId(), bookingContractorPaymentResponse.getContractorShare().getContractor_share());

                                                                booking.setmContractor_share(bookingContractorPaymentResponse.getContractorShare().getContractor_share());
                                                                share_amount = bookingContractorPaymentResponse.getContractorShare().getContractor_share();

                                                                // Stored payments for the booking are deleted and
                                                                // replaced by the server's list, each tagged with
                                                                // the booking id.
                                                                BookingContractorPayment.delete(mBooking.getId());

                                                                // A null getContractor_payments() is passed on as null,
                                                                // which leaves the button enabled.
                                                                assignInvoiceButtonState(bookingContractorPaymentResponse.getContractorShare().getContractor_payments() != null ? new ArrayList<>(bookingContractorPaymentResponse.getContractorShare().getContractor_payments()) : null);
                                                                // The total paid is the sum of amount_paid over the
                                                                // returned payments; for example, 50 and 75 give
                                                                // 125.
                                                                double total_paid = 0;
                                                                if (bookingContractorPaymentResponse.getContractorShare().getContractor_payments() != null) {
                                                                    List<BookingContractorPayment> contractor_payments;
                                                                    contractor_payments = new ArrayList<>(bookingContractorPaymentResponse.getContractorShare().getContractor_payments());

                                                                    if (!contractor_payments.isEmpty()) {
                                                                        for (BookingContractorPayment model : contractor_payments) {

                                                                            model.setBooking_id(mBooking.getId());
                                                                            BookingContractorPayment.save(model);
                                                                            total_paid = total_paid + model.getAmount_paid();
                                                                        }
                                                                    }
                                                                }

                                                                setContractorPayment(total_paid);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                    }
                            );
                    thread.start();
                } else {
                    // Offline, the total and the button state come from the payments stored by the
                    // last successful load. No stored payments means a total of 0 and an enabled
                    // button.
                    List<BookingContractorPayment> bookingContractorPayments = BookingContractorPayment.getBookingContractorPayment(mBooking.getId());
                    double total_paid = 0;
                    if (bookingContractorPayments != null && !bookingContractorPayments.isEmpty()) {
                        for (BookingContractorPayment payment : bookingContractorPayments) {
                            total_paid = total_paid + payment.getAmount_paid();
                        }
                    } else {
                        bookingContractorPayments = new ArrayList<>();
                    }

                    assignInvoiceButtonState(new ArrayList<>(bookingContractorPayments));
                    setContractorPayment(total_paid);
                }

                try {
                    if (tv_breakdown != null) {
                        // The listeners are set again on each call and replace the earlier ones.
                        // The breakdown screen receives the current share_amount when it is
                        // tapped.
                        tv_breakdown.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainApplication.sLastActivity, BreakDownPaymentsActivity.class);
                                intent.putExtra("booking_id", mBooking.getId());
                                intent.putExtra("share_amount", share_amount);
                                MainApplication.sLastActivity.startActivity(intent);
                            }
                        });
                    }

                    if (tv_payment_terms != null) {
                        tv_payment_terms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getPaymentTerms();
                            }
                        });
                    }

                    if (tv_assign_invoice != null) {
                        // Assigning an invoice needs a connection; the booking id is passed as
                        // booking_id.
                        tv_assign_invoice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (MainApplication.isConnected) {
                                    Intent intent = new Intent(MainApplication.sLastActivity, AssignInvoiceActivity.class);
                                    intent.putExtra("booking_id", booking_id);
                                    // The booking's page reloads, with the share, once the invoice is assigned.
                                    startActivityForResult(intent, ASSIGN_INVOICE_REQUEST_CODE);
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                hiddenBookingContractorShare();
            }
        }
    }

    /**
     * Hides the earnings card on the UI thread, but only while the most recent activity is the
     * booking detail screen.
     */
    private void hiddenBookingContractorShare() {
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cv_my_earnings.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches the payment terms on a worker thread. A "text" type opens the terms dialog on the UI
     * thread if the activity is not finishing, and a "file" type opens its link in a viewer. Any
     * other type only stops the progress.
     */
    private void getPaymentTerms() {
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (MainApplication.isConnected) {
                            try {
                                MsgWrapper.showRingProgress(pb_payment_terms, tv_payment_terms);
                                final PaymentTerms paymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());
                                if (paymentTerms != null) {
                                    MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                                    // The type is compared after trimming and is case-sensitive.
                                    if (paymentTerms.getPaymentTermsType() != null && paymentTerms.getPaymentTermsType().trim().equals("text")) {
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        DialogFragment fragment = PaymentTermsDialog.getInstance(paymentTerms);
                                                        if (getActivity() != null && !getActivity().isFinishing())
                                                            fragment.show(getActivity().getSupportFragmentManager(), "PAYMENTTERMS");

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                        }
                                    } else if (paymentTerms.getPaymentTermsType() != null && paymentTerms.getPaymentTermsType().trim().equals("file")) {
                                        // A "file" type opens the terms value as a URI with
                                        // ACTION_VIEW.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentTerms.getPaymentTerms()));
                                        startActivity(intent);
                                    }
                                } else {
                                    MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                                MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                                // After a failure the progress is stopped and a general server
                                // error is shown.
                                MsgWrapper.MsgServerErrors();
                            }
                        } else {
                            MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                }
        );
        thread.start();
    }

    /**
     * Tints the four action links with the booking's status color so they match the marker and the
     * spinner.
     */
    private void setBookingColor() {
        try {
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            addService.setTextColor(color);
            add_contact.setTextColor(color);
            tv_view_discussion.setTextColor(color);
            tv_add_address.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh goes through the same sync and redraw as updatedData.
     */
    private void refresh() {
        updatedData();
    }

    // stop refresh animation
    private void onLoadComplete() {
        // Stops the spinner; updatedData calls this after the host has been asked to refresh.
        srl_booking_detailes_activity.setRefreshing(false);
    }

    /**
     * Runs a full data sync on a worker thread. Then, on the UI thread, it asks the host to
     * refresh with the booking reloaded by id and stops the spinner, even if the sync failed.
     */
    public void updatedData() {
        // Execute Thread
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Utils.getSyncData();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The host, not this fragment, decides what to redraw; it
                                        // can call refreshBooking with the reloaded booking.
                                        if (bookingDetailsCallBack != null)
                                            bookingDetailsCallBack.refreshBooking(Booking.getByID(booking.getId()));
                                        onLoadComplete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                });
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mMapView != null) {
                // Forwards onResume to the map view, which needs this to keep drawing.
                mMapView.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Repeats the booking recovery from onCreateView. Without a booking or an id, the
        // dashboard opens and this activity finishes.
        if (booking == null) {
            if (booking_id != null) {
                booking = Booking.getByID(booking_id);
            } else {
                startActivity(new Intent(getContext(), ContractorDashBoardNew.class));
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (mMapView != null) {
                // Forwards onPause to the map view, as its lifecycle requires.
                mMapView.onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (mMapView != null) {
                // Forwards onDestroy to the map view so it can release its resources.
                mMapView.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
            if (mMapView != null) {
                // Forwards low-memory calls to the map view.
                mMapView.onLowMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the first occurrence of the label clickable in the status color. The click toggles
     * isExpand and rebuilds the description from the booking, expanded with View Less or collapsed
     * to three lines with View More, then calls itself again to link the new label.
     */
    private void setSpanClick(TextView tv_service_desc, String str) {
        try {
            String text = tv_service_desc.getText().toString();
            SpannableStringBuilder spannableString = new SpannableStringBuilder(tv_service_desc.getText().toString());
            if (text.contains(str)) {
                spannableString.setSpan(
                        new MySpannable(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : "")) {
                            @Override
                            public void onClick(View widget) {
                                try {
                                    if (!isExpand) {
                                        isExpand = true;
                                        tv_service_desc.setMaxLines(Integer.MAX_VALUE);
                                        tv_service_desc.setEllipsize(null);
                                        String text1 = Utils.fromHtml(booking.getDescription().replace("<div><br></div>", "").replace("<p><br></p>", "")) + "";
                                        text1 = text1.trim().replaceAll("\n\n", "\n");
                                        text1 = text1 + " " + "View Less";
                                        tv_service_desc.setText(text1);
                                        tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                        tv_service_desc.invalidate();
                                        setSpanClick(tv_service_desc, "View Less");
                                    } else {
                                        isExpand = false;
                                        tv_service_desc.setMaxLines(3);
                                        String text12 = Utils.fromHtml(booking.getDescription().replace("<div><br></div>", "").replace("<p><br></p>", "")) + "";
                                        text12 = text12.trim().replaceAll("\n\n", "\n");
                                        tv_service_desc.setText(text12);
                                        tv_service_desc.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Once the text is laid out again, it is cut using
                                                    // the same 13-character rule as setDescription, so a
                                                    // collapse looks the same as a first load.
                                                    int lineEndIndex = tv_service_desc.getLayout().getLineEnd(2);
                                                    String text;
                                                    if ("View More".length() + 4 >= lineEndIndex) {
                                                        text = tv_service_desc.getText().toString();
                                                    } else {
                                                        text = tv_service_desc.getText().subSequence(0, lineEndIndex - ("View More".length() + 4)) + "... " + "View More";
                                                    }
                                                    tv_service_desc.setText(text);
                                                    tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                                    tv_service_desc.invalidate();
                                                    setSpanClick(tv_service_desc, "View More");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });


                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        text.indexOf(str),
                        text.indexOf(str) + str.length(),
                        0
                );
            }
            // The text is replaced with the spanned copy even when the label is missing, in which
            // case no link is added.
            tv_service_desc.setText(spannableString);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


}
