/*
 * ORMLite table of on-boarding screens, each with a flag that records whether it has been shown.
 * The database assigns the id when a row is inserted.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Records which on-boarding screens the user has already been shown.
 */
@DatabaseTable(tableName = "appOnBoarding")
public class AppOnBoarding implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "screen")
    private String screen;

    @DatabaseField(columnName = "shown")
    private boolean shown;

    public AppOnBoarding() {
    }
}
