package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;

import java.util.ArrayList;

/**
 * The discussion of one complaint ("complaintID") with the office. A new message is sent by
 * UploadImageService (location 3), which puts the answer back on this screen.
 */
public class ComplaintMessagesActivity extends ChatScreenActivity<BookingDiscussionResultObject> {

    private static final String TYPE = "complaint";

    public int complaintID;
    public String userName, businessName;
    public ArrayList<BookingDiscussionResultObject> allDiscussionBooking = new ArrayList<>();
    public RecyclerView.Adapter<RecyclerView.ViewHolder> complaintDiscussionAdapter;
    public RecyclerView complaintDiscussionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        complaintID = getIntent().getIntExtra("complaintID", 0);
        cb_notify_customer.setVisibility(android.view.View.VISIBLE);

        complaintDiscussionList = messageList;
        complaintDiscussionAdapter = new ImageDiscussionRecyclerViewAdapter(allDiscussionBooking);
        setUpList(allDiscussionBooking, complaintDiscussionAdapter);

        loadDiscussion(complaintID, TYPE);
    }

    @Override
    protected BookingDiscussionResultObject newMessage(String text) {
        return newBookingMessage(text, cb_notify_customer.isChecked());
    }

    /**
     * A text message from the signed-in user, as the booking and complaint discussions send it;
     * with notifyCustomer, the same text is offered as an SMS to the customer once it is sent.
     */
    static BookingDiscussionResultObject newBookingMessage(String text, boolean notifyCustomer) {
        BookingDiscussionResultObject discussion = new BookingDiscussionResultObject();
        discussion.setUser_message(text);
        discussion.setNotifyCustomer(notifyCustomer ? 1 : 0);
        discussion.setIsAudio("0");
        if (MainApplication.getLoginUser() != null) {
            discussion.setUser_id(MainApplication.getLoginUser().getUser_id());
            discussion.setUsername(MainApplication.getLoginUser().getUsername());
            discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
        }
        return discussion;
    }

    @Override
    protected void putUploadExtras(Intent intent, BookingDiscussionResultObject discussion) {
        intent.putExtra("UploadImageLocation", 3);
        intent.putExtra("complaintID", complaintID);
        intent.putExtra("type", TYPE);
    }

    @Override
    protected void showDiscussion(BookingDiscussionResponse response) {
        showMessages(response.getResult());
    }
}
