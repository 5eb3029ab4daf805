package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A photo of a booking. Server photos carry their paths relative to the photo URL and the id used
 * to delete them; islocal marks a photo that exists only as a file on the device.
 */
@DatabaseTable(tableName = "image")
public class Image implements Serializable {

    public static final String KEY_BOOKING_ID = "booking_id";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @SerializedName("actual_image_id")
    @DatabaseField(columnName = "actual_image_id")
    private int actualImageId;

    @SerializedName("image_path")
    @DatabaseField(columnName = "image_path")
    private String imagePath;

    @SerializedName("thumbnail_path")
    @DatabaseField(columnName = "thumbnail_path")
    private String thumbnailPath;

    @DatabaseField(columnName = "is_local")
    private boolean islocal;

    // transient: a serialized image list (for example in a dialog's arguments) does not carry
    // the whole booking; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private transient Booking booking;

    public Image() {
    }

    public int getActualImageId() {
        return actualImageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public boolean getIslocal() {
        return islocal;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }
}
