package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Booking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Offers to navigate to the booking address, in Google Maps or Waze, or in any map app.
 */
public class NavigateBookingDetailsDialog extends DialogFragment {
    private Booking booking;

    public static NavigateBookingDetailsDialog getInstance(Booking booking) {
        NavigateBookingDetailsDialog dialog = new NavigateBookingDetailsDialog();
        dialog.booking = booking;
        Bundle arguments = new Bundle();
        arguments.putInt("booking_id", booking.getId());
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the fragment reads the booking again by the id it was given.
        if (booking == null) {
            booking = Booking.getByID(requireArguments().getInt("booking_id"));
        }
        View view = View.inflate(getActivity(), R.layout.choice_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.navigate_title);
        ((TextView) view.findViewById(R.id.tv_message)).setText(booking.getBooking_address());
        String latLon = booking.getLat() + "," + booking.getLon();
        LinearLayout ll_options = view.findViewById(R.id.ll_options);
        addOption(ll_options, R.string.google_maps, "google.navigation:q=" + latLon, "com.google.android.apps.maps");
        addOption(ll_options, R.string.waze, "https://waze.com/ul?ll=" + latLon + "&navigate=yes", "com.waze");
        addOption(ll_options, R.string.other_map_app, "geo:" + latLon + "?q=" + latLon, null);
        view.findViewById(R.id.tv_submit).setVisibility(View.GONE);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    private void addOption(LinearLayout ll_options, int label, final String uri, final String packageName) {
        TextView option = new TextView(getActivity());
        option.setText(label);
        option.setPadding(0, 24, 0, 24);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                if (packageName != null) {
                    intent.setPackage(packageName);
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), null));
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                dismissAllowingStateLoss();
            }
        });
        ll_options.addView(option);
    }
}
