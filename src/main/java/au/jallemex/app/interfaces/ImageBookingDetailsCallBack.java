/*
 * Callback asking the listener to delete the image at a list position.
 */
package au.jallemex.app.interfaces;

public interface ImageBookingDetailsCallBack {

    void deleteImage(int position);
}
