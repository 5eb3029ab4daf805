package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Assigns the contractor's employees (subworkers, from the loaded profile) to one visit of the
 * booking. The choice is sent to the server and the booking it answers replaces the local one.
 */
public class AssignSubworkerDialog extends DialogFragment {
    private Booking booking;
    private BookingMultipleDays visit;
    private final List<CheckBox> checkBoxes = new ArrayList<>();
    private final List<ContractorEmployeeResponse> employees = new ArrayList<>();

    public static DialogFragment getInstance(Booking booking, BookingMultipleDays visit) {
        AssignSubworkerDialog dialog = new AssignSubworkerDialog();
        dialog.booking = booking;
        dialog.visit = visit;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.choice_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.assign_subworker);
        LinearLayout ll_options = view.findViewById(R.id.ll_options);
        employees.clear();
        checkBoxes.clear();
        if (ProfileSignelton.INSTANCE.getProfileResponse() != null && ProfileSignelton.INSTANCE.getProfileResponse().getContractorEmployee() != null) {
            employees.addAll(ProfileSignelton.INSTANCE.getProfileResponse().getContractorEmployee());
        }
        for (ContractorEmployeeResponse employee : employees) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(employee.getName());
            ll_options.addView(checkBox);
            checkBoxes.add(checkBox);
        }
        if (employees.isEmpty()) {
            ((TextView) view.findViewById(R.id.tv_message)).setText(R.string.no_subworkers);
        }
        final TextView tv_submit = view.findViewById(R.id.tv_submit);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);
        tv_submit.setText(R.string.assign);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray ids = new JSONArray();
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (checkBoxes.get(i).isChecked()) {
                        ids.put(employees.get(i).getEmployeeId());
                    }
                }
                if (ids.length() == 0) {
                    MsgWrapper.showSnackBar(tv_submit, getString(R.string.pick_subworker));
                    return;
                }
                if (booking == null || visit == null) {
                    dismissAllowingStateLoss();
                    return;
                }
                FormBody.Builder form = new FormBody.Builder();
                form.add("booking_id", booking.getId() + "");
                form.add("visit_id", visit.getId() + "");
                form.add("is_base", visit.is_base() ? "1" : "0");
                form.add("subworker_ids", ids.toString());
                assign(form, pb_load, tv_submit);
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

    private void assign(final FormBody.Builder form, final ProgressBar pb_load, final TextView tv_submit) {
        MsgWrapper.showRingProgress(pb_load, tv_submit);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MsgTypeResponse response = RequestWrapper.assignSubworkers(form);
                    if (response != null && response.getType() == Utils.MessageType.success
                            && response.getBooking() != null && response.getBooking().getResult() != null) {
                        Booking.saveBookings(response.getBooking().getResult());
                    }
                    if (MainApplication.sLastActivity == null) {
                        return;
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                            if (response == null || response.getType() == null) {
                                MsgWrapper.MsgServerErrors();
                            } else if (response.getType() == Utils.MessageType.success) {
                                if (MainApplication.sLastActivity instanceof BookingDetailsAddEditActionsCallBack) {
                                    ((BookingDetailsAddEditActionsCallBack) MainApplication.sLastActivity).refreshBooking(Booking.getByID(booking.getId()));
                                }
                                dismissAllowingStateLoss();
                            } else {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), response.getMsg());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                                MsgWrapper.MsgServerErrors();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
