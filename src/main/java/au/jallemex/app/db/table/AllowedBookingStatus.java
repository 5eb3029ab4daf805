package au.jallemex.app.db.table;

import android.graphics.Color;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A booking status the company uses, with the colour it is shown in, table
 * "allowedBookingStatus". MainApplication keeps the list in allowedBookingStatusArray.
 */
@DatabaseTable(tableName = "allowedBookingStatus")
public class AllowedBookingStatus {

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    /**
     * booking, estimate or invoice.
     */
    @SerializedName("type")
    @DatabaseField(columnName = "type")
    private String type;

    /**
     * Colour as "#RRGGBB".
     */
    @SerializedName("color")
    @DatabaseField(columnName = "color")
    private String color;

    public AllowedBookingStatus() {
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    public static List<AllowedBookingStatus> getAllowedBookingStatus() {
        try {
            return MainApplication.allowedBookingStatusDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The colour of the named status; grey when the status or its colour is unknown.
     */
    public static int getColorByStatus(String status) {
        AllowedBookingStatus allowedBookingStatus = MainApplication.getAllowedBookingStatusByName(status);
        if (allowedBookingStatus != null && allowedBookingStatus.color != null && !allowedBookingStatus.color.trim().isEmpty()) {
            try {
                return Color.parseColor(allowedBookingStatus.color.trim());
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return Color.GRAY;
    }
}
