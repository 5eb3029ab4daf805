/*
 * Reply for several actions at once: the authrezed flag, a message type and text, and optional
 * booking, attachment, login, completeness and url parts. Only the parts a reply sends are filled;
 * absent objects and boxed values stay null, while absent primitives stay 0 or false. The nested
 * BookingResult and AnswerAttachmentObject mirror the JSON objects under booking and
 * answer_attachment.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MsgTypeResponse {

    /**
     * A primitive read through NumberToBooleanAdapter, so a reply with no authrezed key gives
     * false.
     */
    @SerializedName("authrezed")
    @JsonAdapter(NumberToBooleanAdapter.class)
    private boolean authrezed;

    /**
     * Gson maps the JSON string to a Utils.MessageType constant; a value matching no constant
     * yields null.
     */
    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * The bookings sit one level down, as "booking": {"result": [...]}, so callers need
     * getBooking().getResult(), and either step can be null.
     */
    @SerializedName("booking")
    private BookingResult booking;

    @SerializedName("answer_attachment")
    private AnswerAttachmentObject answer_attachment;

    /**
     * A plain int, so a missing key and a sent 0 both read as 0.
     */
    @SerializedName("universal_login")
    private int universal_login;

    /**
     * An Integer rather than int, so null means the reply sent no completeness value, while 0 is a
     * real value.
     */
    @SerializedName("profile_completeness")
    private Integer profile_completeness;

    @SerializedName("url")
    private String url;

    public boolean isAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public BookingResult getBooking() {
        return booking;
    }

    public AnswerAttachmentObject getAnswer_attachment() {
        return answer_attachment;
    }

    public int getUniversal_login() {
        return universal_login;
    }

    public Integer getProfile_completeness() {
        return profile_completeness;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Wraps the result array of bookings under the booking key.
     */
    public static class BookingResult {

        @SerializedName("result")
        private ArrayList<Booking> result;

        public ArrayList<Booking> getResult() {
            return result;
        }
    }

    /**
     * Identifies one stored answer attachment by its own, answer and question ids, each 0 when
     * absent, plus the compressed_file string.
     */
    public static class AnswerAttachmentObject {

        @SerializedName("attachment_id")
        private int attachment_id;

        @SerializedName("compressed_file")
        private String compressed_file;

        @SerializedName("answer_id")
        private int answer_id;

        @SerializedName("question_id")
        private int question_id;

        public int getAttachment_id() {
            return attachment_id;
        }

        public String getCompressed_file() {
            return compressed_file;
        }

        public int getAnswer_id() {
            return answer_id;
        }

        public int getQuestion_id() {
            return question_id;
        }
    }
}
