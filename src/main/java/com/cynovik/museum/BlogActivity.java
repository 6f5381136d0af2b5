/*
 * Shows the SDK's local file for announcement 0 under the caller's BlogActivity_extra_title,
 * rewriting the intent extras before the web view base class reads them.
 */
package com.cynovik.museum;

import android.net.Uri;
import android.os.Bundle;

import com.cynovik.guide.WebViewActivity;
import com.cynovik.sdk.core.LfyMaster;

/** The blog's page (blog 0) under the title given in BlogActivity_extra_title. */
public class BlogActivity extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(EXTRA_TITLE, getIntent().getStringExtra("BlogActivity_extra_title"))
                .putExtra(EXTRA_URL, Uri.fromFile(LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(0)).toString());
        super.onCreate(savedInstanceState);
    }
}
