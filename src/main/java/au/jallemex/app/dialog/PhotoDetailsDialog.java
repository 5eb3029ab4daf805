package au.jallemex.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a photo: its tag (from the synced image tags), the service it belongs to and a
 * comment. The details go back to the caller, which keeps them with the image.
 */
public class PhotoDetailsDialog extends DialogFragment {
    private ArrayList<BookingService> services;
    private SaveImageDetailsCallBack callBack;

    public interface SaveImageDetailsCallBack {
        void onSave(ImageRequestObjectBookingDetails objectBookingDetails);
    }

    public static PhotoDetailsDialog newInstance(String from, ArrayList<BookingService> services, SaveImageDetailsCallBack callBack) {
        PhotoDetailsDialog dialog = new PhotoDetailsDialog();
        dialog.services = services;
        dialog.callBack = callBack;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.photo_details_dialog, null);
        final Spinner sp_tag = view.findViewById(R.id.sp_tag);
        final Spinner sp_service = view.findViewById(R.id.sp_service);
        final EditText ed_comment = view.findViewById(R.id.ed_comment);

        final List<ImageTag> tags = ImageTag.getAllImageTags();
        List<String> tagNames = new ArrayList<>();
        for (ImageTag tag : tags) {
            tagNames.add(tag.getName());
        }
        sp_tag.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tagNames));
        List<String> serviceNames = new ArrayList<>();
        if (services != null) {
            for (BookingService service : services) {
                serviceNames.add(service.getService_name());
            }
        }
        sp_service.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, serviceNames));
        sp_service.setVisibility(serviceNames.isEmpty() ? View.GONE : View.VISIBLE);

        TextView tv_submit = view.findViewById(R.id.tv_submit);
        tv_submit.setText(R.string.save);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageRequestObjectBookingDetails details = new ImageRequestObjectBookingDetails();
                int tagPosition = sp_tag.getSelectedItemPosition();
                if (tagPosition >= 0 && tagPosition < tags.size()) {
                    details.setImageType(tags.get(tagPosition).getId());
                    details.setImageTypeName(tags.get(tagPosition).getName());
                }
                int servicePosition = sp_service.getSelectedItemPosition();
                if (services != null && servicePosition >= 0 && servicePosition < services.size()) {
                    details.setService(services.get(servicePosition).getServiceID());
                    details.setServiceName(services.get(servicePosition).getService_name());
                }
                details.setComment(ed_comment.getText().toString().trim());
                if (callBack != null) {
                    callBack.onSave(details);
                }
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
