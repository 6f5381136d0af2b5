/*
 * Shows the bundled imprint page by writing its title and asset URL into the intent extras before
 * the web view base class reads them.
 */
package com.cynovik.guide;

import android.os.Bundle;

/** The imprint: assets/about_company.html. */
public class AboutActivity extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(EXTRA_TITLE, getString(R.string.imprint)).putExtra(EXTRA_URL, "file:///android_asset/about_company.html");
        super.onCreate(savedInstanceState);
    }
}
