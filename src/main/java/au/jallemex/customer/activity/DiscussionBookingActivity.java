package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.service.UploadImageService;

import java.util.ArrayList;

/**
 * The customer's discussion about one booking ("booking_id"), signed in with "customer_id" and
 * "access_token". A new message is sent by UploadImageService (location 7), which puts the answer
 * back on this screen.
 */
public class DiscussionBookingActivity extends BaseActivity {

    private static final String TYPE = "booking";

    public int booking_id;
    int customer_id;
    String access_token, booking_num, booking_status, booking_address, discussion_id;
    public String userName, businessName;
    public boolean isDiscussionSend = false;
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<String> list = new ArrayList<>();
    public ArrayList<BookingDiscussionResultObject> allDiscussionBooking = new ArrayList<>();
    public au.jallemex.app.activity.DiscussionBookingActivity.AudioRecorder audioRecorder = new au.jallemex.app.activity.DiscussionBookingActivity.AudioRecorder();
    public DiscussionImagesListAdapter adapter;
    public RecyclerView.Adapter<RecyclerView.ViewHolder> easyAdapter;
    public RecyclerView bookingDiscussionList;
    public GridView gvPhotoToSend;
    public TextView tvParticipantsNames, txtPhone, ta_back, tv_arrow;
    public View llNoData, llRemove, rl_audio_send_container;
    View ll_comment_to_send, tv_retry;
    EditText et_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);
        booking_id = getIntent().getIntExtra("booking_id", 0);
        customer_id = getIntent().getIntExtra("customer_id", 0);
        access_token = getIntent().getStringExtra("access_token");
        booking_num = getIntent().getStringExtra("booking_num");
        booking_status = getIntent().getStringExtra("booking_status");
        booking_address = getIntent().getStringExtra("booking_address");
        discussion_id = getIntent().getStringExtra("discussion_id");

        tvParticipantsNames = findViewById(R.id.tv_participants_names);
        txtPhone = findViewById(R.id.txt_phone);
        ta_back = findViewById(R.id.ta_back);
        tv_arrow = findViewById(R.id.tv_arrow);
        llNoData = findViewById(R.id.ll_no_data);
        llRemove = findViewById(R.id.ll_remove);
        bookingDiscussionList = findViewById(R.id.rv_discussion);
        gvPhotoToSend = findViewById(R.id.gv_photo_to_send);
        rl_audio_send_container = findViewById(R.id.rl_audio_send_container);
        ll_comment_to_send = findViewById(R.id.ll_comment_to_send);
        tv_retry = findViewById(R.id.tv_retry);
        et_comment = findViewById(R.id.et_comment);
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView rvParticipants = findViewById(R.id.rv_participants);
        rvParticipants.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new DiscussionImagesListAdapter(list, this);
        rvParticipants.setAdapter(adapter);
        bookingDiscussionList.setLayoutManager(new LinearLayoutManager(this));
        easyAdapter = new ImageDiscussionRecyclerViewAdapter(allDiscussionBooking);
        bookingDiscussionList.setAdapter(easyAdapter);
        boolean empty = allDiscussionBooking.isEmpty();
        llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
        bookingDiscussionList.setVisibility(empty ? View.GONE : View.VISIBLE);

        findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = et_comment.getText().toString().trim();
                if (message.equalsIgnoreCase("") && imagePaths.isEmpty()) {
                    return;
                }
                BookingDiscussionResultObject discussion = new BookingDiscussionResultObject();
                discussion.setUser_message(message);
                discussion.setIsAudio("0");
                send(discussion, new ArrayList<>(imagePaths));
            }
        });
    }

    private void send(BookingDiscussionResultObject discussion, ArrayList<String> images) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        tv_retry.setVisibility(View.GONE);
        ll_comment_to_send.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UploadImageService.class);
        intent.putExtra("UploadImageLocation", 7);
        intent.putExtra("discussion", discussion);
        intent.putStringArrayListExtra("imagePaths", images);
        intent.putExtra("type", TYPE);
        intent.putExtra("bookingID", booking_id);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("access_token", access_token);
        intent.putExtra("booking_num", booking_num);
        intent.putExtra("booking_status", booking_status);
        intent.putExtra("booking_address", booking_address);
        intent.putExtra("discussion_id", discussion_id);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Nothing is left to send: the pending attachments and the retry bar go away.
     */
    public void HideLinearLayoutCommentToSend() {
        ll_comment_to_send.setVisibility(View.GONE);
        tv_retry.setVisibility(View.GONE);
    }

    /**
     * A message could not be sent: the retry bar sends it again with its images, as a new request
     * in place of the failed one.
     */
    public void ShowLinearLayoutRetryCommentToSend(final BookingDiscussionResultObject discussion, final ArrayList<String> images, final int bookingId, final int requestNumber) {
        tv_retry.setVisibility(View.VISIBLE);
        tv_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadedImage.deleteUploadedImagesByObjectID(bookingId, requestNumber);
                send(discussion, images == null ? new ArrayList<String>() : images);
            }
        });
    }

    public void restComment() {
        et_comment.setText("");
        imagePaths.clear();
        gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(imagePaths));
    }
}
