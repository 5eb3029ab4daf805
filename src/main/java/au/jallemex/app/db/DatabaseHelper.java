/*
 * Creates and upgrades the app's SQLite database through ORMLite, driven by one fixed array of
 * entity classes. The open helper calls onCreate when the database file is first made and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. onUpgrade drops each listed
 * table and then calls onCreate, so both paths create tables from the same list. A failure on one
 * class is logged, reported to Crashlytics and skipped, and the loop goes on with the next class.
 */
package au.jallemex.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.AppOnBoarding;
import au.jallemex.app.db.table.AssignBookingNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingJobRequestMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysSubworker;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingStatusCount;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.db.table.RejectedVisitAnswers;
import au.jallemex.app.db.table.RejectedVisitComments;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.db.table.ServiceTechnicians;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.db.table.Setting;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.db.CustomerPlaceHistory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's SQLite database. It holds one table for each class MainApplication.createTableDao
 * asks a DAO for; an upgrade drops them all and creates them again, since everything in them is
 * downloaded again from the server.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name under the app's database directory. Changing it makes the helper open a different,
     * empty file; the old file is left where it is.
     */
    private static final String DATABASE_NAME = "jallemex.db";
    /**
     * Raising this makes the helper run onUpgrade on installed copies, which empties every listed
     * table. SQLiteOpenHelper rejects a version below 1, and lowering it makes the platform call
     * onDowngrade, which throws by default.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The order here is the order in which tables are created and dropped. A class that has a DAO
     * but is missing here gets no table, so its queries fail with SQLException when they run.
     * onCreate only runs for a new file, so adding a class for copies already installed also needs
     * DATABASE_VERSION raised. Classes from other packages (ServiceRates, CustomerPlaceHistory)
     * get their tables here as well.
     */
    private static final Class<?>[] TABLES = {
            User.class,
            Customer.class,
            BookingStatusCount.class,
            Booking.class,
            Estimate.class,
            Invoice.class,
            BookingService.class,
            ServiceAttribute.class,
            ServiceAttributeValue.class,
            AllowedBookingStatus.class,
            BookingStatus.class,
            AllPropertyType.class,
            BookingMultipleDays.class,
            AllNotification.class,
            ContractorServices.class,
            ContractorAttribute.class,
            ContractorAttributeListValue.class,
            BookingAttendancee.class,
            Payments.class,
            Refunds.class,
            Unavailable.class,
            PaymentType.class,
            Complaint.class,
            ComplaintType.class,
            RejectedOptions.class,
            RejectQuestions.class,
            RejectedAnswers.class,
            RejectedVisitAnswers.class,
            Image.class,
            ImageTag.class,
            ImageOffline.class,
            ContractorDiscussion.class,
            BookingDashboard.class,
            CustomerContact.class,
            ServiceAvailabilityItem.class,
            RejectedQuestionsComments.class,
            RejectedVisitComments.class,
            CustomerPlaceHistory.class,
            AppOnBoarding.class,
            BookingContractorPayment.class,
            SmsJobStatus.class,
            UploadedImage.class,
            AssignBookingNotification.class,
            ServiceRates.class,
            ContractorServicesCategories.class,
            ServicesProducts.class,
            ServicesTaxRate.class,
            BookingServiceProducts.class,
            Setting.class,
            UpdateBookingQuestions.class,
            UpdateBookingOptions.class,
            UpdateBookingAnswer.class,
            QuestionForms.class,
            AnswerAttachment.class,
            BookingAddress.class,
            BusinessAddress.class,
            BookingSelectedProperties.class,
            BookingDifferentTaxRate.class,
            BookingTodayScheduledVisitJobStatus.class,
            CustomerCustomField.class,
            CustomerCustomFieldValues.class,
            BookingServiceIdsWithClone.class,
            ServiceTechnicians.class,
            BookingMultipleDaysSubworker.class,
            BookingTimeSuggestions.class,
            BookingJobRequestMultipleDays.class,
    };

    /**
     * The null cursor factory means the platform default. The constructor does not open the file;
     * it is opened when a connection is first asked for.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Each class is tried on its own, so one bad table definition does not stop the remaining
        // tables from being created.
        for (Class<?> table : TABLES) {
            try {
                // The "if not exists" form matters when onUpgrade could not drop a table: that
                // table is kept with its old columns and no error is raised here.
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (SQLException e) {
                // The exception is not rethrown, so the helper still finishes and records the new
                // version. A table that failed here stays missing until the version is raised
                // again.
                Log.e("DatabaseHelper", "Could not create table for " + table.getSimpleName(), e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * oldVersion and newVersion are not read, so every upgrade ends the same way; going from 1 to
     * 2 or from 1 to 5 both drop and recreate all listed tables. A table whose class is no longer
     * in TABLES is never dropped and stays in the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        for (Class<?> table : TABLES) {
            try {
                // The true flag makes ORMLite ignore errors from the drop, so a table that was
                // never created does not stop the loop.
                TableUtils.dropTable(connectionSource, table, true);
            } catch (SQLException e) {
                Log.e("DatabaseHelper", "Could not drop table for " + table.getSimpleName(), e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Runs only after every drop has been tried, so each class gets a fresh table built from
        // its current field annotations.
        onCreate(database, connectionSource);
    }
}
