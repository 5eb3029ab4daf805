package au.jallemex.app.annca.internal.utils;

import android.media.CamcorderProfile;

import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;

/**
 * Video profile helpers for the quality options of the camera screen.
 */
public final class CameraHelper {

    private CameraHelper() {
    }

    /**
     * The recording profile of the camera for a media quality (ConfigurationProvider
     * MEDIA_QUALITY_*), falling back to the nearest lower one the camera has.
     */
    public static CamcorderProfile getCamcorderProfile(int mediaQuality, String cameraId) {
        int id = cameraId != null ? Integer.parseInt(cameraId) : 0;
        int[] order;
        switch (mediaQuality) {
            case ConfigurationProvider.MEDIA_QUALITY_HIGHEST:
                order = new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P};
                break;
            case ConfigurationProvider.MEDIA_QUALITY_HIGH:
                order = new int[]{CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P};
                break;
            case ConfigurationProvider.MEDIA_QUALITY_MEDIUM:
                order = new int[]{CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P};
                break;
            case ConfigurationProvider.MEDIA_QUALITY_LOW:
                order = new int[]{CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF};
                break;
            default:
                order = new int[]{CamcorderProfile.QUALITY_LOW};
                break;
        }
        for (int quality : order) {
            if (CamcorderProfile.hasProfile(id, quality)) {
                return CamcorderProfile.get(id, quality);
            }
        }
        return CamcorderProfile.get(id, CamcorderProfile.QUALITY_LOW);
    }

    /**
     * Seconds of video of this profile that fit in maxFileSize bytes.
     */
    public static double calculateApproximateVideoDuration(CamcorderProfile camcorderProfile, long maxFileSize) {
        long bitRate = camcorderProfile.videoBitRate + camcorderProfile.audioBitRate;
        return bitRate > 0 ? maxFileSize * 8.0 / bitRate : 0;
    }
}
