/*
 * Edits a note in a text dialog and writes the result straight into views of the calling screen.
 * Both getInstance variants store the booking, the starting text and four caller views in fields,
 * and onCreateDialog prefills the text. A non-empty save fills the note view, shows the note
 * container and the remove button, hides the add button and closes the dialog. Nothing is sent or
 * stored here.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Booking;

/**
 * Writes or edits the finish-job note. Saving puts the text in the note view of the finish
 * screen and swaps "add note" for "remove note"; an empty note is not saved.
 */
public class AddEditNoteDialog extends DialogFragment {
    private Booking booking;
    private String note;
    /**
     * These views are owned by the caller's screen; this fragment only changes their text and
     * visibility.
     */
    private TextView tv_add_note, tv_remove_note, tv_note;
    private LinearLayout ll_note;

    public static AddEditNoteDialog getInstance(Booking booking, TextView tv_add_note, TextView tv_remove_note, TextView tv_note, LinearLayout ll_note) {
        // The variant without a note starts from an empty text.
        return getInstance(booking, "", tv_add_note, tv_remove_note, tv_note, ll_note);
    }

    public static AddEditNoteDialog getInstance(Booking booking, String note, TextView tv_add_note, TextView tv_remove_note, TextView tv_note, LinearLayout ll_note) {
        AddEditNoteDialog dialog = new AddEditNoteDialog();
        dialog.booking = booking;
        dialog.note = note;
        dialog.tv_add_note = tv_add_note;
        dialog.tv_remove_note = tv_remove_note;
        dialog.tv_note = tv_note;
        dialog.ll_note = ll_note;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        // With a booking, the title carries its booking number; without one, a generic title is
        // used.
        tv_title.setText(booking != null ? getString(R.string.note_for_booking, booking.getBooking_num()) : getString(R.string.note));
        final EditText ed_text = view.findViewById(R.id.ed_text);
        ed_text.setText(note);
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
                String text = ed_text.getText().toString().trim();
                // The text is trimmed first, so spaces alone count as empty. The error shows, the
                // dialog stays open and the caller's views are left untouched.
                if (text.isEmpty()) {
                    ed_text.setError(getString(R.string.required));
                    return;
                }
                // The text is set first, then the container and buttons are switched so the note
                // shows in place of the add link.
                tv_note.setText(text);
                ll_note.setVisibility(View.VISIBLE);
                tv_remove_note.setVisibility(View.VISIBLE);
                tv_add_note.setVisibility(View.GONE);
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
