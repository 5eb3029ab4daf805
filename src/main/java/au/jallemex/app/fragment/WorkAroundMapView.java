package au.jallemex.app.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * MapView that reports its touches to a listener before handling them, so a scrolling or
 * pull-to-refresh parent can stop intercepting while the map is dragged.
 */
public class WorkAroundMapView extends MapView {
    private View.OnTouchListener onMovedListener;

    public WorkAroundMapView(Context context) {
        super(context);
    }

    public WorkAroundMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public WorkAroundMapView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public WorkAroundMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    public void setOnMovedListener(View.OnTouchListener listener) {
        onMovedListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (onMovedListener != null) {
            onMovedListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
