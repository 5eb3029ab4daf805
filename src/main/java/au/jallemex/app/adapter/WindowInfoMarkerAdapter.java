/*
 * Gives Google Maps marker info windows custom contents inside the map's default frame, showing
 * the marker's title above its snippet in the window_info_marker layout.
 */
package au.jallemex.app.adapter;

import android.view.View;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of the dashboard map markers: the booking address (marker title) over the snippet.
 */
public class WindowInfoMarkerAdapter implements GoogleMap.InfoWindowAdapter {

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map keep its default window frame and call getInfoContents for
        // what goes inside it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // With no activity to inflate from, null makes the map fall back to its default contents.
        if (MainApplication.sLastActivity == null) {
            return null;
        }
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.window_info_marker, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_snippet = view.findViewById(R.id.tv_snippet);
        tv_title.setText(marker.getTitle());
        tv_snippet.setText(marker.getSnippet());
        return view;
    }
}
