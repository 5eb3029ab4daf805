/*
 * Maps a service category from the JSON "category_id", "name" and "image" keys to a row of
 * contractorServicesCategories, keyed by the server's category id.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A category grouping the contractor's services.
 */
@DatabaseTable(tableName = "contractorServicesCategories")
public class ContractorServicesCategories implements Serializable {

    @SerializedName("category_id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    @SerializedName("image")
    @DatabaseField(columnName = "image")
    private String image;

    /**
     * Gson and ORMLite create instances through this constructor; the fields have no accessors
     * here.
     */
    public ContractorServicesCategories() {
    }
}
