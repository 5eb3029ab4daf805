package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A tag a photo can be filed under (for example before or after).
 */
@DatabaseTable(tableName = "imageTag")
public class ImageTag implements Serializable {

    @SerializedName("tag_id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    public ImageTag() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Every stored tag; an empty list on a database error.
     */
    public static List<ImageTag> getAllImageTags() {
        try {
            return MainApplication.ImageTagDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
