/*
 * Caches a booking's contractor payments in an ORMLite table reached through the shared DAO held
 * by MainApplication. Rows are written one at a time with save, removed per booking with delete
 * and read back per booking. Each of the three methods catches the SQLException, prints it and
 * carries on, so a failed write or delete goes unnoticed and a failed read looks like a booking
 * with no payments.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A payment the company made to the contractor for a booking, cached so the contractor's share can
 * be shown offline.
 */
@DatabaseTable(tableName = "bookingContractorPayment")
public class BookingContractorPayment implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_BOOKING_ID = "booking_id";
    private static final String KEY_AMOUNT_PAID = "amount_paid";
    private static final String KEY_CONTRACTOR_INVOICE_STATUS = "contractor_invoice_status";
    private static final String KEY_PAYMENT_DATE = "payment_date";

    /**
     * A null id lets ORMLite generate one on insert; because allowGeneratedIdInsert is set, an id
     * already filled in, for example one read from JSON, is inserted as it is.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    /**
     * The column delete and getBookingContractorPayment filter on; a payment whose booking_id was
     * never set is stored under booking 0.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @SerializedName("amount_paid")
    @DatabaseField(columnName = KEY_AMOUNT_PAID)
    private double amount_paid;

    @SerializedName("contractor_invoice_status")
    @DatabaseField(columnName = KEY_CONTRACTOR_INVOICE_STATUS)
    private String contractor_invoice_status;

    @SerializedName("payment_date")
    @DatabaseField(columnName = KEY_PAYMENT_DATE)
    private String payment_date;

    public BookingContractorPayment() {
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public double getAmount_paid() {
        return amount_paid;
    }

    public String getContractor_invoice_status() {
        return contractor_invoice_status;
    }

    public String getPayment_date() {
        return payment_date;
    }

    public static void save(BookingContractorPayment payment) {
        try {
            // createOrUpdate updates the row with the payment's id or inserts one; after an insert
            // ORMLite writes the generated id back into the object, so saving it again updates
            // that row.
            MainApplication.bookingContractorPaymentDao.createOrUpdate(payment);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every cached payment of the booking.
     */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingContractorPayment, Integer> deleteBuilder = MainApplication.bookingContractorPaymentDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached payments of the booking; an empty list on a database error.
     */
    public static List<BookingContractorPayment> getBookingContractorPayment(int bookingId) {
        try {
            return MainApplication.bookingContractorPaymentDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
