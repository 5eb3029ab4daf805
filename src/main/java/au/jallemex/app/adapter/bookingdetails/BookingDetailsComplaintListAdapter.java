/*
 * Backs a ListView of Complaint records with the shared two-line row layout. Each row's title is
 * built from the complaint number and, when present, its creation date, and the second line holds
 * the comment. The list is held by reference, so the caller's changes show after a data-set change
 * notification.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.db.table.Complaint;

import java.util.List;

/**
 * The booking's open complaints on the job page: number and date, then the comment; a tap opens
 * the complaint's messages.
 */
public class BookingDetailsComplaintListAdapter extends BaseAdapter {
    private final List<Complaint> complaints;

    public BookingDetailsComplaintListAdapter(List<Complaint> complaints) {
        this.complaints = complaints;
    }

    @Override
    public int getCount() {
        return complaints.size();
    }

    @Override
    public Object getItem(int position) {
        return complaints.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The complaint's own id is used as the row id.
        return complaints.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row the ListView recycles when one is passed. Both texts and the click
        // listener are set again below, so nothing from the previous complaint stays on it.
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_row, parent, false);
        Complaint complaint = complaints.get(position);
        // For complaint number 12 the title is "#12". With a created date, two spaces and the date
        // from Utils.getDateFormat(true) are appended.
        String title = "#" + complaint.getComplaint_num();
        if (complaint.getCreated() != null) {
            title += "  " + Utils.getDateFormat(true).format(complaint.getCreated());
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_value)).setText(complaint.getComment());
        // The id is copied into a final local so the listener keeps this row's complaint, whatever
        // the position refers to later.
        final int complaintID = complaint.getId();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra key "complaintID" must match the key the messages screen reads.
                v.getContext().startActivity(new Intent(v.getContext(), ComplaintMessagesActivity.class).putExtra("complaintID", complaintID));
            }
        });
        return view;
    }
}
