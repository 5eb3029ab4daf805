/*
 * Runs a booking's chat screen. It shows either a discussion passed in by the caller or one loaded
 * from the server, fills in the participants' avatars, and adds a record button beside the text
 * and photo sending of ChatScreenActivity. AudioRecorder holds at most one MediaRecorder. A first
 * tap on the button starts recording into a cache file, and a second tap stops it and sends the
 * file as an audio message through UploadImageService location 4. Leaving the screen during a
 * recording stops it and deletes its file.
 */
package au.jallemex.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.models.ConversationUserObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The field worker's discussion with the office about one booking ("type" and "type_id"). A new
 * message, of text and photos or a voice recording, is sent by UploadImageService (location 4),
 * which puts the answer back on this screen.
 */
public class DiscussionBookingActivity extends ChatScreenActivity<BookingDiscussionResultObject> {

    /**
     * The voice messages recorded on the chat screens; a recording is deleted once it is sent.
     */
    public static class AudioRecorder {
        /**
         * Null whenever nothing is being recorded; isRecording reads this.
         */
        private MediaRecorder recorder;
        public String path;

        /**
         * Records from the microphone into a new file of the app's cache.
         */
        public void start(Context context) throws IOException {
            // The file name carries the current time in milliseconds, so each recording gets its
            // own file; the path stays set even if the start then fails.
            path = new File(context.getCacheDir(), "audio_" + System.currentTimeMillis() + ".mp3").getPath();
            recorder = new MediaRecorder();
            try {
                // MediaRecorder needs this order: source, output format, encoder, file, prepare,
                // start.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(path);
                recorder.prepare();
                recorder.start();
            } catch (IOException | RuntimeException e) {
                // On failure the recorder is released and cleared, so isRecording stays false and
                // the next tap tries again; the exception still reaches the caller.
                recorder.release();
                recorder = null;
                throw e;
            }
        }

        public boolean isRecording() {
            return recorder != null;
        }

        /**
         * Ends the recording and gives its file.
         */
        public String stop() {
            // Call only while isRecording is true, since recorder is null otherwise.
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example on a stop right after start; the finally still frees the recorder before
            // that exception leaves.
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
            return path;
        }

        public void deleteRecording(String path) {
            if (path != null) {
                // The result of the delete is ignored; a null path does nothing.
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

        cb_notify_customer.setVisibility(View.VISIBLE);
        View tv_record = findViewById(R.id.tv_record);
        tv_record.setVisibility(View.VISIBLE);
        tv_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(DiscussionBookingActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission the tap only asks for it; once it is granted, the
                    // next tap starts recording.
                    ActivityCompat.requestPermissions(DiscussionBookingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 9);
                    return;
                }
                try {
                    if (!audioRecorder.isRecording()) {
                        audioRecorder.start(DiscussionBookingActivity.this);
                        ((TextView) v).setText(R.string.stop_recording);
                        return;
                    }
                    ((TextView) v).setText(R.string.record_audio);
                    // An audio message has empty text, isAudio "1" and the recording's file. It is
                    // sent with no photos, so any pending photos stay for the next text message.
                    BookingDiscussionResultObject message = newMessage("");
                    message.setIsAudio("1");
                    message.setAudioFile(audioRecorder.stop());
                    rl_audio_send_container.setVisibility(View.VISIBLE);
                    send(message, new ArrayList<String>());
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // A discussion passed in by the caller is shown at once without a request; otherwise the
        // first page is loaded by type and type_id.
        BookingDiscussionResponse response = (BookingDiscussionResponse) getIntent().getSerializableExtra("Discussion");
        if (response != null) {
            showDiscussion(response);
        } else {
            loadDiscussion(type_id, type);
        }
    }

    @Override
    protected BookingDiscussionResultObject newMessage(String text) {
        return ComplaintMessagesActivity.newBookingMessage(text, cb_notify_customer.isChecked());
    }

    @Override
    protected void putUploadExtras(Intent intent, BookingDiscussionResultObject discussion) {
        intent.putExtra("UploadImageLocation", 4);
        intent.putExtra("type_id", type_id);
        intent.putExtra("type", type);
        intent.putExtra("audioPath", discussion.getAudioFile());
    }

    @Override
    protected void showDiscussion(BookingDiscussionResponse response) {
        // `list` is the list that the participants adapter from setUpParticipants shows, so it is
        // rebuilt from the conversation users and that adapter is then notified.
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
    public void refreshList() {
        // The divider follows the same empty test that the base class uses for the list.
        super.refreshList();
        vDivider.setVisibility(allDiscussion.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (audioRecorder.isRecording()) {
            // stop may throw when the recording is too short; the exception is caught so the file
            // is still deleted and the screen still finishes being destroyed.
            try {
                audioRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            audioRecorder.deleteRecording(audioRecorder.path);
        }
        super.onDestroy();
    }
}
