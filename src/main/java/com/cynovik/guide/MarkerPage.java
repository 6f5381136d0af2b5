/*
 * Shows a map marker's index page: the marker passed in the intent supplies the title and URL
 * extras, which are written before the base class reads them.
 */
package com.cynovik.guide;

import android.os.Bundle;

import com.cynovik.sdk.core.model.MapMarker;

/** A marker's index page under its title. */
public class MarkerPage extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MapMarker marker = (MapMarker) getIntent().getSerializableExtra("com.cynovik.guide.extra.marker");
        getIntent().putExtra(EXTRA_TITLE, marker.getTitle()).putExtra(EXTRA_URL, marker.getIndexPage());
        super.onCreate(savedInstanceState);
    }
}
