package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Property type lookup (for example "House", "Unit"), keyed by the server's id.
 */
@DatabaseTable(tableName = "allPropertyType")
public class AllPropertyType implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_NAME = "name";

    @SerializedName("property_type_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    @SerializedName("name")
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    public AllPropertyType() {
    }

    /**
     * Returns the id of the property type with this name, or "" when there is none.
     */
    public static String getPropertyTypeID(String name) {
        try {
            AllPropertyType propertyType = MainApplication.allPropertyTypeDao.queryBuilder().where().eq(KEY_NAME, new SelectArg(name)).queryForFirst();
            if (propertyType != null && propertyType.id != null)
                return propertyType.id;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }
}
