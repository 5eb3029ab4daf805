/*
 * Holds thin wrappers over Utils, one shared NewBooking, and image compression. compressImage
 * decodes in two passes, first reading only the image size and then decoding a subsampled bitmap.
 * It then scales and rotates the bitmap and writes it as JPEG to the cache. open, decode and
 * getRotation each open their own stream, so the image source must be readable more than once.
 */
package au.jallemex.customer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.entities.NewBooking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Helpers of the customer screens, plus the booking a customer is building.
 */
public class CustomerUtils {
    /**
     * The maximum length in pixels of the image's longer side.
     */
    private static final int MAX_IMAGE_SIDE = 1280;
    /**
     * The JPEG quality on Bitmap.compress's 0–100 scale.
     */
    private static final int JPEG_QUALITY = 80;

    /**
     * The "type" of customer server responses.
     */
    public enum MessageType {
        success,
        error,
        warning,
        info
    }

    /**
     * One static instance shared by the whole process, so every screen that builds a booking reads
     * and writes the same object.
     */
    public static NewBooking newBooking = new NewBooking();

    public static boolean isValidEmail(String email) {
        return Utils.isValidEmail(email);
    }

    public static void hideMyKeyboard(View view) {
        Utils.hideMyKeyboard(view);
    }

    public static void enableClick(View view) {
        Utils.enableClick(view);
    }

    /**
     * Writes a JPEG copy of the image, upright and at most 1280 pixels on its longer side, into
     * the cache folder that Utils.deleteImages empties, and returns its path. The image may be a
     * file path or a content/file Uri string; when it cannot be read the original is returned.
     */
    public static String compressImage(String image, Context context) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size and allocates no pixels. If the image can't be
            // decoded, the width and height are not positive and the original path is returned.
            bounds.inJustDecodeBounds = true;
            decode(image, context, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return image;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Picks the largest power-of-two sample that keeps the longer side at 1280 or more.
            // For a 4000-pixel side: 4000/2 = 2000 ≥ 1280, so the sample becomes 2; 4000/4 = 1000
            // < 1280 stops the loop, so the bitmap decodes at 2000 pixels.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(image, context, options);
            if (bitmap == null) {
                return image;
            }
            // Finishes the resize exactly: 1280/2000 gives 0.64, which brings the 2000-pixel side
            // to 1280. The result is capped at 1, so an 800-pixel image is never enlarged.
            float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            int degrees = getRotation(image, context);
            if (degrees != 0) {
                // The matrix scales first and rotates second, so the 1280 limit holds for the
                // upright image too.
                matrix.postRotate(degrees);
            }
            // Filtering is on, so the scaled pixels are smoothed.
            Bitmap compressed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            File directory = new File(context.getCacheDir(), Utils.COMPRESSED_IMAGES_FOLDER);
            if (!directory.exists() && !directory.mkdirs()) {
                return image;
            }
            // The file name combines the current time with the path's hash, so compressing the
            // same image again writes a new file.
            File output = new File(directory, System.currentTimeMillis() + "_" + Math.abs(image.hashCode()) + ".jpg");
            FileOutputStream outputStream = new FileOutputStream(output);
            compressed.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
            outputStream.close();
            return output.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // On any failure the input is returned unchanged, so callers can still use the
            // original image.
            return image;
        }
    }

    private static InputStream open(String image, Context context) throws Exception {
        // content: and file: addresses are opened through the ContentResolver; any other string is
        // treated as a plain file path.
        if (image.startsWith("content:") || image.startsWith("file:")) {
            return context.getContentResolver().openInputStream(Uri.parse(image));
        }
        return new FileInputStream(image);
    }

    private static Bitmap decode(String image, Context context, BitmapFactory.Options options) throws Exception {
        InputStream inputStream = open(image, context);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            // The stream is closed even when decoding throws.
            inputStream.close();
        }
    }

    private static int getRotation(String image, Context context) {
        try {
            InputStream inputStream = open(image, context);
            try {
                // The EXIF data is read from a fresh stream, because decode has already closed its
                // own.
                int orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    // Any orientation other than the three rotations, including mirrored ones,
                    // gives 0, so those images are not turned.
                    default:
                        return 0;
                }
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            // An unreadable source or unreadable EXIF data means no rotation.
            return 0;
        }
    }
}
