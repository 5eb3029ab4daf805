/*
 * Generic outcome callback: success, success with a list position, or failure.
 */
package au.jallemex.app.interfaces;

public interface GeneralCallback {

    void onSuccess();

    void onSuccess(int position);

    void onFailed();
}
