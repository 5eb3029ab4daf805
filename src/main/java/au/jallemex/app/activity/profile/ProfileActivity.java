/*
 * Shows the held profile and sends every change through a child screen started for a result,
 * redrawing from ProfileSignelton whenever one returns. show reads the singleton each time and
 * rebuilds the owner, employee, social-network, licence and insurance rows from scratch, so it can
 * run from onCreate, onResume, after a download and after each result without duplicating rows.
 * load downloads on a worker thread and then calls show on the UI thread. onActivityResult reloads
 * after the calendar screen, starts the photo upload, and patches owners and employees in place
 * with apply. Edits appear only once they reach the singleton's profile, because show reads
 * nothing else.
 */
package au.jallemex.app.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.api.respone.profile.ContractorInsuranceResponse;
import au.jallemex.app.api.respone.profile.ContractorLicenceResponse;
import au.jallemex.app.api.respone.profile.ContractorOwnerResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.api.respone.profile.SocialNetwork;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.app.singleton.ProfileSignelton;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * The field worker's profile as the server holds it (ProfileSignelton): photo, contact details and
 * address, owners and employees, social networks, licences and insurance; it is downloaded when
 * none is held. Each part opens its editor, and what an editor returns is shown at once. The photo
 * opens the camera as a profile photo: the picture taken (999) or cropped from its gallery strip
 * (888) is uploaded by UploadImageService, which calls refreshImageProfile once the server has it.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * These codes tell onActivityResult which editor returned; licence and insurance rows use 0,
     * which no branch checks, so their returns only redraw.
     */
    static final int REQUEST_CONTACT = 1, REQUEST_PERSON = 2, REQUEST_SOCIAL_NETWORK = 3, REQUEST_CALENDAR = 4, REQUEST_PHOTO = 5;

    /**
     * Reassigned from the singleton on every show, and null until a profile is held.
     */
    ProfileResponse profileResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The camera is opened with "isProfile" set, and its picture comes back under
        // REQUEST_PHOTO.
        opens(findViewById(R.id.iv_profile_image), new Intent(this, Camera2Activity.class).putExtra("isProfile", true), REQUEST_PHOTO);
        opens(findViewById(R.id.tv_edit_contact), new Intent(this, UpdateContactActivity.class), REQUEST_CONTACT);
        opens(findViewById(R.id.tv_add_owner), person(true, false), REQUEST_PERSON);
        opens(findViewById(R.id.tv_add_employee), person(false, false), REQUEST_PERSON);
        opens(findViewById(R.id.tv_add_social_network), new Intent(this, AddEditSocialNetworksActivity.class), REQUEST_SOCIAL_NETWORK);
        // The calendar address carries the login user's access token, so without a logged-in user
        // the calendar row gets no click handler.
        if (MainApplication.getLoginUser() != null) {
            opens(findViewById(R.id.tv_google_calendar), new Intent(this, GoogleCalendarActivity.class)
                    .putExtra("url", RequestWrapper.FILE_PATH + "google-calendar?access_token=" + MainApplication.getLoginUser().getAccess_token()), REQUEST_CALENDAR);
        }
        show();
        // show has just read the singleton, so a download happens only when no profile is held
        // yet.
        if (profileResponse == null) {
            load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every return to the screen, picking up whatever editors changed in the held
        // profile.
        show();
    }

    /**
     * The new profile photo has been uploaded: the profile is loaded again to show it.
     */
    public void refreshImageProfile(String uri) {
        // The uri is not used; the new avatar comes from the reloaded profile.
        load();
    }

    /**
     * Downloads the profile, which blocks, so on its own thread, and shows it.
     */
    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Its return value is ignored; show afterwards reads the profile from
                // ProfileSignelton.
                Utils.getProfileResponse();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
            }
        }).start();
    }

    private void show() {
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        // With no profile, or no user object in it, nothing is drawn and the views keep what they
        // last showed.
        if (profileResponse == null || profileResponse.getUserProfileObject() == null) {
            return;
        }
        ProfileResponse.UserProfileObject user = profileResponse.getUserProfileObject();
        String avatar = Utils.getLink(RequestWrapper.FILES_SERVER_PATH, user.getAvatar());
        // Picasso loads the avatar in the background and shows the default avatar until it
        // arrives.
        if (avatar != null) {
            Picasso.get().load(avatar).placeholder(R.drawable.ic_user_avatar).into((ImageView) findViewById(R.id.iv_profile_image));
        }
        ((TextView) findViewById(R.id.tv_name)).setText(user.getDisplay_name());
        ((TextView) findViewById(R.id.tv_completeness)).setText(getString(R.string.profile_completeness, user.getProfileCompleteness()));
        ((TextView) findViewById(R.id.tv_address)).setText(join(", ", join(" ", user.getUnit_lot_number(), user.getStreet_number(), user.getStreet_address()),
                join(" ", user.getSuburb(), user.getState(), user.getPostcode())));
        ((TextView) findViewById(R.id.tv_contact)).setText(join("\n", user.getEmail1(), user.getEmail2(), user.getEmail3(), user.getMobile1(), user.getMobile2(),
                user.getMobile3(), user.getPhone1(), user.getPhone2(), user.getPhone3(), user.getFax()));

        // Each list is emptied before refilling, because show runs many times and would otherwise
        // append duplicate rows.
        ViewGroup owners = clear(R.id.ll_owners);
        for (ContractorOwnerResponse owner : orEmpty(profileResponse.getContractorOwner())) {
            // An owner row opens the editor in edit mode with that owner's id, while the add-owner
            // button opens it with isEdit false and no id.
            opens(row(owners, owner.getName()), person(true, true).putExtra("owner_id", owner.getContractor_owner_id()), REQUEST_PERSON);
        }
        ViewGroup employees = clear(R.id.ll_employees);
        for (ContractorEmployeeResponse employee : orEmpty(profileResponse.getContractorEmployee())) {
            opens(row(employees, employee.getName()), person(false, true).putExtra("employee_id", employee.getEmployeeId()), REQUEST_PERSON);
        }
        ViewGroup socialNetworks = clear(R.id.ll_social_networks);
        // Every social-network row opens the same editor with no extra, just as the add button
        // does.
        for (SocialNetwork socialNetwork : orEmpty(profileResponse.getSocial_networks())) {
            opens(row(socialNetworks, socialNetwork.getSocial_name() + ": " + socialNetwork.getSocial_link()),
                    new Intent(this, AddEditSocialNetworksActivity.class), REQUEST_SOCIAL_NETWORK);
        }
        ViewGroup licences = clear(R.id.ll_licences);
        List<ContractorLicenceResponse> licenceList = orEmpty(profileResponse.getContractorLicence());
        // The row passes its index as "position", which the licence screen uses to look the
        // licence up in the singleton's list; the row text includes the attachment count.
        for (int i = 0; i < licenceList.size(); i++) {
            opens(row(licences, getString(R.string.photos_count, licenceList.get(i).getName(), licenceList.get(i).getAttachments().size())),
                    new Intent(this, UpdateLicenceActivity.class).putExtra("position", i), 0);
        }
        ViewGroup insurance = clear(R.id.ll_insurance);
        List<ContractorInsuranceResponse> insuranceList = orEmpty(profileResponse.getContractorInsurance());
        // Insurance rows work like the licence rows, by index into the profile's insurance list.
        for (int i = 0; i < insuranceList.size(); i++) {
            opens(row(insurance, getString(R.string.photos_count, insuranceList.get(i).getName(), insuranceList.get(i).getAttachments().size())),
                    new Intent(this, UpdateInsuranceActivity.class).putExtra("position", i), 0);
        }
        ((TextView) findViewById(R.id.tv_google_calendar)).setText(profileResponse.isGcal_status() ? R.string.google_calendar_linked : R.string.google_calendar_link);
    }

    /**
     * An editor has returned: its message is shown with the values it saved. The contact and
     * social-network editors change the held profile themselves; an owner or employee comes back
     * added (1), edited (2) or deleted (3).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the calendar screen always reloads, whatever the result, so the linked
        // state shown is current.
        if (requestCode == REQUEST_CALENDAR) {
            load();
        }
        // Code 999 carries the picture path in "file_path_arg" and 888 in "result"; either goes to
        // the upload service with location 2, and any other code or missing data uploads nothing.
        if (requestCode == REQUEST_PHOTO && data != null && (resultCode == 999 || resultCode == 888)) {
            ContextCompat.startForegroundService(this, new Intent(this, UploadImageService.class).putExtra("UploadImageLocation", 2)
                    .putExtra("image_uri", data.getStringExtra(resultCode == 999 ? "file_path_arg" : "result")));
        }
        // Redraws before the early return, so an editor closed without data still leaves the
        // screen current.
        show();
        if (data == null || profileResponse == null) {
            return;
        }
        // Codes 1 to 3 mean added, edited and deleted; the owner extra is checked first, so if
        // both extras came back only the owner is applied.
        if (requestCode == REQUEST_PERSON && resultCode >= 1 && resultCode <= 3) {
            ContractorOwnerResponse owner = (ContractorOwnerResponse) data.getSerializableExtra("owner");
            ContractorEmployeeResponse employee = (ContractorEmployeeResponse) data.getSerializableExtra("employee");
            if (owner != null) {
                // A profile with no owner list gets an empty one, so apply has a list to change.
                if (profileResponse.getContractorOwner() == null) {
                    profileResponse.setContractorOwner(new ArrayList<ContractorOwnerResponse>());
                }
                apply(profileResponse.getContractorOwner(), owner, ContractorOwnerResponse::getContractor_owner_id, resultCode);
            } else if (employee != null) {
                if (profileResponse.getContractorEmployee() == null) {
                    profileResponse.setContractorEmployee(new ArrayList<ContractorEmployeeResponse>());
                }
                apply(profileResponse.getContractorEmployee(), employee, ContractorEmployeeResponse::getEmployeeId, resultCode);
            }
            // Redraws so the patched owner or employee list shows at once.
            show();
        }
        // The message is shown for any editor, once data has come back.
        if (data.getStringExtra("msg") != null) {
            MsgWrapper.showSnackBar(findViewById(R.id.tv_name), data.getStringExtra("msg"));
        }
    }

    /**
     * Puts the returned person in the place of the one with the same id, or at the end.
     */
    private static <T> void apply(List<T> people, T person, ToIntFunction<T> id, int resultCode) {
        // The position starts at the end, so an unknown id is appended; with ids 4, 7, 9, an
        // edited 7 is removed at index 1 and reinserted there, a deleted 7 is only removed, and a
        // new 12 goes to index 3. Only the first matching id is replaced.
        int at = people.size();
        for (int i = 0; i < people.size(); i++) {
            if (id.applyAsInt(people.get(i)) == id.applyAsInt(person)) {
                at = i;
                people.remove(i);
                break;
            }
        }
        if (resultCode != 3) {
            people.add(at, person);
        }
    }

    /**
     * isOwner chooses an owner or an employee; isEdit chooses editing an existing one or adding.
     */
    private Intent person(boolean isOwner, boolean isEdit) {
        return new Intent(this, UpdateOwnerEmployeeActivity.class).putExtra("isOwner", isOwner).putExtra("isEdit", isEdit);
    }

    /**
     * The intent is built once when the handler is set and reused on every tap.
     */
    private void opens(View view, final Intent intent, final int requestCode) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(intent, requestCode);
            }
        });
    }

    private ViewGroup clear(int id) {
        ViewGroup list = findViewById(id);
        list.removeAllViews();
        return list;
    }

    private TextView row(ViewGroup list, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        // Padding is in pixels, not dp.
        row.setPadding(0, 12, 0, 12);
        list.addView(row);
        return row;
    }

    /**
     * A present list is returned itself, so changes through it reach the profile; a missing one
     * gives a new empty list.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * Parts are trimmed and null or blank ones dropped, so separators never double up; for example
     * a blank unit, "12", "High St" and then "Carlton", "VIC", "3053" give "12 High St, Carlton
     * VIC 3053".
     */
    private static String join(String separator, String... parts) {
        List<String> filled = new ArrayList<>();
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                filled.add(part.trim());
            }
        }
        return TextUtils.join(separator, filled);
    }
}
