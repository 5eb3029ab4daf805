package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.service.UploadImageService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat screen on activity_discussion, with messages of type T. A new message is sent by
 * UploadImageService, which puts the answer back on the screen; the subclass makes the message
 * and gives the service its location and extras.
 */
public abstract class ChatScreenActivity<T extends Serializable> extends BaseActivity {

    public boolean isDiscussionSend = false;
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<String> list = new ArrayList<>();
    public GridView gvPhotoToSend;
    public TextView tvParticipantsNames;
    public View llNoData, rl_audio_send_container;
    protected RecyclerView messageList;
    View ll_comment_to_send, tv_retry;
    EditText et_comment;
    CheckBox cb_notify_customer;
    private List<T> messages;
    private RecyclerView.Adapter<?> messageAdapter;

    /**
     * The message to send with this text.
     */
    protected abstract T newMessage(String text);

    /**
     * The "UploadImageLocation", "type" and the ids that UploadImageService needs for a message.
     */
    protected abstract void putUploadExtras(Intent intent, T discussion);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);

        tvParticipantsNames = findViewById(R.id.tv_participants_names);
        llNoData = findViewById(R.id.ll_no_data);
        messageList = findViewById(R.id.rv_discussion);
        gvPhotoToSend = findViewById(R.id.gv_photo_to_send);
        rl_audio_send_container = findViewById(R.id.rl_audio_send_container);
        ll_comment_to_send = findViewById(R.id.ll_comment_to_send);
        tv_retry = findViewById(R.id.tv_retry);
        et_comment = findViewById(R.id.et_comment);
        cb_notify_customer = findViewById(R.id.cb_notify_customer);
        findViewById(R.id.ta_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        messageList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.tv_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ChatScreenActivity.this, Camera2Activity.class), 200);
            }
        });
        findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = et_comment.getText().toString().trim();
                if (message.equalsIgnoreCase("") && imagePaths.isEmpty()) {
                    return;
                }
                send(newMessage(message), new ArrayList<>(imagePaths));
            }
        });
    }

    /**
     * Shows the messages through the adapter.
     */
    protected void setUpList(List<T> messages, RecyclerView.Adapter<?> adapter) {
        this.messages = messages;
        messageAdapter = adapter;
        messageList.setAdapter(adapter);
    }

    /**
     * The participants' avatars ("list") in the top bar.
     */
    protected DiscussionImagesListAdapter setUpParticipants() {
        RecyclerView rvParticipants = findViewById(R.id.rv_participants);
        rvParticipants.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        DiscussionImagesListAdapter adapter = new DiscussionImagesListAdapter(list, this);
        rvParticipants.setAdapter(adapter);
        return adapter;
    }

    /**
     * The photos that the camera screen hands back (a taken one as 999, those picked as RESULT_OK)
     * wait above the text until the message is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && (resultCode == 999 || resultCode == RESULT_OK)) {
            imagePaths.addAll(BeforePhotoBookingDetailsFragment.paths(data));
            gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(imagePaths));
            ll_comment_to_send.setVisibility(imagePaths.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    protected void send(T discussion, ArrayList<String> images) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        tv_retry.setVisibility(View.GONE);
        ll_comment_to_send.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, UploadImageService.class);
        intent.putExtra("discussion", discussion);
        intent.putStringArrayListExtra("imagePaths", images);
        putUploadExtras(intent, discussion);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Loads the first page of the discussion of type and id, then shows it.
     */
    protected void loadDiscussion(final int id, final String type) {
        if (!MainApplication.isConnected) {
            refreshList();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final BookingDiscussionResponse response = RequestWrapper.getDiscussionBookingByPageNumber(id, type, 1);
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

    /**
     * Shows a loaded discussion; the screens that load one override it.
     */
    protected void showDiscussion(BookingDiscussionResponse response) {
        refreshList();
    }

    /**
     * Puts these messages in the list in place of the old ones.
     */
    protected void showMessages(List<? extends T> result) {
        messages.clear();
        if (result != null) {
            messages.addAll(result);
        }
        refreshList();
    }

    public void refreshList() {
        messageAdapter.notifyDataSetChanged();
        boolean empty = messages.isEmpty();
        llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
        messageList.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            messageList.getLayoutManager().scrollToPosition(messages.size() - 1);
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
    public void ShowLinearLayoutRetryCommentToSend(final T discussion, final ArrayList<String> images, final int id, final int requestNumber) {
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
