/*
 * Lists suggested booking times with one row per TimeInterval: the date from getParent is
 * formatted with the app date format, and each sub-interval's from and to times go on a line of
 * their own. Tapping a row passes the clicked view and the row's current adapter position to the
 * listener given to the constructor.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.models.TimeInterval;

import java.util.ArrayList;

public class BookingTimeSuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    ArrayList<TimeInterval> availableTimeList;
    BookingTimeSuggestionsAdapter.OnItemClickListener mOnItemClickListener;

    /**
     * The listener is called without a null check, so it must not be null.
     */
    public BookingTimeSuggestionsAdapter(ArrayList<TimeInterval> availableTimeList, BookingTimeSuggestionsAdapter.OnItemClickListener mOnItemClickListener){
        this.availableTimeList = availableTimeList;
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with MainApplication.sLastActivity as the context rather than the parent's
        // context.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_available_time, viewGroup, false);
        return new AvailableTimeViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        int position = viewHolder.getAbsoluteAdapterPosition();
        AvailableTimeViewHolder holder = (AvailableTimeViewHolder) viewHolder;

        // The entry is looked up by the holder's absolute adapter position, not by the pos
        // argument.
        TimeInterval interval = availableTimeList.get(holder.getAbsoluteAdapterPosition());

        try {


            holder.tv_schedule_date.setText(Utils.getDateFormat(false).format(interval.getParent()));


            StringBuilder sb = new StringBuilder();

            // Each sub-interval adds "from - to" and a newline, so two sub-intervals give two
            // lines plus a trailing newline.
            for (int i = 0; i < interval.getIntervals().size(); i++) {

                sb.append(Utils.getTimeFormat().format(interval.getIntervals().get(i).getFrom()) +
                        " - " +
                        Utils.getTimeFormat().format(interval.getIntervals().get(i).getTo()));
                sb.append("\n");
            }

            holder.tv_schedule_time.setText(sb.toString());


            holder.ll_item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the row is tapped, so it reflects any moves made
                    // after binding.
                    mOnItemClickListener.onItemClick(view, viewHolder.getAbsoluteAdapterPosition());
                }
            });

        } catch (Exception e) {
            // Errors are only printed, so a row that fails keeps whatever text was set before the
            // failure.
            e.printStackTrace();
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return availableTimeList.size();
    }


    private class AvailableTimeViewHolder extends RecyclerView.ViewHolder {


        TextView tv_schedule_date;
        TextView tv_schedule_time;
        ViewGroup ll_item_container;

        AvailableTimeViewHolder(View itemView) {
            super(itemView);

            tv_schedule_date = itemView.findViewById(R.id.tv_schedule_date);
            tv_schedule_time = itemView.findViewById(R.id.tv_schedule_time);
            ll_item_container = itemView.findViewById(R.id.ll_item_container);

        }
    }

}
