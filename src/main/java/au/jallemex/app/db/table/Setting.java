/*
 * Maps one row of the setting table, a name with its value as strings, filled from JSON by Gson,
 * with no accessors or queries of its own.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A named company setting value.
 */
@DatabaseTable(tableName = "setting")
public class Setting implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    @SerializedName("value")
    @DatabaseField(columnName = "value")
    private String value;

    public Setting() {
    }
}
