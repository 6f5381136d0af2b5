/*
 * Shows one page in a full-screen WebView under a title, configured only through intent extras, so
 * subclasses write EXTRA_TITLE and EXTRA_URL into their own intent before calling this onCreate.
 * JavaScript and zoom stay off unless the intent turns them on. The up arrow appears when a parent
 * activity class name is present; up then starts that activity with FLAG_ACTIVITY_CLEAR_TOP and
 * finishes this one.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/** A page in a WebView under its title; up goes to the activity named by extra_parent_activity_class. */
public class WebViewActivity extends AppCompatActivity {
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";
    static final String EXTRA_PARENT_ACTIVITY_CLASS = "extra_parent_activity_class";

    protected WebView mWebView;

    /** javaScript: for web pages; zoom: the page's zoom controls. */
    public static Intent createWithTitleAndUrl(Context context, String title, String url, boolean javaScript, boolean zoom) {
        return new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .putExtra("extra_javascript", javaScript)
                .putExtra("extra_zoom", zoom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(intent.hasExtra(EXTRA_PARENT_ACTIVITY_CLASS));
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra("extra_javascript", false));
        mWebView.getSettings().setBuiltInZoomControls(intent.getBooleanExtra("extra_zoom", false));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the web view whatever height sibling views leave, so a
        // subclass can add a button above it.
        content.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        String url = intent.getStringExtra(EXTRA_URL);
        // Without a URL the page stays blank until a subclass loads one later.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        startActivity(new Intent().setClassName(this, getIntent().getStringExtra(EXTRA_PARENT_ACTIVITY_CLASS)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }
}
