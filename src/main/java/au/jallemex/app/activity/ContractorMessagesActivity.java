package au.jallemex.app.activity;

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
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.service.UploadImageService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The field worker's messages with the office, kept in the ContractorDiscussion table. A new
 * message is sent by UploadImageService (location 5), which puts the answer back on this screen.
 */
public class ContractorMessagesActivity extends BaseActivity {

    private static final String TYPE = "contractor";

    public boolean isDiscussionSend = false;
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<String> list = new ArrayList<>();
    public ArrayList<ContractorDiscussion> ContractorDiscussionsList = new ArrayList<>();
    public DiscussionBookingActivity.AudioRecorder mAudioRecorder = new DiscussionBookingActivity.AudioRecorder();
    public DiscussionImagesListAdapter discussionImagesListAdapter;
    public ContractorMessagesAdapter contractorMessagesAdapter;
    public RecyclerView listDiscussion;
    public GridView gvPhotoToSend;
    public TextView tvParticipantsNames;
    public View llNoData, rl_audio_send_container;
    View ll_comment_to_send, tv_retry;
    EditText et_comment;

    /**
     * One row a message: the author and the text.
     */
    public static class ContractorMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ContractorDiscussion> messages;

        public ContractorMessagesAdapter(List<ContractorDiscussion> messages) {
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
            ContractorDiscussion message = messages.get(position);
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

        tvParticipantsNames = findViewById(R.id.tv_participants_names);
        llNoData = findViewById(R.id.ll_no_data);
        listDiscussion = findViewById(R.id.rv_discussion);
        gvPhotoToSend = findViewById(R.id.gv_photo_to_send);
        rl_audio_send_container = findViewById(R.id.rl_audio_send_container);
        ll_comment_to_send = findViewById(R.id.ll_comment_to_send);
        tv_retry = findViewById(R.id.tv_retry);
        et_comment = findViewById(R.id.et_comment);
        findViewById(R.id.ta_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView rvParticipants = findViewById(R.id.rv_participants);
        rvParticipants.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        discussionImagesListAdapter = new DiscussionImagesListAdapter(list, this);
        rvParticipants.setAdapter(discussionImagesListAdapter);
        listDiscussion.setLayoutManager(new LinearLayoutManager(this));
        contractorMessagesAdapter = new ContractorMessagesAdapter(ContractorDiscussionsList);
        listDiscussion.setAdapter(contractorMessagesAdapter);

        try {
            ContractorDiscussionsList.addAll(MainApplication.contractorDiscussionDao.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        refreshList();

        findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = et_comment.getText().toString().trim();
                if (message.equalsIgnoreCase("") && imagePaths.isEmpty()) {
                    return;
                }
                ContractorDiscussion discussion = new ContractorDiscussion();
                discussion.setUser_message(message);
                discussion.setIsAudio("0");
                discussion.setCreated(new Date());
                if (MainApplication.getLoginUser() != null) {
                    discussion.setUser_id(MainApplication.getLoginUser().getUser_id());
                    discussion.setUsername(MainApplication.getLoginUser().getUsername());
                    discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                }
                send(discussion, new ArrayList<>(imagePaths));
            }
        });
    }

    private void send(ContractorDiscussion discussion, ArrayList<String> images) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        tv_retry.setVisibility(View.GONE);
        ll_comment_to_send.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UploadImageService.class);
        intent.putExtra("UploadImageLocation", 5);
        intent.putExtra("discussion", discussion);
        intent.putStringArrayListExtra("imagePaths", images);
        intent.putExtra("contractorID", discussion.getUser_id());
        intent.putExtra("type", TYPE);
        ContextCompat.startForegroundService(this, intent);
    }

    private void refreshList() {
        contractorMessagesAdapter.notifyDataSetChanged();
        boolean empty = ContractorDiscussionsList.isEmpty();
        llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
        listDiscussion.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            listDiscussion.scrollToPosition(contractorMessagesAdapter.getItemCount() - 1);
        }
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
    public void ShowLinearLayoutRetryCommentToSend(final ContractorDiscussion discussion, final ArrayList<String> images, final int contractorId, final int requestNumber) {
        tv_retry.setVisibility(View.VISIBLE);
        tv_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadedImage.deleteUploadedImagesByObjectID(contractorId, requestNumber);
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
