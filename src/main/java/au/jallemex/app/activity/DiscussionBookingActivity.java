package au.jallemex.app.activity;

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
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.models.ConversationUserObject;
import au.jallemex.app.service.UploadImageService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

/**
 * The field worker's discussion with the office about one booking ("type" and "type_id"). A new
 * message is sent by UploadImageService (location 4), which puts the answer back on this screen.
 */
public class DiscussionBookingActivity extends BaseActivity {

    /**
     * The voice messages recorded on the chat screens; a recording is deleted once it is sent.
     */
    public static class AudioRecorder {
        public void deleteRecording(String path) {
            if (path != null) {
                new File(path).delete();
            }
        }
    }

    public String type;
    public int type_id;
    public String userName, businessName;
    public boolean isDiscussionSend = false;
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<String> list = new ArrayList<>();
    public ArrayList<BookingDiscussionResultObject> allDiscussion = new ArrayList<>();
    public AudioRecorder audioRecorder = new AudioRecorder();
    public DiscussionImagesListAdapter adapter;
    public RecyclerView.Adapter<RecyclerView.ViewHolder> easyAdapter;
    public RecyclerView lv_discussion;
    public GridView gvPhotoToSend;
    public TextView tvParticipantsNames;
    public View llNoData, vDivider, rl_audio_send_container;
    View ll_comment_to_send, tv_retry;
    EditText et_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);
        type = getIntent().getStringExtra("type");
        type_id = getIntent().getIntExtra("type_id", 0);

        tvParticipantsNames = findViewById(R.id.tv_participants_names);
        vDivider = findViewById(R.id.v_divider);
        llNoData = findViewById(R.id.ll_no_data);
        lv_discussion = findViewById(R.id.rv_discussion);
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
        adapter = new DiscussionImagesListAdapter(list, this);
        rvParticipants.setAdapter(adapter);
        lv_discussion.setLayoutManager(new LinearLayoutManager(this));
        easyAdapter = new ImageDiscussionRecyclerViewAdapter(allDiscussion);
        lv_discussion.setAdapter(easyAdapter);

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
                if (MainApplication.getLoginUser() != null) {
                    discussion.setUser_id(MainApplication.getLoginUser().getUser_id());
                    discussion.setUsername(MainApplication.getLoginUser().getUsername());
                    discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                }
                send(discussion, new ArrayList<>(imagePaths));
            }
        });

        BookingDiscussionResponse response = (BookingDiscussionResponse) getIntent().getSerializableExtra("Discussion");
        if (response != null) {
            showDiscussion(response);
        } else {
            loadDiscussion();
        }
    }

    private void send(BookingDiscussionResultObject discussion, ArrayList<String> images) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        tv_retry.setVisibility(View.GONE);
        ll_comment_to_send.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UploadImageService.class);
        intent.putExtra("UploadImageLocation", 4);
        intent.putExtra("discussion", discussion);
        intent.putStringArrayListExtra("imagePaths", images);
        intent.putExtra("type_id", type_id);
        intent.putExtra("type", type);
        ContextCompat.startForegroundService(this, intent);
    }

    private void loadDiscussion() {
        if (!MainApplication.isConnected) {
            refreshList();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final BookingDiscussionResponse response = RequestWrapper.getDiscussionBookingByPageNumber(type_id, type, 1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (response != null && response.getAuthrezed()) {
                                showDiscussion(response);
                            } else {
                                refreshList();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    private void showDiscussion(BookingDiscussionResponse response) {
        allDiscussion.clear();
        if (response.getResult() != null) {
            allDiscussion.addAll(response.getResult());
        }
        list.clear();
        if (response.getConversation_users() != null) {
            for (ConversationUserObject user : response.getConversation_users()) {
                list.add(user.getAvatar());
            }
        }
        adapter.notifyDataSetChanged();
        refreshList();
    }

    private void refreshList() {
        easyAdapter.notifyDataSetChanged();
        boolean empty = allDiscussion.isEmpty();
        llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
        vDivider.setVisibility(empty ? View.GONE : View.VISIBLE);
        lv_discussion.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            lv_discussion.getLayoutManager().scrollToPosition(allDiscussion.size() - 1);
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
    public void ShowLinearLayoutRetryCommentToSend(final BookingDiscussionResultObject discussion, final ArrayList<String> images, final int typeId, final int requestNumber) {
        tv_retry.setVisibility(View.VISIBLE);
        tv_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadedImage.deleteUploadedImagesByObjectID(typeId, requestNumber);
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
