package au.jallemex.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.interfaces.AlarmCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the reasons for declining a booking (the reject questions downloaded at sync: options to
 * tick or free text, plus a comment) and sends the decline with the answers to the server.
 * The visit id is 0 for the whole booking; the list holds the ids of the declined visits.
 */
public class RejectedQuestionsDialog extends DialogFragment {
    private Booking booking;
    private int visitId;
    private JSONObject visitStatus;
    private ArrayList visitIds;
    private AlarmCallback alarmCallback;
    private final List<Object[]> answerViews = new ArrayList<>();

    public static RejectedQuestionsDialog getInstance(Booking booking, int visitId, JSONObject visitStatus, ArrayList visitIds, AlarmCallback alarmCallback) {
        RejectedQuestionsDialog dialog = new RejectedQuestionsDialog();
        dialog.setData(booking, visitId, visitStatus, visitIds, alarmCallback);
        return dialog;
    }

    public void setData(Booking booking, int visitId, JSONObject visitStatus, ArrayList visitIds, AlarmCallback alarmCallback) {
        this.booking = booking;
        this.visitId = visitId;
        this.visitStatus = visitStatus;
        this.visitIds = visitIds;
        this.alarmCallback = alarmCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.rejected_questions_dialog, null);
        LinearLayout ll_questions = view.findViewById(R.id.ll_questions);
        final EditText ed_comment = view.findViewById(R.id.ed_comment);
        final TextView tv_submit = view.findViewById(R.id.tv_submit);
        final TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);

        answerViews.clear();
        List<RejectQuestions> questions = RejectQuestions.getAllRejectQuestions();
        if (questions != null) {
            for (RejectQuestions question : questions) {
                TextView tv_question = new TextView(getActivity());
                tv_question.setText(question.getQuestion());
                tv_question.setPadding(0, 16, 0, 4);
                ll_questions.addView(tv_question);
                if (question.getType() == RejectQuestions.RejectQuestionsType.multiple) {
                    List<RejectedOptions> options = RejectedOptions.getOptionsByQuestionID(question.getId());
                    if (options == null) {
                        continue;
                    }
                    for (RejectedOptions option : options) {
                        CheckBox cb_option = new CheckBox(getActivity());
                        cb_option.setText(option.getOption());
                        ll_questions.addView(cb_option);
                        answerViews.add(new Object[]{question, option, cb_option});
                    }
                } else {
                    EditText ed_answer = new EditText(getActivity());
                    ll_questions.addView(ed_answer);
                    answerViews.add(new Object[]{question, null, ed_answer});
                }
            }
        }

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONArray answers = collectAnswers();
                    String comment = ed_comment.getText().toString().trim();
                    if (answers.length() == 0 && comment.isEmpty()) {
                        ed_comment.setError(getString(R.string.decline_reason_required));
                        return;
                    }
                    visitStatus.put("visit_id", visitId);
                    visitStatus.put("visit_ids", new JSONArray(visitIds));
                    visitStatus.put("reject_answers", answers);
                    visitStatus.put("reject_comment", comment);
                    tv_cancel.setEnabled(false);
                    sendDecline(pb_load, tv_submit, tv_cancel);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private JSONArray collectAnswers() throws Exception {
        JSONArray answers = new JSONArray();
        for (Object[] row : answerViews) {
            RejectQuestions question = (RejectQuestions) row[0];
            RejectedOptions option = (RejectedOptions) row[1];
            JSONObject answer = new JSONObject();
            if (option != null) {
                if (!((CheckBox) row[2]).isChecked()) {
                    continue;
                }
                answer.put("answers", String.valueOf(option.getId()));
            } else {
                String text = ((EditText) row[2]).getText().toString().trim();
                if (text.isEmpty()) {
                    continue;
                }
                answer.put("answers", text);
            }
            answer.put("question_id", question.getId());
            answers.put(answer);
        }
        return answers;
    }

    private void sendDecline(final ProgressBar pb_load, final TextView tv_submit, final TextView tv_cancel) {
        MsgWrapper.showRingProgress(pb_load, tv_submit);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AcceptStatusResponse response = RequestWrapper.acceptOrRejectVisits(visitStatus, booking.getId());
                    final boolean ok = response != null && response.getAuthrezed();
                    if (ok && response.getResultObject() != null && response.getResultObject().getBookings() != null
                            && !response.getResultObject().getBookings().isEmpty()) {
                        Booking.saveBookings(response.getResultObject().getBookings());
                    }
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                                tv_cancel.setEnabled(true);
                                if (ok) {
                                    if (alarmCallback != null) {
                                        alarmCallback.refresh(visitStatus.toString(), Utils.MessageType.success);
                                    }
                                    dismissAllowingStateLoss();
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                                tv_cancel.setEnabled(true);
                                MsgWrapper.MsgServerErrors();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
