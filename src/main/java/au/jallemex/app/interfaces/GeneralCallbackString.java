/*
 * Outcome callback passing a string on success and nothing on failure.
 */
package au.jallemex.app.interfaces;

public interface GeneralCallbackString {

    void onSuccess(String s);

    void onFail();
}
