package au.jallemex.app.entities;

/**
 * One row of the contact numbers list on the profile screens: the number, its kind and its country
 * code. error marks a row the server rejected.
 */
public class ContactNumber {

    public enum Type {
        MOBILE, PHONE, FAX
    }

    private String number;
    private Type type;
    private String country_code;
    private boolean error;

    public ContactNumber(String number, Type type, String country_code, boolean error) {
        this.number = number;
        this.type = type;
        this.country_code = country_code;
        this.error = error;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
