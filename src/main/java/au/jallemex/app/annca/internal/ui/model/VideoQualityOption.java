/*
 * Builds a fixed title from the quality name, the camcorder profile's frame size and a duration,
 * and serves it as a CharSequence for a dialog item list.
 */
package au.jallemex.app.annca.internal.ui.model;

import android.media.CamcorderProfile;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * A video quality choice of the camera settings list: its name, frame size and how long a clip
 * may run.
 */
public class VideoQualityOption implements CharSequence {
    private final int mediaQuality;
    private final String title;

    public VideoQualityOption(int mediaQuality, CamcorderProfile camcorderProfile, double videoDuration) {
        this.mediaQuality = mediaQuality;
        // The duration is rounded to whole seconds and shown as minutes and two-digit seconds. For
        // example 95.4 becomes 95 and shows as 1:35, so medium at 1280 x 720 reads "Medium (1280 x
        // 720, 1:35)".
        long seconds = Math.round(videoDuration);
        this.title = String.format(Locale.getDefault(), "%s (%d x %d, %d:%02d)", PhotoQualityOption.qualityName(mediaQuality),
                camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight, seconds / 60, seconds % 60);
    }

    public int getMediaQuality() {
        return mediaQuality;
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
