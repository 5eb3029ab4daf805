/*
 * Fetches the worker's conversations on a background thread and swaps them into a list on the UI
 * thread, and a BaseAdapter draws each one as a two-line row. The first line is an office title or
 * the booking's number and address, with the unread count added when above zero; the second is the
 * decoded last message. A tap opens the office chat or the booking's discussion for a result. The
 * list reloads on every resume and again when a chat reports a sent message.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages tab of the dashboard's bottom bar: the worker's conversations that the server holds
 * (the office chat, then each booking's discussion), each with its unread messages, opening its
 * chat screen. UploadImageService tells it directly, through onActivityResult (on its own
 * thread), when a message has been sent, and the list loads again.
 */
public class BottomBarMessagesActivity extends BaseActivity {

    /**
     * Read by the adapter and changed only inside the UI-thread runnable of load, so the list and
     * the adapter never disagree mid-layout.
     */
    final List<BookingDiscussionResultObject> conversations = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_bar_messages);
        ListView lv_conversations = findViewById(R.id.lv_conversations);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return conversations.size();
            }

            @Override
            public Object getItem(int position) {
                return conversations.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are, since every row has the same two_line_row
                // layout.
                View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_row, parent, false);
                BookingDiscussionResultObject conversation = conversations.get(position);
                // Type "contractor" marks the office chat; any other type is a booking discussion
                // named by its number and address.
                String title = "contractor".equals(conversation.getType()) ? getString(R.string.messages_office)
                        : conversation.getBokNumForChatList() + "  " + conversation.getBokAddressForChatList();
                ((TextView) view.findViewById(R.id.tv_title)).setText(conversation.getUnread() > 0
                        ? getString(R.string.messages_unread, title, conversation.getUnread()) : title);
                ((TextView) view.findViewById(R.id.tv_value)).setText(conversation.getUser_message() == null ? ""
                        : Utils.decodeRequestObjects(conversation.getUser_message()));
                return view;
            }
        };
        lv_conversations.setAdapter(adapter);
        lv_conversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookingDiscussionResultObject conversation = conversations.get(position);
                Intent intent;
                if ("contractor".equals(conversation.getType())) {
                    intent = new Intent(BottomBarMessagesActivity.this, ContractorMessagesActivity.class);
                } else {
                    intent = new Intent(BottomBarMessagesActivity.this, DiscussionBookingActivity.class);
                    intent.putExtra("type", conversation.getType());
                    intent.putExtra("type_id", conversation.getType_id());
                }
                // The request code is not checked later; onActivityResult looks only at the result
                // and its isDiscussionSend flag.
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * The conversations load again each time the tab shows, so that those just read lose their
     * count.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after a chat screen closes, so a sent message can cause a second load
        // alongside the one from onActivityResult.
        load();
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The copy is built off the UI thread, so the shown list is replaced in one step
                // and never appears half-filled.
                final List<BookingDiscussionResultObject> loaded = new ArrayList<>(Utils.Messages.INSTANCE.getConversations());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        conversations.clear();
                        conversations.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent or a missing flag, which defaults to false, leaves the list as it is.
        if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("isDiscussionSend", false)) {
            load();
        }
    }
}
