/*
 * Payment terms read from JSON as two strings, the terms type and the terms text, each null when
 * absent; it implements Serializable for Java serialization.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentTerms implements Serializable {

    @SerializedName("payment_terms_type")
    private String paymentTermsType;

    @SerializedName("payment_terms")
    private String paymentTerms;

    public String getPaymentTermsType() {
        return paymentTermsType;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }
}
