package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A field worker assigned to a booked service. booking_id repeats the service's booking id so the
 * technicians of a booking can be looked up directly.
 */
@DatabaseTable(tableName = "serviceTechnicians")
public class ServiceTechnicians implements Serializable {

    private static final String KEY_BOOKING_ID = "booking_id";
    private static final String KEY_CONTRACTOR_ID = "contractor_id";
    public static final String KEY_BOOKING_SERVICE_ID = "booking_service_id";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_SERVICE_ID, foreign = true)
    private transient BookingService bookingService;

    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @SerializedName("contractor_id")
    @DatabaseField(columnName = KEY_CONTRACTOR_ID)
    private int contractor_id;

    @SerializedName("display_name")
    @DatabaseField(columnName = "display_name")
    private String display_name;

    @SerializedName("first_name")
    @DatabaseField(columnName = "first_name")
    private String first_name;

    @SerializedName("username")
    @DatabaseField(columnName = "username")
    private String username;

    @SerializedName("is_general_fieldworker")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_general_fieldworker")
    private boolean is_general_fieldworker;

    public ServiceTechnicians() {
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getUsername() {
        return username;
    }

    public boolean isIs_general_fieldworker() {
        return is_general_fieldworker;
    }

    /**
     * Stores the technician under the booked service, taking the booking id from the service's
     * booking.
     */
    public void save(BookingService service) {
        try {
            bookingService = service;
            if (service.getBooking() != null)
                booking_id = service.getBooking().getId();
            MainApplication.serviceTechniciansDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the logged-in user is one of the technicians of the booked service.
     */
    public static boolean checkIfServiceAssignedToLoggedFieldworker(int bookingId, int bookingServiceId) {
        if (MainApplication.getLoginUser() == null)
            return false;
        try {
            return MainApplication.serviceTechniciansDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId)
                    .and().eq(KEY_BOOKING_SERVICE_ID, bookingServiceId)
                    .and().eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The technician row of this field worker on the booking, or null.
     */
    public static ServiceTechnicians getServiceTechnicianById(int bookingId, int contractorId) {
        try {
            return MainApplication.serviceTechniciansDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_CONTRACTOR_ID, contractorId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
