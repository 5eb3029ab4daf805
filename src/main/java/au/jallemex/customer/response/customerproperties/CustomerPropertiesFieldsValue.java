package au.jallemex.customer.response.customerproperties;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer property field value that the camera screens carry through their Intents and hand
 * back to the screen that opened them.
 */
public class CustomerPropertiesFieldsValue implements Parcelable {

    public CustomerPropertiesFieldsValue() {
    }

    protected CustomerPropertiesFieldsValue(Parcel in) {
    }

    public static final Creator<CustomerPropertiesFieldsValue> CREATOR = new Creator<CustomerPropertiesFieldsValue>() {
        @Override
        public CustomerPropertiesFieldsValue createFromParcel(Parcel in) {
            return new CustomerPropertiesFieldsValue(in);
        }

        @Override
        public CustomerPropertiesFieldsValue[] newArray(int size) {
            return new CustomerPropertiesFieldsValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
