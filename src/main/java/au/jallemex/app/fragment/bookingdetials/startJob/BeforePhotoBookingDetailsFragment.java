/*
 * The fragment reads the booking id, the service id and the before/after choice from its
 * arguments, and keeps its loose photos in static lists shared by every instance. The questions,
 * the answer map and the mandatory and photo-required lists all live on the host
 * StartJobBookingDetailsActivity; this fragment changes them in place. The text a user types
 * reaches the answer map through a watcher set in onBindViewHolder. isImages rebuilds the
 * requirement lists, which the adapter reads to mark rows, so it has to run before the adapter is
 * refreshed. saveAnswerOffline, sendAnswerOnline and saveImages then turn the same host state into
 * stored rows, JSON or an upload.
 */
package au.jallemex.app.fragment.bookingdetials.startJob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.adapter.bookingdetails.UpdateBookingQuestionsPhotoAdapter;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.models.ImageRequestObject;
import au.jallemex.app.service.UploadImageService;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Second step of starting (or finishing) a job: photos of the site and the check-in questions.
 * Photos come back from the camera screen (forwarded here as 368, or 6666); a result carrying a
 * QuestionsId belongs to that question. Answers go into the activity's answer map; the mandatory and
 * photo-required lists of the activity keep only the questions still unanswered.
 */
public class BeforePhotoBookingDetailsFragment extends Fragment {
    /**
     * Static, so the lists outlive a recreated fragment and are seen by every instance. They are
     * emptied only in onCreate without saved state and after saveImages.
     */
    public static ArrayList<ImageRequestObject> imgList = new ArrayList<>();
    public static ArrayList<String> mUrls = new ArrayList<>();
    public RecyclerView.Adapter updateBookingQuestionsAdapter;
    private RecyclerView.Adapter photosAdapter;
    private int bookingId;
    private int serviceId;
    /**
     * Defaults to true when the argument is missing, so the photos are then filed under "before".
     */
    private boolean isBefore;

    /** Each start begins without the photos of an earlier one that was not saved online. */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mUrls.clear();
            imgList.clear();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.before_photo_fragment, container, false);
        // Without arguments, bookingId and serviceId read as 0 and isBefore as true.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        bookingId = args.getInt("booking_id");
        serviceId = args.getInt("service_id");
        isBefore = args.getBoolean("is_before", true);
        RecyclerView rv_photos = view.findViewById(R.id.rv_photos);
        rv_photos.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        // The adapter is given the static mUrls list itself, so paths appended later show up after
        // notifyDataSetChanged.
        photosAdapter = new UpdateBookingQuestionsPhotoAdapter(mUrls, getActivity());
        rv_photos.setAdapter(photosAdapter);
        RecyclerView rv_questions = view.findViewById(R.id.rv_questions);
        rv_questions.setLayoutManager(new LinearLayoutManager(getActivity()));
        updateBookingQuestionsAdapter = new QuestionsAdapter();
        rv_questions.setAdapter(updateBookingQuestionsAdapter);
        // Hidden when nobody is logged in or the logged-in user does not have photo uploads at
        // check-in enabled.
        view.findViewById(R.id.tv_add_photo).setVisibility(MainApplication.getLoginUser() != null
                && MainApplication.getLoginUser().isUpload_photos_check_in() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tv_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity with code 200, so the result goes to the activity.
                // This fragment handles loose photos only when they arrive under 368.
                getActivity().startActivityForResult(new Intent(getActivity(), Camera2Activity.class), 200);
            }
        });
        return view;
    }

    /**
     * Null while the fragment is detached. An activity of any other type would throw
     * ClassCastException here.
     */
    private StartJobBookingDetailsActivity host() {
        return (StartJobBookingDetailsActivity) getActivity();
    }

    /**
     * Checked in order: the "images" list, then a single "file_path_arg", then the data URI. An
     * intent holding images [a, b] and a file_path_arg c gives [a, b]. A null intent gives an
     * empty list.
     */
    public static ArrayList<String> paths(Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (data == null) {
            return paths;
        }
        if (data.getStringArrayListExtra("images") != null) {
            paths.addAll(data.getStringArrayListExtra("images"));
        } else if (data.getStringExtra("file_path_arg") != null) {
            paths.add(data.getStringExtra("file_path_arg"));
        } else if (data.getData() != null) {
            paths.add(data.getData().toString());
        }
        return paths;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled and failed results change nothing, including an intent that carries a
        // QuestionsId.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A QuestionsId is checked before the request code, so any OK result that carries one goes
        // to that question, whatever its code.
        int questionId = data != null ? data.getIntExtra("QuestionsId", 0) : 0;
        if (questionId != 0) {
            for (UpdateBookingQuestions question : host().questions) {
                // Question ids are strings, so 42 matches "42" but not "042". Every matching
                // question gets its own copies of the paths.
                if (String.valueOf(questionId).equals(question.getId())) {
                    // Created on first use, so the first photo for a question does not hit a null
                    // list.
                    if (question.getAnswer_attachment() == null) {
                        question.setAnswer_attachment(new ArrayList<AnswerAttachment>());
                    }
                    for (String path : paths(data)) {
                        AnswerAttachment attachment = new AnswerAttachment();
                        attachment.setCompressed_file(path);
                        question.getAnswer_attachment().add(attachment);
                    }
                }
            }
            // Rebuilding the lists first removes the question from requirePhotos, and the refresh
            // then hides its required mark and shows the new photo count.
            isImages();
            if (updateBookingQuestionsAdapter != null) {
                updateBookingQuestionsAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 368) {
            for (String path : paths(data)) {
                mUrls.add(path);
                // An empty ImageRequestObject is added for each path, so imgList grows in step
                // with mUrls.
                imgList.add(new ImageRequestObject());
            }
            if (photosAdapter != null) {
                photosAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Brings the activity's mandatory and photo-required lists up to date with the answers and
     * photos given here. The step may go on (true); Done still waits for both lists to be empty.
     */
    public boolean isImages() {
        StartJobBookingDetailsActivity activity = host();
        // Both lists are rebuilt from scratch, so an id leaves a list as soon as its condition is
        // met and no stale entry remains.
        activity.mandatoryQuestions.clear();
        activity.requirePhotos.clear();
        for (UpdateBookingQuestions question : activity.questions) {
            // Question ids must parse as ints, otherwise NumberFormatException is thrown. The
            // answer map is keyed by that int.
            UpdateBookingAnswer answer = activity.updateBookingAnswerHashMap.get(Integer.parseInt(question.getId()));
            // Because of trim, an answer of only spaces counts as missing.
            if (question.getMandatory() && (answer == null || answer.getAnswers() == null || answer.getAnswers().trim().isEmpty())) {
                activity.mandatoryQuestions.add(question.getId());
            }
            if (question.getRequire_photos() && (question.getAnswer_attachment() == null || question.getAnswer_attachment().isEmpty())) {
                activity.requirePhotos.add(question.getId());
            }
        }
        // Never false, whatever the lists hold. Only the two lists carry the outcome.
        return true;
    }

    public void saveAnswerOffline() {
        // Every answer in the host map, whatever question it is for, is attached to this booking
        // and saved.
        Booking booking = Booking.getByID(bookingId);
        for (UpdateBookingAnswer answer : host().updateBookingAnswerHashMap.values()) {
            answer.setBooking(booking);
            answer.save();
        }
    }

    public JSONArray sendAnswerOnline() {
        // The map values are copied into a new list, so the JSON is built from a snapshot of the
        // answers.
        return Utils.getAnswersToSave(new ArrayList<>(host().updateBookingAnswerHashMap.values()));
    }

    /**
     * Hands the photos to the upload service, filed under the "before" (or "after") image tag and
     * the visit's service, then forgets them here.
     */
    public void saveImages() {
        // With no photos, no service is started and imgList is left as it is.
        if (mUrls.isEmpty()) {
            return;
        }
        int tagId = 0;
        String tagName = isBefore ? "before" : "after";
        // Names are matched ignoring case, and the last matching tag wins. With no match, tagId
        // stays 0 while the name is still sent.
        for (ImageTag tag : ImageTag.getAllImageTags()) {
            if (tag.getName() != null && tag.getName().equalsIgnoreCase(tagName)) {
                tagId = tag.getId();
            }
        }
        ArrayList<ImageRequestObjectBookingDetails> images = new ArrayList<>();
        for (String path : mUrls) {
            ImageRequestObjectBookingDetails image = new ImageRequestObjectBookingDetails();
            image.setBookingId(String.valueOf(bookingId));
            image.setImageFile(path);
            image.setService(serviceId);
            image.setImageType(tagId);
            image.setImageTypeName(tagName);
            images.add(image);
        }
        // The last activity is the context, so the upload can start even when this fragment's own
        // activity is gone.
        Intent intent = new Intent(MainApplication.sLastActivity, UploadImageService.class);
        intent.putExtra("imgList", images);
        intent.putExtra("bookingID", bookingId);
        intent.putExtra("UploadImageLocation", 1);
        ContextCompat.startForegroundService(MainApplication.sLastActivity, intent);
        // Cleared after the hand-off, so calling saveImages again does not send the same photos
        // twice.
        mUrls.clear();
        imgList.clear();
    }

    /**
     * The check-in questions: a text answer each, and a photo button for questions that need
     * photos. Rows still required by the activity's lists are marked.
     */
    private class QuestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Zero rows while detached, so binding never reaches a null host.
            return host() != null ? host().questions.size() : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.question_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final StartJobBookingDetailsActivity activity = host();
            final UpdateBookingQuestions question = activity.questions.get(position);
            final int questionId = Integer.parseInt(question.getId());
            // The display name is used unless it is null or empty. A mandatory question gets " *"
            // added.
            String text = question.getDisplay_name() != null && !question.getDisplay_name().isEmpty() ? question.getDisplay_name() : question.getQuestion_text();
            ((TextView) holder.itemView.findViewById(R.id.tv_question)).setText(question.getMandatory() ? text + " *" : text);
            // The mark shows only for ids left in the host lists by the last isImages call.
            holder.itemView.findViewById(R.id.tv_required).setVisibility(activity.mandatoryQuestions.contains(question.getId())
                    || activity.requirePhotos.contains(question.getId()) ? View.VISIBLE : View.GONE);
            EditText ed_answer = holder.itemView.findViewById(R.id.ed_answer);
            // Recycled rows keep their old watcher in the tag. It is removed before setText,
            // otherwise loading this row's answer would write it into the previous question's
            // answer.
            if (ed_answer.getTag() instanceof TextWatcher) {
                ed_answer.removeTextChangedListener((TextWatcher) ed_answer.getTag());
            }
            UpdateBookingAnswer answer = activity.updateBookingAnswerHashMap.get(questionId);
            // Set before the new watcher is added, so showing a stored answer does not create or
            // change an entry in the map.
            ed_answer.setText(answer != null ? answer.getAnswers() : "");
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    UpdateBookingAnswer answer = activity.updateBookingAnswerHashMap.get(questionId);
                    if (answer == null) {
                        answer = new UpdateBookingAnswer();
                        // The id is built from the booking and the question: booking 57 and
                        // question 3 give -57003.
                        answer.setId(-(bookingId * 1000 + questionId));
                        answer.setQuestion_id(questionId);
                        answer.setmQuestion_text(question.getQuestion_text());
                        activity.updateBookingAnswerHashMap.put(questionId, answer);
                    }
                    // Both fields hold the trimmed text, so "  yes " is stored as "yes". Clearing
                    // the field leaves an empty answer in the map.
                    answer.setAnswers(s.toString().trim());
                    answer.setAnswer_text(s.toString().trim());
                }
            };
            ed_answer.addTextChangedListener(watcher);
            ed_answer.setTag(watcher);
            TextView tv_question_photo = holder.itemView.findViewById(R.id.tv_question_photo);
            tv_question_photo.setVisibility(question.getRequire_photos() ? View.VISIBLE : View.GONE);
            int photos = question.getAnswer_attachment() != null ? question.getAnswer_attachment().size() : 0;
            // Counts the attachments already on the question, 0 when it has none.
            tv_question_photo.setText(getString(R.string.question_photos, photos));
            tv_question_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, Camera2Activity.class);
                    intent.putExtra("QuestionsId", questionId);
                    // Both the id and the position are taken when the row is bound. The camera is
                    // started from the activity with code 6666.
                    intent.putExtra("QuestionsPosition", position);
                    activity.startActivityForResult(intent, 6666);
                }
            });
        }
    }
}
