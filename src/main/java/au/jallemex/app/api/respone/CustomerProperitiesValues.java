/*
 * One selectable value of a customer property. Gson fills the id, name and extra details from the
 * server, while property_id and checked are set on the client. Unlike Gson, the Parcel path copies
 * all five fields, so a value keeps its client state when passed between components.
 */
package au.jallemex.app.api.respone;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerProperitiesValues implements Serializable, Parcelable {

    @SerializedName("customer_property_id")
    private int customer_property_id;

    @SerializedName("customer_property_name")
    private String customer_property_name;

    @SerializedName("value_extra_details")
    private String value_extra_details;

    /**
     * Not annotated with a different key. Gson matches it by the name "property_id", and the app
     * sets it through setProperty_id.
     */
    private int property_id;

    /**
     * Selection state with a setter only. It survives parcelling because writeToParcel stores it
     * as a byte.
     */
    private boolean checked;

    public int getCustomer_property_id() {
        return customer_property_id;
    }

    public void setCustomer_property_id(int customer_property_id) {
        this.customer_property_id = customer_property_id;
    }

    public String getCustomer_property_name() {
        return customer_property_name;
    }

    public void setCustomer_property_name(String customer_property_name) {
        this.customer_property_name = customer_property_name;
    }

    public String getValue_extra_details() {
        return value_extra_details;
    }

    public void setValue_extra_details(String value_extra_details) {
        this.value_extra_details = value_extra_details;
    }

    public int getProperty_id() {
        return property_id;
    }

    public void setProperty_id(int property_id) {
        this.property_id = property_id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public CustomerProperitiesValues() {
    }

    /**
     * The field order must mirror writeToParcel: int, string, string, int, byte.
     */
    protected CustomerProperitiesValues(Parcel in) {
        customer_property_id = in.readInt();
        customer_property_name = in.readString();
        value_extra_details = in.readString();
        property_id = in.readInt();
        // Parcel has no boolean read here, so the byte is decoded. A stored 1 gives 1 != 0, which
        // is true, and a stored 0 gives false.
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(customer_property_id);
        dest.writeString(customer_property_name);
        dest.writeString(value_extra_details);
        dest.writeInt(property_id);
        // Encodes checked as 1 for true or 0 for false, the form the Parcel constructor decodes.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Also passed to createTypedArrayList by CustomerProperities to rebuild its values list.
     */
    public static final Creator<CustomerProperitiesValues> CREATOR = new Creator<CustomerProperitiesValues>() {
        @Override
        public CustomerProperitiesValues createFromParcel(Parcel in) {
            return new CustomerProperitiesValues(in);
        }

        @Override
        public CustomerProperitiesValues[] newArray(int size) {
            return new CustomerProperitiesValues[size];
        }
    };
}
