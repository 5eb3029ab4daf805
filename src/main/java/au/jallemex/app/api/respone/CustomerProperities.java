/*
 * A customer property and its list of selectable values. It is parsed by Gson and can travel
 * between Android components either as Serializable or as Parcelable. The Parcel path writes and
 * reads the fields in one fixed order, and the nested values go through
 * CustomerProperitiesValues.CREATOR.
 */
package au.jallemex.app.api.respone;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerProperities implements Serializable, Parcelable {

    @SerializedName("property_id")
    private int property_id;

    @SerializedName("property_name")
    private String property_name;

    @SerializedName("values")
    private ArrayList<CustomerProperitiesValues> values;

    public int getProperty_id() {
        return property_id;
    }

    public void setProperty_id(int property_id) {
        this.property_id = property_id;
    }

    public String getProperty_name() {
        return property_name;
    }

    public void setProperty_name(String property_name) {
        this.property_name = property_name;
    }

    public ArrayList<CustomerProperitiesValues> getValues() {
        return values;
    }

    public void setValues(ArrayList<CustomerProperitiesValues> values) {
        this.values = values;
    }

    public CustomerProperities() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: id, name, then the values list.
     * Reordering either side misaligns every later field.
     */
    protected CustomerProperities(Parcel in) {
        property_id = in.readInt();
        property_name = in.readString();
        // Rebuilds each element with CustomerProperitiesValues.CREATOR. A list written as null
        // comes back as null.
        values = in.createTypedArrayList(CustomerProperitiesValues.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(property_id);
        dest.writeString(property_name);
        // Writes each value through its own writeToParcel, matching createTypedArrayList on the
        // read side.
        dest.writeTypedList(values);
    }

    @Override
    public int describeContents() {
        // Zero: no field holds a file descriptor.
        return 0;
    }

    /**
     * Used by Android to rebuild instances, including when this object sits inside a Bundle or a
     * typed list.
     */
    public static final Creator<CustomerProperities> CREATOR = new Creator<CustomerProperities>() {
        @Override
        public CustomerProperities createFromParcel(Parcel in) {
            return new CustomerProperities(in);
        }

        @Override
        public CustomerProperities[] newArray(int size) {
            return new CustomerProperities[size];
        }
    };
}
