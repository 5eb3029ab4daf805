/*
 * Maps one invoice row for a booking, holding its number and the id of any invoice it was merged
 * into, and looks invoices up by primary key, returning null for a missing id or a database error.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The invoice of a booking, table "invoice"; it arrives inside the booking JSON as "invoices".
 */
@DatabaseTable(tableName = "invoice")
public class Invoice implements Serializable {

    /**
     * The key is not generated; it comes from the server and must be set before storing.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @SerializedName("invoice_number")
    @DatabaseField(columnName = "invoice_number")
    private String invoice_number;

    /**
     * Id of the invoice this one was merged into; 0 while it stands alone.
     */
    @SerializedName("merged_invoice_id")
    @DatabaseField(columnName = "merged_invoice_id")
    private int merged_invoice_id;

    /**
     * foreignAutoRefresh loads the booking together with the invoice; the link is set through
     * setBooking.
     */
    @DatabaseField(columnName = "booking_id", foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    public Invoice() {
    }

    public Integer getId() {
        return id;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public int getMerged_invoice_id() {
        return merged_invoice_id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public static Invoice getInvoiceByID(int id) {
        try {
            // queryForId returns null when no row has this id; a SQL error also ends in null
            // below.
            return MainApplication.invoiceDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
