/*
 * Reply carrying a message type and a ContractorShare that pairs one contractor share figure with
 * its list of BookingContractorPayment records.
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingContractorPayment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BookingContractorPaymentResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    /**
     * Null when the reply has no contractorShare key, so check before reading the share or
     * payments.
     */
    @SerializedName("contractorShare")
    private ContractorShare contractorShare;

    public Utils.MessageType getType() {
        return type;
    }

    public ContractorShare getContractorShare() {
        return contractorShare;
    }

    /**
     * Groups the contractor_share number with the contractor_payments list taken from the same
     * JSON object.
     */
    public static class ContractorShare {

        /**
         * A primitive double, so a missing key reads as 0.0, the same as a real zero share.
         */
        @SerializedName("contractor_share")
        private double contractor_share;

        @SerializedName("contractor_payments")
        private ArrayList<BookingContractorPayment> contractor_payments;

        public double getContractor_share() {
            return contractor_share;
        }

        public ArrayList<BookingContractorPayment> getContractor_payments() {
            return contractor_payments;
        }
    }
}
