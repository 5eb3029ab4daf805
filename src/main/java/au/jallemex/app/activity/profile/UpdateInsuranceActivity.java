package au.jallemex.app.activity.profile;

import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.respone.profile.Attachments;

import java.util.ArrayList;

/**
 * Updates the field worker's insurance with its photos: imgsPath are the photos shown, attachments the
 * ones the server holds, in the same order.
 */
public class UpdateInsuranceActivity extends BaseActivity {

    ArrayList<String> imgsPath = new ArrayList<>();
    ArrayList<Attachments> attachments = new ArrayList<>();

    /**
     * Removes the photo at position from the grid.
     */
    public void updateGridView(int position) {
        if (position >= 0 && position < imgsPath.size()) {
            imgsPath.remove(position);
        }
    }

    /**
     * The server deleted the attachment: it goes from the grid and from the held attachments.
     */
    public void updateGridViewAndRemoveFromList(int position, int attachmentId) {
        updateGridView(position);
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).getAttachment_id() == attachmentId) {
                attachments.remove(i);
                break;
            }
        }
    }
}
