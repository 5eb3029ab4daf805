/*
 * Copies the note into Utils.newBooking on every edit. Photo paths live in each service's temp
 * image list, and refresh concatenates them in service order into photos, which backs the
 * horizontal RecyclerView. Camera results go to the first service. Viewer results remove the path
 * from the services and, unless it was deleted, add it to the service whose id came back. The
 * returned Intent is also kept in details so the comment and names reappear. While the services
 * list is empty, results are ignored.
 */
package au.jallemex.app.fragment.newbooking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.FullImageNewBookingActivity;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wizard step: the note for the worker and photos, each kept with a service of the new booking
 * (the first, until it is tagged with another). A tap shows the photo full screen, where it is
 * tagged or deleted (result 123).
 */
public class CustomerInstructionsFragment extends Fragment implements IOnNextClickListener {

    /**
     * Request code for the camera activity.
     */
    static final int REQUEST_PHOTO = 368;
    /**
     * Request code for the full-screen viewer; the viewer must also reply with this value as its
     * result code.
     */
    static final int REQUEST_INSTRUCTION = 123;
    /**
     * Keyed by photo path. Holds the last Intent the viewer returned for that photo and supplies
     * its comment and names to the next viewing.
     */
    private final HashMap<String, Intent> details = new HashMap<>();
    /**
     * Rebuilt by refresh; adapter positions index straight into it.
     */
    private final List<String> photos = new ArrayList<>();
    private RecyclerView rv_photos;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_instructions, container, false);
        EditText ed_note = view.findViewById(R.id.ed_note);
        ed_note.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces the whole stored note.
                Utils.newBooking.setInstructions_note(s.toString());
            }
        });
        view.findViewById(R.id.tv_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), Camera2Activity.class), REQUEST_PHOTO);
            }
        });
        rv_photos = view.findViewById(R.id.rv_photos);
        rv_photos.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rv_photos.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                LocalPhotoViewAdapter.loadLocal(photos.get(position), (ImageView) holder.itemView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, not when the item was
                        // bound, so it follows later changes to the list.
                        showPhoto(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        });
        // Fills the list from the services each time the view is created, so photos survive view
        // recreation.
        refresh();
        return view;
    }

    private void showPhoto(int position) {
        String path = photos.get(position);
        // An untagged photo gets an empty Intent, so its comment and names are sent as null.
        Intent tagged = details.containsKey(path) ? details.get(path) : new Intent();
        Intent intent = new Intent(getActivity(), FullImageNewBookingActivity.class);
        // Position and count let the viewer show where this photo is among all of them; both the
        // URI and path extras carry the local path.
        intent.putExtra("img_num", position);
        intent.putExtra("total_img", photos.size());
        intent.putExtra("img_URI", path);
        intent.putExtra("img_path", path);
        intent.putExtra("img_comment", tagged.getStringExtra("comment"));
        intent.putExtra("img_type_name", tagged.getStringExtra("img_type_name"));
        intent.putExtra("img_service_name", tagged.getStringExtra("img_service_name"));
        intent.putExtra("is_upload", false);
        startActivityForResult(intent, REQUEST_INSTRUCTION);
    }

    private void refresh() {
        photos.clear();
        for (NewBookingServices service : Utils.newBookingServicesList) {
            // Photos tagged to a later service appear after all photos of the services before it.
            photos.addAll(service.getTempImagesPath());
        }
        rv_photos.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is checked because the code below calls get(0); photos returned while it is
        // empty are dropped.
        if (data == null || Utils.newBookingServicesList.isEmpty()) {
            return;
        }
        // The camera result counts when the result code is 999 or RESULT_OK.
        if (requestCode == REQUEST_PHOTO && (resultCode == 999 || resultCode == Activity.RESULT_OK)) {
            // A list under "images" is preferred. A single file_path_arg is used only when there
            // is no list.
            ArrayList<String> taken = data.getStringArrayListExtra("images");
            if (taken == null && data.getStringExtra("file_path_arg") != null) {
                taken = new ArrayList<>();
                taken.add(data.getStringExtra("file_path_arg"));
            }
            if (taken != null) {
                // New photos always go to the first service until the viewer tags them.
                Utils.newBookingServicesList.get(0).getTempImagesPath().addAll(taken);
            }
        } else if (requestCode == REQUEST_INSTRUCTION && resultCode == REQUEST_INSTRUCTION) {
            // A deleted photo's path comes back as img_path; a kept photo's path comes back as
            // image_path.
            String path = data.getBooleanExtra("is_deleted", false) ? data.getStringExtra("img_path") : data.getStringExtra("image_path");
            // The first service is the fallback owner when no service id matches, including when
            // service_id is missing and reads as 0.
            NewBookingServices owner = Utils.newBookingServicesList.get(0);
            for (NewBookingServices service : Utils.newBookingServicesList) {
                // List.remove drops the first match in each service, so retagging does not leave
                // the path under its old service.
                service.getTempImagesPath().remove(path);
                if (service.getServiceID() == data.getIntExtra("service_id", 0)) {
                    owner = service;
                }
            }
            // Removed before being put back, so a deleted photo also loses its stored details.
            details.remove(path);
            if (!data.getBooleanExtra("is_deleted", false)) {
                owner.getTempImagesPath().add(path);
                details.put(path, data);
            }
        }
        // Runs after any result that has data, including unrelated request codes.
        refresh();
    }

    @Override
    public boolean onNextClick() {
        // This step never blocks Next.
        return true;
    }

    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {
    }
}
