package au.jallemex.app.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.FullScreenProfileImageAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Image;

import java.util.ArrayList;

/**
 * Full-screen pager over the booking images, opened at the tapped one. Local images load from
 * their file, the others from the server's photo path.
 */
public class DialogViewImage extends DialogViewImageProfile {

    public static DialogViewImage newInstanceOFDialogViewImage(int position, String imagePath, ArrayList<Image> images, String title) {
        DialogViewImage dialog = new DialogViewImage();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        arguments.putSerializable("images", images);
        arguments.putString("name", title);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int position = requireArguments().getInt("position");
        String title = requireArguments().getString("name");
        ArrayList<Image> images = (ArrayList<Image>) requireArguments().getSerializable("images");
        ArrayList<String> paths = new ArrayList<>();
        if (images != null) {
            for (Image image : images) {
                if (!image.getIslocal()) {
                    paths.add(Utils.getLink(RequestWrapper.PHOTO_PATH, image.getImagePath()));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    paths.add(image.getImagePath());
                } else {
                    paths.add("file://" + image.getImagePath());
                }
            }
        }
        View view = View.inflate(getActivity(), R.layout.image_pager_dialog, null);
        showPager(view, new FullScreenProfileImageAdapter(getActivity(), this, paths, title != null ? title : "", position), paths.size(), position);

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }
}
