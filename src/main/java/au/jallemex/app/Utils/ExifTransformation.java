/*
 * A Picasso transformation that reads the EXIF orientation from the image's own Uri, not from the
 * decoded bitmap, and rotates the bitmap by 90, 180 or 270 degrees.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Transformation;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Picasso transformation that turns a photo upright using the orientation stored in its EXIF
 * data.
 */
public class ExifTransformation implements Transformation {
    private final Context context;
    private final Uri uri;

    public ExifTransformation(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int degrees = 0;
        try {
            InputStream inputStream;
            // A Uri without a scheme, or a file Uri, is read as a plain path; other Uris go
            // through the content resolver.
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                inputStream = new FileInputStream(uri.getPath());
            } else {
                inputStream = context.getContentResolver().openInputStream(uri);
            }
            if (inputStream != null) {
                try {
                    ExifInterface exif = new ExifInterface(inputStream);
                    degrees = Utils.exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Degrees stay 0 both for upright photos and when reading EXIF failed, so the bitmap is
        // returned unchanged.
        if (degrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Picasso expects the source to be recycled when a new bitmap is returned, but never when
        // the source itself is returned.
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    @Override
    public String key() {
        // The Uri is part of the key, so Picasso caches each image's transformed result
        // separately.
        return "exif(" + uri + ")";
    }
}
