/*
 * Pairs a quality code with a display title built once in the constructor and exposed through
 * CharSequence. The object can therefore go straight into a dialog's item list and be recovered
 * from it by type when chosen. qualityName also names the video options.
 */
package au.jallemex.app.annca.internal.ui.model;

import android.util.Size;

import androidx.annotation.NonNull;

import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;

/**
 * A photo quality choice of the camera settings list, shown as its name and picture size.
 */
public class PhotoQualityOption implements CharSequence {
    private final int mediaQuality;
    private final String title;

    public PhotoQualityOption(int mediaQuality, Size size) {
        this.mediaQuality = mediaQuality;
        // High with a 4000 by 3000 size reads "High (4000 x 3000)"; without a size only the name
        // shows.
        this.title = qualityName(mediaQuality) + (size != null ? " (" + size.getWidth() + " x " + size.getHeight() + ")" : "");
    }

    public int getMediaQuality() {
        return mediaQuality;
    }

    static String qualityName(int mediaQuality) {
        switch (mediaQuality) {
            case ConfigurationProvider.MEDIA_QUALITY_HIGHEST:
                return "Highest";
            case ConfigurationProvider.MEDIA_QUALITY_HIGH:
                return "High";
            case ConfigurationProvider.MEDIA_QUALITY_MEDIUM:
                return "Medium";
            case ConfigurationProvider.MEDIA_QUALITY_LOW:
                return "Low";
            case ConfigurationProvider.MEDIA_QUALITY_LOWEST:
                return "Lowest";
            default:
                // Auto and every code not listed above land here.
                return "Auto";
        }
    }

    @Override
    public int length() {
        return title.length();
    }

    @Override
    public char charAt(int index) {
        return title.charAt(index);
    }

    @NonNull
    @Override
    public CharSequence subSequence(int start, int end) {
        return title.subSequence(start, end);
    }

    @NonNull
    @Override
    public String toString() {
        return title;
    }
}
