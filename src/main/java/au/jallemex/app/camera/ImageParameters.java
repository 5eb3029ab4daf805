package au.jallemex.app.camera;

/**
 * Size and orientation of a picture being edited (its cover width and height in pixels).
 */
public class ImageParameters {
    public boolean mIsPortrait;
    public int mCoverWidth;
    public int mCoverHeight;

    public ImageParameters createCopy() {
        ImageParameters copy = new ImageParameters();
        copy.mIsPortrait = mIsPortrait;
        copy.mCoverWidth = mCoverWidth;
        copy.mCoverHeight = mCoverHeight;
        return copy;
    }
}
