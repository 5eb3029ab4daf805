package au.jallemex.app.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves edited pictures as JPEG files in the app's pictures folder.
 */
public final class ImageUtility {

    private ImageUtility() {
    }

    /**
     * Writes the bitmap to a new JPEG file and returns its file URI, or null when it cannot be
     * written.
     */
    public static Uri savePicture(Activity activity, Bitmap bitmap) {
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(folder != null ? folder : activity.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (Exception e) {
            Log.e("ImageUtility", "picture not saved", e);
            return null;
        }
    }
}
