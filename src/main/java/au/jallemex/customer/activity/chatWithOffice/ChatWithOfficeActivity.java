/*
 * Reads the customer and company details from the Intent extras and fills the header from them. It
 * hands a message list and OfficeMessagesAdapter to ChatScreenActivity through setUpList, then
 * calls refreshList. The base screen calls newMessage to build an outgoing text message, and
 * putUploadExtras to fill the Intent for the upload service with location 8, type "office" and the
 * customer's credentials. allDiscussionBooking is the one list shared by the adapter and the base
 * screen.
 */
package au.jallemex.customer.activity.chatWithOffice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.ChatScreenActivity;
import au.jallemex.app.activity.DiscussionBookingActivity;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's chat with the office of the company ("company_name"), signed in with
 * "customer_id" and "access_token". A new message is sent by UploadImageService (location 8),
 * which puts the answer back on this screen.
 */
public class ChatWithOfficeActivity extends ChatScreenActivity<ChatWithOfficeResultObject> {

    /**
     * Sent as the "type" extra of every upload from this screen.
     */
    private static final String TYPE = "office";
    /**
     * The object id UploadImageService gives the stored rows of office chat messages.
     */
    private static final int OFFICE_CHAT_OBJECT_ID = -10;

    /**
     * customer_id is 0 when the extra is missing.
     */
    int customer_id;
    String access_token, mobile, phone, company_name, company_avatar;
    public ArrayList<ChatWithOfficeResultObject> allDiscussionBooking = new ArrayList<>();
    public DiscussionBookingActivity.AudioRecorder audioRecorder = new DiscussionBookingActivity.AudioRecorder();
    public DiscussionImagesListAdapter adapter;
    public OfficeMessagesAdapter easyAdapter;
    public RecyclerView bookingDiscussionList;
    public TextView txtPhone, ta_back;
    public View llRemove;

    /**
     * One row a message: the author and the text.
     */
    public static class OfficeMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The adapter keeps the list it is given rather than a copy, so changes to
         * allDiscussionBooking show once the adapter is notified.
         */
        private final List<ChatWithOfficeResultObject> messages;

        public OfficeMessagesAdapter(List<ChatWithOfficeResultObject> messages) {
            this.messages = messages;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the platform's two-line item layout: text1 holds the author and text2 the
            // message.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // The holder is an anonymous subclass because RecyclerView.ViewHolder is abstract, so
            // both text views are looked up again on every bind.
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
        customer_id = getIntent().getIntExtra("customer_id", 0);
        access_token = getIntent().getStringExtra("access_token");
        mobile = getIntent().getStringExtra("mobile");
        phone = getIntent().getStringExtra("phone");
        company_name = getIntent().getStringExtra("company_name");
        company_avatar = getIntent().getStringExtra("company_avatar");

        txtPhone = findViewById(R.id.txt_phone);
        ta_back = findViewById(R.id.ta_back);
        llRemove = findViewById(R.id.ll_remove);
        tvParticipantsNames.setText(company_name);
        // The mobile number is preferred; phone is used when mobile is null or empty. The line is
        // hidden when the resulting text is empty.
        txtPhone.setText(mobile != null && !mobile.equalsIgnoreCase("") ? mobile : phone);
        txtPhone.setVisibility(txtPhone.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // The avatar is added to the inherited list before setUpParticipants runs; a missing
        // avatar leaves the list as it was.
        if (company_avatar != null) {
            list.add(company_avatar);
        }
        adapter = setUpParticipants();
        bookingDiscussionList = messageList;
        easyAdapter = new OfficeMessagesAdapter(allDiscussionBooking);
        // The list and adapter are set up before refreshList, which fills them.
        setUpList(allDiscussionBooking, easyAdapter);
        refreshList();
    }

    @Override
    protected ChatWithOfficeResultObject newMessage(String text) {
        ChatWithOfficeResultObject discussion = new ChatWithOfficeResultObject();
        discussion.setUser_message(text);
        // A message built from typed text is marked with the audio flag "0".
        discussion.setIsAudio("0");
        return discussion;
    }

    @Override
    protected void putUploadExtras(Intent intent, ChatWithOfficeResultObject discussion) {
        // Location 8 tells UploadImageService that the upload belongs to the office chat.
        intent.putExtra("UploadImageLocation", 8);
        intent.putExtra("type", TYPE);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("access_token", access_token);
        intent.putExtra("mobile", mobile);
        intent.putExtra("phone", phone);
        intent.putExtra("company_name", company_name);
        intent.putExtra("company_avatar", company_avatar);
    }

    /**
     * The office chat has one thread: its stored rows have the object id OFFICE_CHAT_OBJECT_ID.
     */
    public void ShowLinearLayoutRetryCommentToSend(ChatWithOfficeResultObject discussion, ArrayList<String> images, int requestNumber) {
        // Passes the fixed object id, so retry rows match the stored office chat rows.
        ShowLinearLayoutRetryCommentToSend(discussion, images, OFFICE_CHAT_OBJECT_ID, requestNumber);
    }
}
