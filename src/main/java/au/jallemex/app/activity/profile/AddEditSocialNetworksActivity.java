/*
 * Lets the user choose one network from a fixed spinner list, shows the link already stored for it
 * in the profile from ProfileSignelton, and saves or deletes that entry on the server. Picking a
 * spinner item sets the socialNetwork field, which both the save and delete paths read later; save
 * runs only after validation passes. Each request runs on a new Thread and its reply is handled
 * through runOnUiThread. On success the profile's social network list is updated in place, a "msg"
 * extra is returned with RESULT_OK and the activity finishes; on an error reply a snackbar shows
 * the server message.
 */
package au.jallemex.app.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddSocialNetworksResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.api.respone.profile.SocialNetwork;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import okhttp3.FormBody;

public class AddEditSocialNetworksActivity extends BaseActivity {
    private TextView tv_back, tv_save, tv_delete;
    private ProgressBar pb_save, pb_delete;
    private EditText ed_social_link;
    private Spinner sp_social_name;
    /**
     * Backing list for the spinner; index 0 is the localized placeholder prompt, and the list must
     * be filled by prepareSocialNetworks before the adapter is built over it.
     */
    ArrayList<String> social_networks = new ArrayList<String>();
    ArrayAdapter<String> socialNameAdapter;
    /**
     * Entry for the current spinner selection: either the matching object from the profile's list
     * or a new one carrying only the name. It stays null until the first selection event.
     */
    SocialNetwork socialNetwork;
    /**
     * Profile read once in onCreate; the save and delete success paths change its social network
     * list directly rather than reloading it.
     */
    ProfileResponse profileResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_social_networks);
        // Keeps the soft keyboard hidden when the screen opens, even though the link field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();

        tv_save = findViewById(R.id.tv_save);
        pb_save = findViewById(R.id.pb_save);
        tv_back = findViewById(R.id.tv_back);
        sp_social_name = findViewById(R.id.sp_social_name);
        ed_social_link = findViewById(R.id.ed_social_link);
        tv_delete = findViewById(R.id.tv_delete);
        pb_delete = findViewById(R.id.pb_delete);
        // afterViews uses every view field, so it must run after all the findViewById calls above.
        afterViews();
    }

    public void afterViews() {
        try {
            // Must run before the adapter is created, because the adapter displays this same list
            // object.
            prepareSocialNetworks();
            socialNameAdapter = new ArrayAdapter<>(this,
                    R.layout.sp_item_form_white, R.id.tv_item, social_networks);
            sp_social_name.setAdapter(socialNameAdapter);
            // A Spinner reports its initial position 0 once it is laid out, so the placeholder
            // also passes through setSocialNetwork. It usually matches no stored entry, which
            // leaves socialNetwork non-null with the placeholder as its name; that is why
            // validation also checks the selected text.
            sp_social_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setSocialNetwork(social_networks.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save starts only when a real network is selected; otherwise validation shows
                    // a snackbar and nothing is sent.
                    if (validation())
                        saveSocialNetworks();
                }
            });
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the keyboard before the confirmation dialog opens over the form.
                    Utils.hideMyKeyboard(v);
                    deleteSocialNetworkPopUp();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the chosen name in the profile. If an entry is found, its link is shown and delete
     * is enabled. If not, a new entry with only the name is created, the link field is cleared and
     * delete is disabled, since no stored id exists for deleteSocialNetwork to send.
     */
    private void setSocialNetwork(String social_name) {
        try {
            socialNetwork = getSocialNetwork(social_name);
            if (socialNetwork != null) {
                ed_social_link.setText(socialNetwork.getSocial_link());
                tv_delete.setEnabled(true);
            } else {
                socialNetwork = new SocialNetwork();
                socialNetwork.setSocial_name(social_name);
                ed_social_link.setText("");
                tv_delete.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search comparing names case-insensitively; for example, a stored "facebook" matches
     * the spinner item "Facebook". It returns the first match, or null when the profile is null or
     * its list is null or empty.
     */
    private SocialNetwork getSocialNetwork(String social_name) {
        if (profileResponse != null) {
            if (profileResponse.getSocial_networks() != null && !profileResponse.getSocial_networks().isEmpty()) {
                for (int i = 0; i < profileResponse.getSocial_networks().size(); i++) {
                    if (social_name.equalsIgnoreCase(profileResponse.getSocial_networks().get(i).getSocial_name())) {
                        return profileResponse.getSocial_networks().get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clearing first keeps the entries from being repeated if this runs again. Only the first item
     * comes from a string resource; the network names are fixed.
     */
    private void prepareSocialNetworks() {
        social_networks.clear();
        social_networks.add(getString(R.string.select_network));
        social_networks.add("Facebook");
        social_networks.add("Twitter");
        social_networks.add("Youtube");
        social_networks.add("Google");
        social_networks.add("Instagram");
        social_networks.add("Pinterest");
        social_networks.add("LinkedIn");
        social_networks.add("RSS");
    }

    private boolean validation() {
        // Rejects the form when no selection has happened yet, or when the selected text equals
        // the literal "Select network", compared ignoring case.
        if (socialNetwork == null || sp_social_name.getSelectedItem().toString().equalsIgnoreCase("Select network")) {
            MsgWrapper.showSnackBar(tv_save, getString(R.string.select_social_network));
            return false;
        }
        return true;
    }

    /**
     * Sends the selected name, the typed URL, the logged-in user's id and the fixed company id as
     * form fields. When offline, only the no-connection message is shown.
     */
    private void saveSocialNetworks() {
        try {
            if (MainApplication.isConnected) {
                // The link is read here on the UI thread, before the worker thread starts, so the
                // EditText is never touched off the main thread.
                final String social_link = ed_social_link.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MsgWrapper.showRingProgress(pb_save, tv_save);
                            FormBody.Builder formBody = new FormBody.Builder();
                            formBody.add("social_name", socialNetwork.getSocial_name());
                            formBody.add("url", social_link);
                            formBody.add("contractor_id", "" + MainApplication.getLoginUser().getUser_id());
                            formBody.add("company_id", "" + Constants.COMPANY_ID);
                            // Runs on the worker thread; the reply is handed to the UI thread
                            // below, because it updates views and the profile list.
                            AddSocialNetworksResponse msgResponse = RequestWrapper.addEditSocialNetworks(formBody);
                            AddEditSocialNetworksActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (msgResponse != null) {
                                            switch (msgResponse.getType()) {
                                                case success:
                                                    try {
                                                        // A profile with no list yet gets an empty one, so
                                                        // the returned entry can be added.
                                                        if (profileResponse.getSocial_networks() == null) {
                                                            profileResponse.setSocial_networks(new ArrayList<SocialNetwork>());
                                                        }
                                                        // Merges by social_id: an entry with the same id is
                                                        // replaced (an edit), otherwise the returned entry
                                                        // is appended (a new network). For example, with
                                                        // stored ids [3, 7], a reply with id 7 replaces
                                                        // index 1, and a reply with id 9 is appended as a
                                                        // third entry.
                                                        if (!profileResponse.getSocial_networks().isEmpty()) {
                                                            boolean isCatExist = false;
                                                            for (int i = 0; i < profileResponse.getSocial_networks().size(); i++) {
                                                                if (profileResponse.getSocial_networks().get(i).getSocial_id() == msgResponse.getSocialNetwork().getSocial_id()) {
                                                                    isCatExist = true;
                                                                    profileResponse.getSocial_networks().set(i, msgResponse.getSocialNetwork());
                                                                    break;
                                                                }
                                                            }
                                                            if (!isCatExist) {
                                                                profileResponse.getSocial_networks().add(msgResponse.getSocialNetwork());
                                                            }
                                                        } else {
                                                            profileResponse.getSocial_networks().add(msgResponse.getSocialNetwork());
                                                        }
                                                        // The caller receives the server's message in the
                                                        // "msg" extra together with RESULT_OK.
                                                        Intent intent = new Intent();
                                                        intent.putExtra("msg", msgResponse.getMsg());
                                                        setResult(Activity.RESULT_OK, intent);
                                                        finish();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case error:
                                                    MsgWrapper.showSnackBar(tv_save, msgResponse.getMsg());
                                                    break;
                                            }
                                        }
                                        // Runs after success, after an error reply, and also when
                                        // the reply is null, so the save button comes back in each
                                        // of these cases.
                                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before deleting, and only while connected. The positive button starts
     * deleteSocialNetwork; the negative button just closes the dialog.
     */
    private void deleteSocialNetworkPopUp() {
        if (MainApplication.isConnected) {
            try {
                final AlertDialog deleteDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Confirm))
                        .setMessage(getString(R.string.delete_social_network))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSocialNetwork();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // Button colors are set in the show listener because AlertDialog creates its
                // buttons only when it is shown, so getButton would return null before that.
                deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                        deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                    }
                });
                deleteDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Deletes by the social_id of the current selection. The delete button is enabled only when
     * setSocialNetwork found a stored entry, so the id comes from the profile's list.
     */
    public void deleteSocialNetwork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_delete, tv_delete);
                    MsgTypeResponse msgResponse = RequestWrapper.deleteSocialNetworks(socialNetwork.getSocial_id());
                    AddEditSocialNetworksActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The progress is dismissed before the reply is checked, so the
                                // button returns even when the reply is null.
                                MsgWrapper.dismissRingProgress(pb_delete, tv_delete);
                                if (msgResponse != null) {
                                    switch (msgResponse.getType()) {
                                        case success:
                                            // Removes only the first entry whose id matches the
                                            // deleted one from the in-memory list, keeping it in
                                            // step with the server.
                                            for (int i = 0; i < profileResponse.getSocial_networks().size(); i++) {
                                                if (profileResponse.getSocial_networks().get(i).getSocial_id() == socialNetwork.getSocial_id()) {
                                                    profileResponse.getSocial_networks().remove(i);
                                                    break;
                                                }
                                            }
                                            Intent intent = new Intent();
                                            intent.putExtra("msg", msgResponse.getMsg());
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                            break;
                                        case error:
                                            MsgWrapper.showSnackBar(tv_save, msgResponse.getMsg());
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
