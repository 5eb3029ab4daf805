package au.jallemex.app.annca.internal.configuration;

/**
 * Settings of a camera session, read by the camera controller.
 */
public interface ConfigurationProvider {
    int MEDIA_QUALITY_AUTO = 10;
    int MEDIA_QUALITY_LOWEST = 11;
    int MEDIA_QUALITY_LOW = 12;
    int MEDIA_QUALITY_MEDIUM = 13;
    int MEDIA_QUALITY_HIGH = 14;
    int MEDIA_QUALITY_HIGHEST = 15;

    int MEDIA_ACTION_PHOTO = 101;

    int getMediaAction();

    int getMediaQuality();

    long getVideoFileSize();

    int getMinimumVideoDuration();
}
