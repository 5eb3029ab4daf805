package au.jallemex.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.adapter.FullScreenProfileImageAdapter;

import java.util.ArrayList;

/**
 * Full-screen pager over images (arguments "fullSizeImages", "name", "position"). A tap
 * on an image shows or hides the top bar with the counter and the close button.
 */
public class DialogViewImageProfile extends DialogFragment {
    private View ll_top;

    public void setImageTap() {
        if (ll_top != null) {
            ll_top.setVisibility(ll_top.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        ArrayList<String> images = arguments.getStringArrayList("fullSizeImages");
        if (images == null) {
            images = new ArrayList<>();
        }
        int position = arguments.getInt("position", 0);
        View view = View.inflate(getActivity(), R.layout.image_pager_dialog, null);
        showPager(view, new FullScreenProfileImageAdapter(getActivity(), this, images, arguments.getString("name", ""), position), images.size(), position);

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    /**
     * Binds the pager of image_pager_dialog with its "n / total" counter and close button.
     */
    void showPager(View view, FullScreenProfileImageAdapter adapter, final int count, int position) {
        ll_top = view.findViewById(R.id.ll_top);
        ViewPager vp_images = view.findViewById(R.id.vp_images);
        final TextView tv_counter = view.findViewById(R.id.tv_counter);
        vp_images.setAdapter(adapter);
        vp_images.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                tv_counter.setText((page + 1) + " / " + count);
            }
        });
        vp_images.setCurrentItem(position);
        tv_counter.setText((position + 1) + " / " + count);
        view.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }
}
