package au.jallemex.app.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Company data of the signed-in session and the storage folders that uploads go to. The folder
 * names are replaced by the server's values when the company flags arrive.
 */
public class Constants {

    public static String COMPANY_ID = "";
    public static String COMPANY_NAME = "";

    public static final String DEFAULT_LANGUAGE = "en";

    public static String IMAGE_ATTACHMENT = "images";
    public static String COMPANY_IMAGE_ATTACHMENT = "company_images";
    public static String AUDIO_ATTACHMENT = "audio";
    public static String FILES_ATTACHMENT = "files";
    public static String USER_ATTACHMENT = "users";
    public static String CUSTOMERS_PIC_ATTACHMENT = "customers_pic";
    public static String CUSTOMER_PROPERTY_ATTACHMENT = "customer_property";

    /**
     * Reloads the company id and name of a customer session from the "CUSTOMER_SETTING" file. A
     * field worker's values are set from the login user instead.
     */
    public static void setCompanyName() {
        SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        COMPANY_ID = "" + preferences.getInt("company_id", 0);
        COMPANY_NAME = preferences.getString("company_name", "");
    }
}
