package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;

/**
 * The sync screen after sign-in: downloads the lookup tables and the profile, starts the booking
 * download (GetDataByCount) and opens the dashboard. The static save* downloaders are also called
 * from other places; each runs on the caller's worker thread, stores what the server sends in its
 * table and marks its key in the "SYNCED" preferences.
 */
public class HelloActivity extends BaseActivity {

    private static final String TAG = "HelloActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    saveFlags();
                    saveBookingStatus();
                    saveAllowedBookingStatus();
                    saveUpdateBookingQuestion();
                    saveAllPropertyType();
                    savePaymentsTypes();
                    saveComplaintType();
                    saveRejectQuestions();
                    saveContractorServices();
                    saveNotification();
                    saveUnavailable();
                    saveServiceAvailabilityData();
                    saveProfileData();

                    // The booking download starts over from the first page.
                    SharedPreferences.Editor editor = getSharedPreferences("COUNT", MODE_PRIVATE).edit();
                    editor.putString("count", "1");
                    editor.putBoolean("last_request", false);
                    editor.commit();
                    GetDataByCount.runService(HelloActivity.this);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HelloActivity.this, ContractorDashBoardNew.class);
                        intent.putExtra("isFromLogin", true);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * The company settings and flags of the signed-in user: the server's copy of the user replaces
     * the stored one.
     */
    public static void saveFlags() {
        try {
            JsonElement result = download("flags");
            if (result == null || !result.isJsonObject()) {
                return;
            }
            User user = MainApplication.gson.fromJson(result, User.class);
            if (user == null || user.getAccess_token() == null) {
                return;
            }
            MainApplication.userDao.createOrUpdate(user);
            MainApplication.setLoginUser(user);
            MainApplication.setDateFormat();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void saveBookingStatus() {
        replaceRows("booking-status", BookingStatus[].class, MainApplication.bookingStatusDao);
    }

    public static void saveAllowedBookingStatus() {
        if (replaceRows("allowed-booking-status", AllowedBookingStatus[].class, MainApplication.allowedBookingStatusDao)) {
            MainApplication.allowedBookingStatusArray = AllowedBookingStatus.getAllowedBookingStatus();
        }
    }

    /**
     * The questions come in their forms, each stored with its questions and their options.
     */
    public static void saveUpdateBookingQuestion() {
        try {
            QuestionForms[] forms = downloadRows("update-booking-questions", QuestionForms[].class);
            if (forms == null) {
                return;
            }
            MainApplication.updateBookingOptionsDao.deleteBuilder().delete();
            MainApplication.updateBookingQuestionsDao.deleteBuilder().delete();
            MainApplication.questionFormsDao.deleteBuilder().delete();
            for (QuestionForms form : forms) {
                form.save();
            }
            markSynced("update-booking-questions");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void saveAllPropertyType() {
        replaceRows("all-property-type", AllPropertyType[].class, MainApplication.allPropertyTypeDao);
    }

    public static void savePaymentsTypes() {
        replaceRows("payment-type", PaymentType[].class, MainApplication.paymentTypeDao);
    }

    public static void saveComplaintType() {
        replaceRows("complaint-types", ComplaintType[].class, MainApplication.complaintTypeDao);
    }

    /**
     * Each question is stored with its options.
     */
    public static void saveRejectQuestions() {
        try {
            RejectQuestions[] questions = downloadRows("all-reject-questions", RejectQuestions[].class);
            if (questions == null) {
                return;
            }
            MainApplication.rejectedOptionsDao.deleteBuilder().delete();
            MainApplication.rejectQuestionsDao.deleteBuilder().delete();
            for (RejectQuestions question : questions) {
                question.save();
            }
            markSynced("all-reject-questions");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each service is stored with its tax rate, attributes, rates and products.
     */
    public static void saveContractorServices() {
        try {
            ContractorServices[] services = downloadRows("contractor_services", ContractorServices[].class);
            if (services == null) {
                return;
            }
            MainApplication.contractorServicesDao.deleteBuilder().delete();
            for (ContractorServices service : services) {
                service.save();
            }
            markSynced("contractor_services");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void saveNotification() {
        replaceRows("Notification", AllNotification[].class, MainApplication.allNotificationDao);
    }

    /**
     * Rows added offline and not yet sent are kept: the server's rows are added or updated.
     */
    public static void saveUnavailable() {
        try {
            Unavailable[] rows = downloadRows("Unavailable", Unavailable[].class);
            if (rows == null) {
                return;
            }
            for (Unavailable row : rows) {
                MainApplication.unavailableDao.createOrUpdate(row);
            }
            markSynced("Unavailable");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void saveServiceAvailabilityData() {
        replaceRows("ServiceAvailabilityData", ServiceAvailabilityItem[].class, MainApplication.serviceAvailabilityItemDao);
    }

    /**
     * The profile is held in ProfileSignelton for the profile screens. The server answers the
     * whole ProfileResponse for the "profile" table.
     */
    public static void saveProfileData() {
        try {
            String response = RequestWrapper.getSyncTable("profile");
            if (response == null) {
                return;
            }
            ProfileResponse profileResponse = MainApplication.gson.fromJson(response, ProfileResponse.class);
            if (profileResponse != null && Boolean.TRUE.equals(profileResponse.getAuthrezed())) {
                ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Bookings changed on the server since the last sync are stored, then acknowledged as the
     * booking download does.
     */
    public static void saveUpdatedBooking() {
        try {
            GetAllBookingResponse response = RequestWrapper.getUpdatedBookings();
            if (response == null || !response.getAuthrezed() || response.getResultAllBookingObject() == null) {
                return;
            }
            ArrayList<Booking> bookings = response.getResultAllBookingObject().getBookings();
            if (bookings != null && !bookings.isEmpty()) {
                Booking.saveBookings(bookings);
                RequestWrapper.postUpdateSync(bookings);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The "result" of the server's answer for one table, or null when the request failed or the
     * user is not authorised.
     */
    private static JsonElement download(String type) {
        String response = RequestWrapper.getSyncTable(type);
        if (response == null) {
            return null;
        }
        JsonObject json = JsonParser.parseString(response).getAsJsonObject();
        JsonElement authorised = json.get("authrezed");
        if (authorised == null || !authorised.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive value = authorised.getAsJsonPrimitive();
        if (value.isBoolean() ? !value.getAsBoolean() : value.getAsInt() != 1) {
            Log.i(TAG, "not authorised for " + type);
            return null;
        }
        return json.get("result");
    }

    /**
     * The rows of one table from the server, or null when the download failed.
     */
    private static <T> T[] downloadRows(String type, Class<T[]> rowsClass) {
        JsonElement result = download(type);
        if (result == null || !result.isJsonArray()) {
            return null;
        }
        return MainApplication.gson.fromJson(result, rowsClass);
    }

    /**
     * The table's key in "SYNCED" is set, so GetDataByCount does not fetch it again.
     */
    private static void markSynced(String type) {
        MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE).edit().putBoolean(type, true).apply();
    }

    /**
     * Replaces the rows of a table without children by the server's.
     */
    private static <T, ID> boolean replaceRows(String type, Class<T[]> rowsClass, Dao<T, ID> dao) {
        try {
            T[] rows = downloadRows(type, rowsClass);
            if (rows == null) {
                return false;
            }
            dao.deleteBuilder().delete();
            for (T row : rows) {
                dao.createOrUpdate(row);
            }
            markSynced(type);
            Log.i(TAG, "saved " + rows.length + " rows of " + type);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }
}
