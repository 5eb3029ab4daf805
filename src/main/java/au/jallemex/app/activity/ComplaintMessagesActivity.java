package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.service.UploadImageService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * The discussion of one complaint ("complaintID") with the office. A new message is sent by
 * UploadImageService (location 3), which puts the answer back on this screen.
 */
public class ComplaintMessagesActivity extends BaseActivity {

    private static final String TYPE = "complaint";

    public int complaintID;
    public String userName, businessName;
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<BookingDiscussionResultObject> allDiscussionBooking = new ArrayList<>();
    public RecyclerView.Adapter<RecyclerView.ViewHolder> complaintDiscussionAdapter;
    public RecyclerView complaintDiscussionList;
    public GridView gvPhotoToSend;
    View llNoData, ll_comment_to_send, tv_retry;
    EditText et_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);
        complaintID = getIntent().getIntExtra("complaintID", 0);

        llNoData = findViewById(R.id.ll_no_data);
        complaintDiscussionList = findViewById(R.id.rv_discussion);
        gvPhotoToSend = findViewById(R.id.gv_photo_to_send);
        ll_comment_to_send = findViewById(R.id.ll_comment_to_send);
        tv_retry = findViewById(R.id.tv_retry);
        et_comment = findViewById(R.id.et_comment);
        findViewById(R.id.ta_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        complaintDiscussionList.setLayoutManager(new LinearLayoutManager(this));
        complaintDiscussionAdapter = new ImageDiscussionRecyclerViewAdapter(allDiscussionBooking);
        complaintDiscussionList.setAdapter(complaintDiscussionAdapter);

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

        loadDiscussion();
    }

    private void send(BookingDiscussionResultObject discussion, ArrayList<String> images) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        tv_retry.setVisibility(View.GONE);
        ll_comment_to_send.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UploadImageService.class);
        intent.putExtra("UploadImageLocation", 3);
        intent.putExtra("discussion", discussion);
        intent.putStringArrayListExtra("imagePaths", images);
        intent.putExtra("complaintID", complaintID);
        intent.putExtra("type", TYPE);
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
                    final BookingDiscussionResponse response = RequestWrapper.getDiscussionBookingByPageNumber(complaintID, TYPE, 1);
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
        allDiscussionBooking.clear();
        if (response.getResult() != null) {
            allDiscussionBooking.addAll(response.getResult());
        }
        refreshList();
    }

    private void refreshList() {
        complaintDiscussionAdapter.notifyDataSetChanged();
        boolean empty = allDiscussionBooking.isEmpty();
        llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
        complaintDiscussionList.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            complaintDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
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
    public void ShowLinearLayoutRetryCommentToSend(final BookingDiscussionResultObject discussion, final ArrayList<String> images, final int id, final int requestNumber) {
        tv_retry.setVisibility(View.VISIBLE);
        tv_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadedImage.deleteUploadedImagesByObjectID(id, requestNumber);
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
