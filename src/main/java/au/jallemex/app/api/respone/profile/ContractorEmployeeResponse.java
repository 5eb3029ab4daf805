/*
 * Employee record read from the result of AddEditEmpResponse: ids, name, three emails, three
 * mobiles and three phones, fax, address parts and coordinates. Several Java names differ from
 * their JSON keys, so the @SerializedName values, not the field names, decide what is read. It
 * implements Serializable, and every field is a primitive or a String.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.StringToDoubleAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContractorEmployeeResponse implements Serializable {

    /**
     * The JSON key is subworker_id, but the field and getter use the name employeeId.
     */
    @SerializedName("subworker_id")
    private int employeeId;

    /**
     * A plain int, so a missing key reads as 0.
     */
    @SerializedName("country_id")
    private int country_id;

    @SerializedName("name")
    private String name;

    @SerializedName("email1")
    private String email1;

    @SerializedName("email2")
    private String email2;

    @SerializedName("email3")
    private String email3;

    /**
     * The mobile and phone fields read from keys that end in updated, not from mobile1 or phone1.
     */
    @SerializedName("mobile1updated")
    private String mobile1;

    @SerializedName("mobile2updated")
    private String mobile2;

    @SerializedName("mobile3updated")
    private String mobile3;

    @SerializedName("phone1updated")
    private String phone1;

    @SerializedName("phone2updated")
    private String phone2;

    @SerializedName("phone3updated")
    private String phone3;

    @SerializedName("fax")
    private String fax;

    @SerializedName("unit_lot_number")
    private String unit_lot_number;

    @SerializedName("street_number")
    private String street_number;

    @SerializedName("street_address")
    private String street_address;

    @SerializedName("suburb")
    private String suburb;

    @SerializedName("postcode")
    private String postcode;

    @SerializedName("state")
    private String state;

    /**
     * Read through StringToDoubleAdapter rather than Gson's default double reading; a missing key
     * leaves 0.0.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("lat")
    private double lat;

    /**
     * Same adapter as lat; a missing key also gives 0.0, so 0.0 alone does not prove the server
     * sent a coordinate.
     */
    @JsonAdapter(StringToDoubleAdapter.class)
    @SerializedName("lon")
    private double lon;

    public int getEmployeeId() {
        return employeeId;
    }

    public int getCountry_id() {
        return country_id;
    }

    public String getName() {
        return name;
    }

    public String getEmail1() {
        return email1;
    }

    public String getEmail2() {
        return email2;
    }

    public String getEmail3() {
        return email3;
    }

    public String getMobile1() {
        return mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public String getFax() {
        return fax;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    /**
     * Returns street_number; the getter name is unlike the ContractorOwnerResponse getter for the
     * same key.
     */
    public String getStreenNmber() {
        return street_number;
    }

    /**
     * Returns street_address under a camel-case name, unlike the owner class's getStreet_address.
     */
    public String getStreetAddress() {
        return street_address;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getState() {
        return state;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
