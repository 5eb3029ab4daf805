package au.jallemex.app.activity.profile;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.Attachments;

import java.util.ArrayList;

/**
 * A licence or insurance policy of the profile with its photos in a grid. imgsPath are the photos
 * shown, attachments the ones the server holds, in the same order: attachments is the document's
 * own list in the profile, so a deleted photo leaves the profile too.
 */
public abstract class PhotoGridActivity extends BaseActivity {

    ArrayList<String> imgsPath = new ArrayList<>();
    ArrayList<Attachments> attachments = new ArrayList<>();
    BaseAdapter adapter;

    /**
     * Shows the document's name and its photos with the grid's adapter.
     */
    void showPhotos(String title, ArrayList<Attachments> held, BaseAdapter gridAdapter) {
        setContentView(R.layout.activity_update_photos);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        attachments = held;
        for (Attachments attachment : held) {
            imgsPath.add(Utils.getLink(RequestWrapper.FILES_SERVER_PATH, attachment.getFile()));
        }
        adapter = gridAdapter;
        ((GridView) findViewById(R.id.gv_photos)).setAdapter(adapter);
    }

    /**
     * Removes the photo at position from the grid. The adapters may call this from their request
     * thread.
     */
    public void updateGridView(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < imgsPath.size()) {
                    imgsPath.remove(position);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The server deleted the attachment: it goes from the grid and from the held attachments.
     */
    public void updateGridViewAndRemoveFromList(final int position, final int attachmentId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < attachments.size(); i++) {
                    if (attachments.get(i).getAttachment_id() == attachmentId) {
                        attachments.remove(i);
                        break;
                    }
                }
                updateGridView(position);
            }
        });
    }
}
