package au.jallemex.customer.activity.chatWithOffice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.DiscussionBookingActivity;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.service.UploadImageService;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's chat with the office of the company ("company_name"), signed in with
 * "customer_id" and "access_token". A new message is sent by UploadImageService (location 8),
 * which puts the answer back on this screen.
 */
public class ChatWithOfficeActivity extends BaseActivity {

    private static final String TYPE = "office";
    /**
     * The object id UploadImageService gives the stored rows of office chat messages.
     */
    private static final int OFFICE_CHAT_OBJECT_ID = -10;

    int customer_id;
    String access_token, mobile, phone, company_name, company_avatar;
    public boolean isDiscussionSend = false;
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<String> list = new ArrayList<>();
    public ArrayList<ChatWithOfficeResultObject> allDiscussionBooking = new ArrayList<>();
    public DiscussionBookingActivity.AudioRecorder audioRecorder = new DiscussionBookingActivity.AudioRecorder();
    public DiscussionImagesListAdapter adapter;
    public OfficeMessagesAdapter easyAdapter;
    public RecyclerView bookingDiscussionList;
    public GridView gvPhotoToSend;
    public TextView tvParticipantsNames, txtPhone, ta_back;
    public View llNoData, llRemove, rl_audio_send_container;
    View ll_comment_to_send, tv_retry;
    EditText et_comment;

    /**
     * One row a message: the author and the text.
     */
    public static class OfficeMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ChatWithOfficeResultObject> messages;

        public OfficeMessagesAdapter(List<ChatWithOfficeResultObject> messages) {
            this.messages = messages;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChatWithOfficeResultObject message = messages.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(message.getUsername());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(message.getUser_message());
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);
        customer_id = getIntent().getIntExtra("customer_id", 0);
        access_token = getIntent().getStringExtra("access_token");
        mobile = getIntent().getStringExtra("mobile");
        phone = getIntent().getStringExtra("phone");
        company_name = getIntent().getStringExtra("company_name");
        company_avatar = getIntent().getStringExtra("company_avatar");

        tvParticipantsNames = findViewById(R.id.tv_participants_names);
        txtPhone = findViewById(R.id.txt_phone);
        ta_back = findViewById(R.id.ta_back);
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
        tvParticipantsNames.setText(company_name);
        txtPhone.setText(mobile != null && !mobile.equalsIgnoreCase("") ? mobile : phone);
        txtPhone.setVisibility(txtPhone.getText().length() > 0 ? View.VISIBLE : View.GONE);

        RecyclerView rvParticipants = findViewById(R.id.rv_participants);
        rvParticipants.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (company_avatar != null) {
            list.add(company_avatar);
        }
        adapter = new DiscussionImagesListAdapter(list, this);
        rvParticipants.setAdapter(adapter);
        bookingDiscussionList.setLayoutManager(new LinearLayoutManager(this));
        easyAdapter = new OfficeMessagesAdapter(allDiscussionBooking);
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
                ChatWithOfficeResultObject discussion = new ChatWithOfficeResultObject();
                discussion.setUser_message(message);
                discussion.setIsAudio("0");
                send(discussion, new ArrayList<>(imagePaths));
            }
        });
    }

    private void send(ChatWithOfficeResultObject discussion, ArrayList<String> images) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        tv_retry.setVisibility(View.GONE);
        ll_comment_to_send.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UploadImageService.class);
        intent.putExtra("UploadImageLocation", 8);
        intent.putExtra("discussion", discussion);
        intent.putStringArrayListExtra("imagePaths", images);
        intent.putExtra("type", TYPE);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("access_token", access_token);
        intent.putExtra("mobile", mobile);
        intent.putExtra("phone", phone);
        intent.putExtra("company_name", company_name);
        intent.putExtra("company_avatar", company_avatar);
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
    public void ShowLinearLayoutRetryCommentToSend(final ChatWithOfficeResultObject discussion, final ArrayList<String> images, final int requestNumber) {
        tv_retry.setVisibility(View.VISIBLE);
        tv_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadedImage.deleteUploadedImagesByObjectID(OFFICE_CHAT_OBJECT_ID, requestNumber);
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
