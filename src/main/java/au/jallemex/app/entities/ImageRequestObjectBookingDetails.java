package au.jallemex.app.entities;

import java.io.Serializable;

/**
 * One image waiting for upload, handed to UploadImageService in an Intent extra list: the local
 * file, the booking it belongs to and either the question it answers or the service, tag and
 * comment it is filed under.
 */
public class ImageRequestObjectBookingDetails implements Serializable {

    private String bookingId;
    private String question_id;
    private String imageFile;
    private int service;
    private String serviceName;
    private int imageType;
    private String imageTypeName;
    private String comment;

    public ImageRequestObjectBookingDetails() {
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public String getImageTypeName() {
        return imageTypeName;
    }

    public void setImageTypeName(String imageTypeName) {
        this.imageTypeName = imageTypeName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
