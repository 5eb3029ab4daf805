package au.jallemex.app.activity.bookingDetails;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.TwoLineRowAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;

import java.util.List;

/**
 * The timeline of a visit ("booking_id", "visit_id", "is_base"): the job statuses set for it (on
 * my way, arrived, job started, finished...), in the order they were set, each with its time and
 * the place where it was set. The device keeps a status only until it is sent (offline ones wait
 * in BookingTodayScheduledVisitJobStatus for the replay) and the visit only its last, so they
 * come from the server, which records each one it is sent.
 */
public class VisitRouteTimelineDetailsActivity extends BaseActivity {

    /** The label of each scheduled_visit_job_status, by its number (1: attendance confirmed the day after). */
    private static final int[] STATUSES = {0, R.string.attended, R.string.on_my_may, R.string.have_arrived, R.string.job_started,
            R.string.job_completed, R.string.Running_late, R.string.not_attending, R.string.unable_start_job};

    private RecyclerView rv_results;
    private TextView tv_no_results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.visit_timeline);
        tv_no_results = findViewById(R.id.tv_no_results);
        tv_no_results.setText(R.string.no_job_statuses);
        rv_results = findViewById(R.id.rv_results);
        rv_results.setLayoutManager(new LinearLayoutManager(this));
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        final int bookingId = getIntent().getIntExtra("booking_id", 0);
        final int visitId = getIntent().getIntExtra("visit_id", 0);
        final boolean isBase = getIntent().getBooleanExtra("is_base", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BookingTodayScheduledVisitJobStatus> statuses = RequestWrapper.getVisitJobStatuses(bookingId, visitId, isBase);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(statuses);
                    }
                });
            }
        }).start();
    }

    private void show(List<BookingTodayScheduledVisitJobStatus> statuses) {
        if (statuses == null) {
            MsgWrapper.MsgServerErrors();
            return;
        }
        tv_no_results.setVisibility(statuses.isEmpty() ? View.VISIBLE : View.GONE);
        rv_results.setAdapter(new TwoLineRowAdapter<BookingTodayScheduledVisitJobStatus>(statuses) {
            @Override
            protected String title(BookingTodayScheduledVisitJobStatus status) {
                int number = status.getScheduled_visit_job_status();
                return number > 0 && number < STATUSES.length ? getString(STATUSES[number]) : "" + number;
            }

            @Override
            protected String value(BookingTodayScheduledVisitJobStatus status) {
                String time = Utils.getDateFormat(true).format(status.getJob_status_time()) + " " + Utils.getTimeFormat().format(status.getJob_status_time());
                return status.getLat() == 0 && status.getLon() == 0 ? time : time + "\n" + status.getLat() + ", " + status.getLon();
            }

            @Override
            protected void onClick(BookingTodayScheduledVisitJobStatus status) {
            }
        });
    }
}
