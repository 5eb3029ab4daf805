/*
 * Holds one extra contact person of a customer, mapped from JSON through Gson and stored by
 * ORMLite in customerContact under the server's contact_id. The owning Customer is linked through
 * setCustomer, and only its id is written to customer_id. The static delete uses that column to
 * remove all of a customer's contacts at once. Phone and mobile fields read JSON keys ending in
 * "updated" but are stored in columns without that suffix.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A further contact person of a customer. The JSON keys of phones and mobiles end in "updated",
 * as they do for Customer.
 */
@DatabaseTable(tableName = "customerContact")
public class CustomerContact implements Serializable {

    private static final String KEY_ID = "_id";
    /**
     * Public column name of the parent link, used by delete and available to other queries by
     * customer.
     */
    public static final String KEY_CUSTOMER_ID = "customer_id";

    /**
     * id = true: the server's contact id is the primary key as given, and ORMLite does not
     * generate one.
     */
    @SerializedName("contact_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_CUSTOMER_ID, foreign = true)
    private transient Customer customer;

    @SerializedName("title")
    @DatabaseField(columnName = "title")
    private String title;

    @SerializedName("user_role")
    @DatabaseField(columnName = "user_role")
    private String user_role;

    @SerializedName("first_name")
    @DatabaseField(columnName = "first_name")
    private String first_name;

    @SerializedName("last_name")
    @DatabaseField(columnName = "last_name")
    private String last_name;

    /**
     * Gson reads only "phone1updated" here, so JSON carrying a plain "phone1" key leaves this
     * field null. The same holds for the other phone and mobile fields.
     */
    @SerializedName("phone1updated")
    @DatabaseField(columnName = "phone1")
    private String phone1;

    @SerializedName("phone2updated")
    @DatabaseField(columnName = "phone2")
    private String phone2;

    @SerializedName("phone3updated")
    @DatabaseField(columnName = "phone3")
    private String phone3;

    @SerializedName("mobile1updated")
    @DatabaseField(columnName = "mobile1")
    private String mobile1;

    @SerializedName("mobile2updated")
    @DatabaseField(columnName = "mobile2")
    private String mobile2;

    @SerializedName("mobile3updated")
    @DatabaseField(columnName = "mobile3")
    private String mobile3;

    /**
     * Unlike the phones, the email fields use the same name for the JSON key and the column.
     */
    @SerializedName("email1")
    @DatabaseField(columnName = "email1")
    private String email1;

    @SerializedName("email2")
    @DatabaseField(columnName = "email2")
    private String email2;

    @SerializedName("email3")
    @DatabaseField(columnName = "email3")
    private String email3;

    public CustomerContact() {
    }

    public Integer getId() {
        return id;
    }

    /**
     * Takes an int, so the id can be set here but never cleared back to null.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * The customer must be set before the contact is stored, or customer_id stays empty and delete
     * will not find the row. The link is transient and is lost after serialization.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getMobile1() {
        return mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public void setMobile3(String mobile3) {
        this.mobile3 = mobile3;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    /**
     * Removes every contact of the customer.
     */
    public static void delete(int customerId) {
        // Builds a single DELETE whose only condition is customer_id equal to the argument. A
        // customer with no contacts deletes nothing and raises no error.
        try {
            DeleteBuilder<CustomerContact, Integer> deleteBuilder = MainApplication.customerContactDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_CUSTOMER_ID, customerId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            // Errors are printed and swallowed, so the caller cannot tell whether the contacts
            // were removed.
            e.printStackTrace();
        }
    }
}
