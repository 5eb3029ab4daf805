/*
 * Reads the booking and sign-in values from the intent, then builds the participant list and the
 * message list on the ChatScreenActivity base and loads the messages. The overridden hooks
 * newMessage and putUploadExtras supply the message object and the upload extras.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.ChatScreenActivity;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;

import java.util.ArrayList;

/**
 * The customer's discussion about one booking ("booking_id"), signed in with "customer_id" and
 * "access_token". A new message is sent by UploadImageService (location 7), which puts the answer
 * back on this screen.
 */
public class DiscussionBookingActivity extends ChatScreenActivity<BookingDiscussionResultObject> {

    private static final String TYPE = "booking";

    /**
     * Each of these values is 0 or null when the opening intent lacks its extra.
     */
    public int booking_id;
    int customer_id;
    String access_token, booking_num, booking_status, booking_address, discussion_id;
    public String userName, businessName;
    public ArrayList<BookingDiscussionResultObject> allDiscussionBooking = new ArrayList<>();
    /**
     * This is the AudioRecorder nested in the contractor-side DiscussionBookingActivity, which has
     * the same simple name in another package.
     */
    public au.jallemex.app.activity.DiscussionBookingActivity.AudioRecorder audioRecorder = new au.jallemex.app.activity.DiscussionBookingActivity.AudioRecorder();
    public DiscussionImagesListAdapter adapter;
    public RecyclerView.Adapter<RecyclerView.ViewHolder> easyAdapter;
    public RecyclerView bookingDiscussionList;
    public TextView txtPhone, ta_back, tv_arrow;
    public View llRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        booking_id = getIntent().getIntExtra("booking_id", 0);
        customer_id = getIntent().getIntExtra("customer_id", 0);
        access_token = getIntent().getStringExtra("access_token");
        booking_num = getIntent().getStringExtra("booking_num");
        booking_status = getIntent().getStringExtra("booking_status");
        booking_address = getIntent().getStringExtra("booking_address");
        discussion_id = getIntent().getStringExtra("discussion_id");

        txtPhone = findViewById(R.id.txt_phone);
        ta_back = findViewById(R.id.ta_back);
        tv_arrow = findViewById(R.id.tv_arrow);
        llRemove = findViewById(R.id.ll_remove);
        adapter = setUpParticipants();
        // messageList comes from the base class and is only given a second name here.
        bookingDiscussionList = messageList;
        // The adapter and setUpList share the same list object, so messages added to
        // allDiscussionBooking appear in the adapter.
        easyAdapter = new ImageDiscussionRecyclerViewAdapter(allDiscussionBooking);
        setUpList(allDiscussionBooking, easyAdapter);
        refreshList();
    }

    @Override
    protected BookingDiscussionResultObject newMessage(String text) {
        BookingDiscussionResultObject discussion = new BookingDiscussionResultObject();
        discussion.setUser_message(text);
        // "0" marks a text message rather than a recording.
        discussion.setIsAudio("0");
        return discussion;
    }

    @Override
    protected void putUploadExtras(Intent intent, BookingDiscussionResultObject discussion) {
        intent.putExtra("UploadImageLocation", 7);
        intent.putExtra("type", TYPE);
        // The uploader receives the booking under "bookingID", not under the "booking_id" key that
        // this screen is opened with.
        intent.putExtra("bookingID", booking_id);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("access_token", access_token);
        intent.putExtra("booking_num", booking_num);
        intent.putExtra("booking_status", booking_status);
        intent.putExtra("booking_address", booking_address);
        intent.putExtra("discussion_id", discussion_id);
    }
}
