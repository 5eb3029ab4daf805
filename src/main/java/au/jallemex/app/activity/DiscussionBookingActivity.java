package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.models.ConversationUserObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The field worker's discussion with the office about one booking ("type" and "type_id"). A new
 * message is sent by UploadImageService (location 4), which puts the answer back on this screen.
 */
public class DiscussionBookingActivity extends ChatScreenActivity<BookingDiscussionResultObject> {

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
    public ArrayList<BookingDiscussionResultObject> allDiscussion = new ArrayList<>();
    public AudioRecorder audioRecorder = new AudioRecorder();
    public DiscussionImagesListAdapter adapter;
    public RecyclerView.Adapter<RecyclerView.ViewHolder> easyAdapter;
    public RecyclerView lv_discussion;
    public View vDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        type_id = getIntent().getIntExtra("type_id", 0);

        vDivider = findViewById(R.id.v_divider);
        adapter = setUpParticipants();
        lv_discussion = messageList;
        easyAdapter = new ImageDiscussionRecyclerViewAdapter(allDiscussion);
        setUpList(allDiscussion, easyAdapter);

        BookingDiscussionResponse response = (BookingDiscussionResponse) getIntent().getSerializableExtra("Discussion");
        if (response != null) {
            showDiscussion(response);
        } else {
            loadDiscussion(type_id, type);
        }
    }

    @Override
    protected BookingDiscussionResultObject newMessage(String text) {
        return ComplaintMessagesActivity.newBookingMessage(text);
    }

    @Override
    protected void putUploadExtras(Intent intent, BookingDiscussionResultObject discussion) {
        intent.putExtra("UploadImageLocation", 4);
        intent.putExtra("type_id", type_id);
        intent.putExtra("type", type);
    }

    @Override
    protected void showDiscussion(BookingDiscussionResponse response) {
        list.clear();
        if (response.getConversation_users() != null) {
            for (ConversationUserObject user : response.getConversation_users()) {
                list.add(user.getAvatar());
            }
        }
        adapter.notifyDataSetChanged();
        showMessages(response.getResult());
    }

    @Override
    protected void refreshList() {
        super.refreshList();
        vDivider.setVisibility(allDiscussion.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
