/*
 * Shows the field worker's messages with the office in a two-line list and sends new ones through
 * the shared chat screen. The list first shows what the local table already holds. When online, a
 * background thread then fetches the server's messages, saves each one to the table and redraws
 * from the table on the UI thread. Sending builds a text message stamped with the signed-in user
 * and the current time, and gives UploadImageService location 5 with the sender's id.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorDiscussion;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The field worker's messages with the office, loaded from the server into the ContractorDiscussion
 * table. A new message is sent by UploadImageService (location 5), which puts the answer back on
 * this screen.
 */
public class ContractorMessagesActivity extends ChatScreenActivity<ContractorDiscussion> {

    /**
     * The discussion type sent to UploadImageService with each message.
     */
    private static final String TYPE = "contractor";

    public ArrayList<ContractorDiscussion> ContractorDiscussionsList = new ArrayList<>();
    public DiscussionBookingActivity.AudioRecorder mAudioRecorder = new DiscussionBookingActivity.AudioRecorder();
    public DiscussionImagesListAdapter discussionImagesListAdapter;
    public ContractorMessagesAdapter contractorMessagesAdapter;
    public RecyclerView listDiscussion;

    /**
     * One row a message: the author and the text.
     */
    public static class ContractorMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The same list object the activity hands to setUpList, so the replacements made by
         * showMessages reach this adapter before it is notified.
         */
        private final List<ContractorDiscussion> messages;

        public ContractorMessagesAdapter(List<ContractorDiscussion> messages) {
            this.messages = messages;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough; the two text views
            // are found by the platform ids of simple_list_item_2 on each bind.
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

        discussionImagesListAdapter = setUpParticipants();
        listDiscussion = messageList;
        contractorMessagesAdapter = new ContractorMessagesAdapter(ContractorDiscussionsList);
        // Must come before showStoredMessages, which clears and refills this list and then
        // notifies this adapter.
        setUpList(ContractorDiscussionsList, contractorMessagesAdapter);

        // Stored messages are shown at once, so the screen has content offline or while the
        // request runs.
        showStoredMessages();
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<ContractorDiscussion> loaded = RequestWrapper.getContractorDiscussions();
                    try {
                        // A null result skips the loop but still leads to the redraw. A failing
                        // save ends the loop, leaving the later messages unsaved, and the redraw
                        // still runs.
                        for (int i = 0; loaded != null && i < loaded.size(); i++) {
                            MainApplication.contractorDiscussionDao.createOrUpdate(loaded.get(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // The redraw touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showStoredMessages();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * The messages kept in the table, which holds those the server last listed.
     */
    private void showStoredMessages() {
        try {
            showMessages(MainApplication.contractorDiscussionDao.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected ContractorDiscussion newMessage(String text) {
        ContractorDiscussion discussion = new ContractorDiscussion();
        discussion.setUser_message(text);
        discussion.setIsAudio("0");
        // Stamped locally with the time of sending.
        discussion.setCreated(new Date());
        if (MainApplication.getLoginUser() != null) {
            discussion.setUser_id(MainApplication.getLoginUser().getUser_id());
            discussion.setUsername(MainApplication.getLoginUser().getUsername());
            discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
        }
        return discussion;
    }

    @Override
    protected void putUploadExtras(Intent intent, ContractorDiscussion discussion) {
        intent.putExtra("UploadImageLocation", 5);
        // The sender's id, which newMessage copied from the signed-in user.
        intent.putExtra("contractorID", discussion.getUser_id());
        intent.putExtra("type", TYPE);
    }
}
