/*
 * One row that is both an ORMLite table row and a Gson model; each column uses the same name as
 * its JSON key. The id is generated by the database when the row is inserted.
 */
package au.jallemex.customer.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An address the customer picked before, offered again when searching for an address.
 */
@DatabaseTable(tableName = "customerPlaceHistory")
public class CustomerPlaceHistory implements Serializable {

    /**
     * id is an Integer, so it stays null until the database assigns it on insert.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;

    @SerializedName("place_id")
    @DatabaseField(columnName = "place_id")
    private String placeId;

    @SerializedName("description")
    @DatabaseField(columnName = "description")
    private String description;

    @SerializedName("lat")
    @DatabaseField(columnName = "lat")
    private double lat;

    @SerializedName("lon")
    @DatabaseField(columnName = "lon")
    private double lon;

    /**
     * ORMLite needs this no-argument constructor to build rows when it reads them.
     */
    public CustomerPlaceHistory() {
    }
}
