/*
 * Feeds a RecyclerView from a mixed list in which UpdateBookingAnswer entries become two-line rows
 * and every other entry becomes a section header. getItemViewType decides the kind by type alone,
 * and onCreateViewHolder picks the section_header or two_line_row layout from it. A header takes
 * its text from the answer right after it when that answer has a form name. Answer rows show the
 * question, the answer and, when a signature URL exists, the signature loaded with Picasso.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.fragment.bookingdetials.JobFragment;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Answers of the booking's update forms: a "Form<n>" string starts each form and is shown as the
 * form's name; each answer shows its question and answer, or the signature image.
 */
public class BookingDetailsUpdateBookingAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_FORM = 0;
    private static final int TYPE_ANSWER = 1;
    private final JobFragment jobFragment;
    private final List<Object> items;

    public BookingDetailsUpdateBookingAnswerAdapter(JobFragment jobFragment, List<Object> items) {
        this.jobFragment = jobFragment;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not an answer counts as a header, not only a "Form<n>" string.
        return items.get(position) instanceof UpdateBookingAnswer ? TYPE_ANSWER : TYPE_FORM;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // onBindViewHolder casts a header's root view to TextView, so section_header's root must
        // be a TextView.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_FORM ? R.layout.section_header : R.layout.two_line_row, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FORM) {
            // Falls back to the entry's own string form when no named answer follows.
            String title = String.valueOf(items.get(position));
            // Only the next entry is checked. For ["Form1", answer with form_name "Safety"] the
            // header reads "Safety"; a header that is last or followed by another header keeps its
            // own text.
            if (position + 1 < items.size() && items.get(position + 1) instanceof UpdateBookingAnswer) {
                String formName = ((UpdateBookingAnswer) items.get(position + 1)).getForm_name();
                if (formName != null && !formName.isEmpty()) {
                    title = formName;
                }
            }
            ((TextView) holder.itemView).setText(title);
            return;
        }
        UpdateBookingAnswer answer = (UpdateBookingAnswer) items.get(position);
        // Prefers display_name and uses the raw question text only when the display name is null
        // or empty.
        String question = answer.getDisplay_name() != null && !answer.getDisplay_name().isEmpty() ? answer.getDisplay_name() : answer.getmQuestion_text();
        ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(question);
        // Likewise prefers the answer's names text over the raw answer text.
        String value = answer.getAnswer_text_names() != null && !answer.getAnswer_text_names().isEmpty() ? answer.getAnswer_text_names() : answer.getAnswer_text();
        ((TextView) holder.itemView.findViewById(R.id.tv_value)).setText(value);
        ImageView iv_image = holder.itemView.findViewById(R.id.iv_image);
        // Skips loading while the fragment has no context. The else branch hides the image so a
        // recycled row doesn't keep another answer's signature.
        if (answer.getSignature_url() != null && !answer.getSignature_url().isEmpty() && jobFragment.getContext() != null) {
            iv_image.setVisibility(View.VISIBLE);
            // The full URL is built by Utils.getLink from PHOTO_PATH and the stored signature
            // path.
            Picasso.get().load(Utils.getLink(RequestWrapper.PHOTO_PATH, answer.getSignature_url())).into(iv_image);
        } else {
            iv_image.setVisibility(View.GONE);
        }
    }
}
