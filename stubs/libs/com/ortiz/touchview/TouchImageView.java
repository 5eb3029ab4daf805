// Stand-in for the TouchImageView library (not served by any registry here): an ImageView that
// shows the picture; the app uses only ImageView behaviour.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;

public class TouchImageView extends androidx.appcompat.widget.AppCompatImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
