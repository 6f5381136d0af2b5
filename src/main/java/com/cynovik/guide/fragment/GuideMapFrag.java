/*
 * Draws catalog guides and SDK markers as coloured text pins on a plain FrameLayout, with no map
 * tiles, and calls the host activity, which must implement GuideMapCallback, when a pin is tapped.
 * showPins rebuilds all pins from the SDK's current lists when the view is created and on each
 * marker update, storing each pin's coordinates and kind in its tag. placePins runs on layout
 * changes and maps those coordinates linearly into the frame's size.
 */
package com.cynovik.guide.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * The plainest working map: guides and markers as labelled pins placed by longitude and latitude,
 * scaled to the frame.
 */
public class GuideMapFrag extends Fragment {
    private static final int GUIDE_PIN_COLOR = 0xFF1565C0;
    /**
     * addPin derives a pin's kind from this colour, so the two colours must differ.
     */
    private static final int MARKER_PIN_COLOR = 0xFFC62828;

    public interface GuideMapCallback {
        void openGuide(LfyCatalogItem guide, GuideMapFrag frag);

        void openMarker(MapMarker marker, GuideMapFrag frag);
    }

    private boolean mZoomInToGuide;
    private FrameLayout mMap;
    private Disposable mMarkerUpdates;

    /** With true the frame fits the markers, else all pins. */
    public void setZoomInToGuide(boolean zoomInToGuide) {
        mZoomInToGuide = zoomInToGuide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new FrameLayout(inflater.getContext());
        mMap.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placePins());
        showPins();
        // Updates arrive on the main thread and rebuild every pin; onDestroyView disposes this
        // subscription.
        mMarkerUpdates = LfyMaster.getInstance().getMarkerManager().observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(markers -> showPins());
        return mMap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMarkerUpdates.dispose();
    }

    private void showPins() {
        mMap.removeAllViews();
        GuideMapCallback callback = (GuideMapCallback) requireActivity();
        addGuidePins(LfyMaster.getInstance().getCatalogManager().getCatalogItems(), callback);
        for (MapMarker marker : LfyMaster.getInstance().getMarkerManager().getMarkers()) {
            addPin(marker.getTitle(), marker.getLat(), marker.getLng(), MARKER_PIN_COLOR, v -> callback.openMarker(marker, this));
        }
    }

    private void addGuidePins(List<LfyCatalogItem> items, GuideMapCallback callback) {
        // Recurses through groups: only items without children and with a latitude that is not NaN
        // get a pin, and a null list adds nothing.
        for (LfyCatalogItem item : items != null ? items : Collections.<LfyCatalogItem>emptyList()) {
            addGuidePins(item.getItems(), callback);
            if (item.getItems() == null && !Double.isNaN(item.getLat())) {
                addPin(item.getTitle(), item.getLat(), item.getLng(), GUIDE_PIN_COLOR, v -> callback.openGuide(item, this));
            }
        }
    }

    private void addPin(String title, double lat, double lng, int color, View.OnClickListener listener) {
        TextView pin = new TextView(mMap.getContext());
        pin.setText(title);
        pin.setTextColor(Color.WHITE);
        pin.setBackgroundColor(color);
        pin.setPadding(8, 4, 8, 4);
        // The tag holds {lat, lng, 1 for a marker or 0 for a guide}, and placePins reads it back
        // by index.
        pin.setTag(new double[]{lat, lng, color == MARKER_PIN_COLOR ? 1 : 0});
        pin.setOnClickListener(listener);
        mMap.addView(pin, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void placePins() {
        // With zoom-in set and any markers present, only marker pins set the bounds; guide pins
        // are still placed and may land outside the frame.
        boolean markersOnly = mZoomInToGuide && !LfyMaster.getInstance().getMarkerManager().getMarkers().isEmpty();
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (int i = 0; i < mMap.getChildCount(); i++) {
            double[] pin = (double[]) mMap.getChildAt(i).getTag();
            if (!markersOnly || pin[2] == 1) {
                minLat = Math.min(minLat, pin[0]);
                maxLat = Math.max(maxLat, pin[0]);
                minLng = Math.min(minLng, pin[1]);
                maxLng = Math.max(maxLng, pin[1]);
            }
        }
        // A tenth of the frame stays free on each side; a single point sits in the middle.
        double latSpan = Math.max(maxLat - minLat, 1e-6) / 0.8;
        double lngSpan = Math.max(maxLng - minLng, 1e-6) / 0.8;
        for (int i = 0; i < mMap.getChildCount(); i++) {
            View view = mMap.getChildAt(i);
            double[] pin = (double[]) view.getTag();
            // Example: longitudes 10 and 12 give lngSpan 2 / 0.8 = 2.5 around centre 11, so in a
            // 1000 px frame longitude 12 maps to (12 - 11) / 2.5 * 1000 + 500 = 900; setX sets the
            // pin's left edge, not its centre.
            view.setX((float) ((pin[1] - (minLng + maxLng) / 2) / lngSpan * mMap.getWidth() + mMap.getWidth() / 2.0));
            // Latitude is subtracted from the centre because screen y grows downward while
            // latitude grows northward.
            view.setY((float) (((minLat + maxLat) / 2 - pin[0]) / latSpan * mMap.getHeight() + mMap.getHeight() / 2.0));
        }
    }
}
