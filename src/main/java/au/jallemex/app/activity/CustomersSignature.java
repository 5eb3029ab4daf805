/*
 * Captures a customer's drawn signature, saves it as an image in shared storage and uploads it.
 * The result either goes back to a checklist screen as an updated answer or is registered against
 * a booking through a second request. onCreate reads ids and flags from the launching Intent. The
 * save button checks connectivity and, on M and later, media storage permission; a granted
 * permission result with request code 2 also leads into sendData. sendData works on a worker
 * thread: saveSignature gives a local path or Uri, RequestWrapper.uploadInputStream uploads it,
 * and the callback branches on from_form_checklists. The shared isSaving flag blocks back
 * navigation until a failure path clears it or the activity finishes.
 */
package au.jallemex.app.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.OnUploadCallBack;

import com.f1reking.signatureview.SignatureView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * okLister, required by DialogAction, simply finishes the activity.
 */
public class CustomersSignature extends BaseActivity implements DialogAction {

    private SignatureView signatureView;
    Toolbar toolbar;
    TextView tvCustomerName;
    TextView btnSave , tvReset;
    String customerName;
    ProgressBar pb_save;
    /**
     * These start at 0, but onCreate replaces each with -1 when the launching Intent lacks the
     * extra, and those values are sent unchanged to uploadCustomerSignatureImage.
     */
    int customerContactId = 0, booking_id = 0, customerId = 0;
    UpdateBookingAnswer updateBookingAnswer;
    /**
     * Chooses the flow: true returns an updated answer to the caller, false registers the
     * signature against booking_id, customerId and customerContactId.
     */
    boolean from_form_checklists;
    /**
     * Not used here except to be echoed back in the result Intent, so the caller knows which row
     * the answer belongs to.
     */
    int position_in_adapter;
    /**
     * Written from worker threads in sendData and its callbacks, and read on the UI thread in
     * onBackPressed.
     */
    boolean isSaving = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers_signature);
        customerContactId=getIntent().getIntExtra("customerContactId",-1);
        booking_id=getIntent().getIntExtra("booking_id",-1);
        customerId=getIntent().getIntExtra("customerId",-1);
        from_form_checklists=getIntent().getBooleanExtra("from_form_checklists",false);
        position_in_adapter=getIntent().getIntExtra("position_in_adapter",-1);
        try {
            // If the extra cannot be unparceled, the exception is swallowed and the field stays
            // null; sendData then uploads with a shorter name prefix and finishes without setting
            // a result.
            updateBookingAnswer=getIntent().getParcelableExtra("updateBookingAnswer");
        }catch (Exception e){
            e.printStackTrace();
        }
        pb_save=findViewById(R.id.pb_save);
        signatureView = findViewById(R.id.signature_view);
        tvCustomerName = findViewById(R.id.customerName);
        btnSave = findViewById(R.id.btn_save);
        tvReset = findViewById(R.id.tv_reset);
        customerName=getIntent().getStringExtra("customerName");

        toolbar=findViewById(R.id.my_toolbar);
        ViewGroup ll_title=findViewById(R.id.ll_title);
        setSupportActionBar(toolbar);
        TextView ta_back=(TextView) toolbar.findViewById(R.id.ta_back);

        // In checklist mode the whole title block is hidden; otherwise the name is shown only when
        // the extra was present.
        if (from_form_checklists){
            ll_title.setVisibility(View.GONE);
        }else {
            if (customerName!=null)
                tvCustomerName.setText(customerName);
        }
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomersSignature.this.onBackPressed();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the static connectivity flag before anything else, so offline taps show a
                // message and never start a save.
                if (MainApplication.isConnected) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 2 must match the case in onRequestPermissionsResult, which
                        // starts the save once access is granted. Below M, permissions are granted
                        // at install time, so the save starts directly.
                        if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, CheckAndRequestPermission.getMediaImagesStoragePermissions())) {
                            CheckAndRequestPermission.requestStoragePermission(MainApplication.sLastActivity, 2);
                        } else {
                            sendData();
                        }
                    }else{
                        sendData();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
    }

    /**
     * Builds "<external storage root>/<folder_app_name>/Images/<millis>.png" and creates both
     * folders first; a current time of 1234 ms, for example, gives ".../Images/1234.png". Only the
     * pre-Q branch of saveSignature uses it.
     */
    private String getFilename() {
        String file_path = Environment.getExternalStorageDirectory()
                .getPath();
        File dir = new File(file_path, getString(R.string.folder_app_name));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File subDir = new File(dir.getPath(), "Images");
        if (!subDir.exists()) {
            subDir.mkdirs();
        }
        return subDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
    }

    /**
     * Returns a content Uri string on Q and later, or an absolute file path before Q. It returns
     * "" if the bitmap or storage step fails, and sendData then stops without uploading.
     */
    private String saveSignature() {
        String values = "";
        try {
            // The drawing cache is copied into a separate immutable RGB_565 bitmap before the
            // cache is destroyed, so the pixels outlive it. A null cache makes copy throw, and the
            // outer catch then returns "".
            View v1 = signatureView;
            v1.buildDrawingCache(true);
            Bitmap pictureBitmap = v1.getDrawingCache(true).copy(Bitmap.Config.RGB_565, false);
            v1.destroyDrawingCache();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                try {
                    // Relative to the shared Pictures collection. The timestamp uses Locale.US, so
                    // its digits stay ASCII whatever the device language, and two saves within one
                    // second get the same display name.
                    final String path = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.folder_app_name) + File.separator + "Images";
                    final String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                    // The pending flag keeps the new entry hidden from other apps while its bytes
                    // are written; it is cleared at the update below.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    // When insert returns null, nothing is written and values stays "", which
                    // makes sendData abort.
                    if (imageUri != null) {
                        final OutputStream fos = resolver.openOutputStream(imageUri);
                        if (null != pictureBitmap) {
                            pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }

                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                        resolver.update(imageUri, contentValues, null, null);
                        // Set only after the pending flag is cleared, so an exception thrown by
                        // openOutputStream or update leaves the empty result.
                        values = imageUri.toString();
                        if (fos != null) {
                            fos.close();
                            fos.flush();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                FileOutputStream mFileOutStream = null;
                String str = "";

                try {
                    // str is filled before the stream opens. If getFilename throws it stays "",
                    // but once a name exists it is returned even when opening or compressing later
                    // fails.
                    str = getFilename();
                    mFileOutStream = new FileOutputStream(str);
                    if (null != pictureBitmap) {
                        pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutStream);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mFileOutStream != null) {
                        try {
                            mFileOutStream.flush();
                            mFileOutStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                values = str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Everything runs on a new thread because saveSignature writes to storage and the upload calls
     * block. The progress indicator is shown and the button disabled before the save starts, so a
     * second tap cannot start another upload.
     */
    private void sendData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_save, btnSave);
                    changeSubmitButtonState(false);
                    String filePath = saveSignature();
                    // Turns the empty-string failure of saveSignature into an exception, so the
                    // catch below re-enables the button and reports to Crashlytics.
                    if (filePath.isEmpty()) {
                        throw new IOException("Signature image was not saved");
                    }
                    ArrayList<String> file_paths = new ArrayList<>();
                    file_paths.add(filePath);
                    if (from_form_checklists) {
                        // With a question id of 42 the prefix becomes
                        // "question_signature_42_img_". Without an answer object it is just
                        // "question_signature_".
                        String path = "question_signature_";
                        if (updateBookingAnswer != null) {
                            path += "" + updateBookingAnswer.getQuestion_id() + "_img_";
                        }
                        RequestWrapper.uploadInputStream(MainApplication.getContext(), file_paths, path, "jpg", Constants.IMAGE_ATTACHMENT, false, new OnUploadCallBack() {
                            @Override
                            public void onSuccess(ArrayList<String> file_paths) {
                                try {
                                    if (updateBookingAnswer != null) {
                                        Intent intent = new Intent();
                                        // answers keeps the local path or Uri string, while
                                        // signature_url takes the first path returned by the
                                        // upload. The intent carries both the position and the
                                        // updated answer.
                                        updateBookingAnswer.setAnswers(filePath);
                                        updateBookingAnswer.setSignature_url(file_paths.get(0));
                                        intent.putExtra("position_in_adapter", position_in_adapter);
                                        intent.putExtra("updateBookingAnswer", (Parcelable) updateBookingAnswer);
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                    // Runs even when updateBookingAnswer is null, in which case
                                    // the activity finishes without having set a result. isSaving
                                    // is not cleared, since the screen is closing.
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailed() {
                                changeSubmitButtonState(true);
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, btnSave);
                            }
                        });
                    } else {
                        RequestWrapper.uploadInputStream(MainApplication.getContext(), file_paths,
                                "", "jpg",
                                Constants.CUSTOMERS_PIC_ATTACHMENT, false, new OnUploadCallBack() {
                                    @Override
                                    public void onSuccess(ArrayList<String> file_paths) {

                                        // uploadCustomerSignatureImage returns its response
                                        // directly, so it runs on a fresh thread rather than on
                                        // whichever thread delivers this callback.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i("MyAmplifyApp", "" + file_paths.size());
                                                // Every returned path goes into the array, although
                                                // sendData uploads a single file.
                                                JSONArray ja = new JSONArray();
                                                for (int i = 0; i < file_paths.size(); i++) {
                                                    ja.put(file_paths.get(i));

                                                }

                                                MsgProfileResponse msgProfileResponse = RequestWrapper.uploadCustomerSignatureImage(booking_id, customerId, customerContactId, ja);
                                                // The error and else branches re-enable the save button.
                                                // On success it stays disabled.
                                                if (msgProfileResponse != null && msgProfileResponse.getType() != null) {
                                                    String msg;
                                                    switch (msgProfileResponse.getType()) {
                                                        case success:
                                                            isSaving = false;
                                                            MsgWrapper.dismissRingProgress(pb_save, btnSave);
                                                            // Concatenating with "" turns a null message into
                                                            // the text "null" instead of throwing.
                                                            msg = "" + msgProfileResponse.getMsg();
                                                            showSuccessDialog(msg);
                                                            break;
                                                        case error:
                                                            isSaving = false;
                                                            MsgWrapper.dismissRingProgress(pb_save, btnSave);
                                                            msg = "" + msgProfileResponse.getMsg();
                                                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), msg);
                                                            changeSubmitButtonState(true);
                                                            break;
                                                    }
                                                } else {
                                                    changeSubmitButtonState(true);
                                                    isSaving = false;
                                                    MsgWrapper.dismissRingProgress(pb_save, btnSave);
                                                }

                                            }
                                        }).start();

                                    }

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onFailed() {
                                        changeSubmitButtonState(true);
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, btnSave);
                                    }
                                });
                    }


                } catch (Exception e) {
                    // Catches the empty-save exception and any other error raised before an upload
                    // callback takes over, and restores the save button and progress view.
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, btnSave);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Runs on the UI thread because it is called from a worker thread, and fragment transactions
     * must be made there. The "isCustomerSignature" and "isSuccess" flags and the message are
     * passed to General_dialog through its arguments.
     */
    private void showSuccessDialog(String msg) {
        CustomersSignature.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCustomerSignature", true);
                    bundle.putBoolean("isSuccess", true);
                    bundle.putString("message", msg);
                    General_dialog dialog = new General_dialog();
                    dialog.setArguments(bundle);
                    dialog.show(getSupportFragmentManager(), "checkout");
                    // Utils.deleteImages is called right after the dialog is shown.
                    Utils.deleteImages();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Posts to the UI thread so the worker threads in sendData can call it; any exception thrown
     * while posting is recorded to Crashlytics.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            CustomersSignature.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSave.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial where the user chose not to be asked again opens a dialog that leads to the
        // settings screen. Any other denial does nothing, and a grant goes straight to sendData
        // without checking connectivity again.
        switch (requestCode) {
            case 2:
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, CheckAndRequestPermission.getGrantMsgMediaImagesStoragePermissions());
                    }
                } else {
                    sendData();
                }
                break;

        }
    }

    @Override
    public void okLister() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isSaving) {
            Snackbar.make(btnSave, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
