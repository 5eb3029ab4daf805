/*
 * Upload outcome callback: success with file paths, plain success, or failure.
 */
package au.jallemex.app.interfaces;

import java.util.ArrayList;

public interface OnUploadCallBack {

    void onSuccess(ArrayList<String> file_paths);

    void onSuccess();

    void onFailed();
}
