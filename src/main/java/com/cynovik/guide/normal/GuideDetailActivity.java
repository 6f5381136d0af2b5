/*
 * Shows a guide found by the id in the intent. Its title goes into the extras before the base
 * onCreate, which starts without a URL, and the page loads once the SDK's download of the guide
 * delivers a local file. A start-hunt button above the web view opens the treasure hunt for the
 * same guide id; a failed download only shows a toast.
 */
package com.cynovik.guide.normal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.cynovik.guide.R;
import com.cynovik.guide.WebViewActivity;
import com.cynovik.guide.game.TreasureHuntActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/** A guide's page, downloaded into the SDK's cache, and the start of its treasure hunt. */
public class GuideDetailActivity extends WebViewActivity {
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String guideId = getIntent().getStringExtra("com.cynovik.guide.id");
        LfyCatalogItem guide = LfyMaster.getInstance().getCatalogManager().findGuideById(guideId);
        getIntent().putExtra(EXTRA_TITLE, guide.getTitle());
        super.onCreate(savedInstanceState);

        Button startHunt = new Button(this);
        startHunt.setText(R.string.start_hunt);
        startHunt.setOnClickListener(v -> startActivity(new Intent(this, TreasureHuntActivity.class).putExtra("com.cynovik.guide.id", guideId)));
        ((ViewGroup) mWebView.getParent()).addView(startHunt, 0);

        mDisposable.add(LfyMaster.getInstance().getDownloadManager().downloadGuide(guide)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(page -> mWebView.loadUrl(Uri.fromFile(page).toString()),
                        error -> Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the download result from reaching a destroyed activity.
        mDisposable.dispose();
    }
}
