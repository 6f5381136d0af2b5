/*
 * A single-instance enum of menu and link actions for an activity. canHandleUrl accepts null,
 * http, https and the feedback scheme, while handleUrl acts only on the feedback scheme and turns
 * it into a mail draft; for other URLs handleUrl returns false and leaves them to the caller. The
 * scoreboard opens a JavaScript web page for the stored user id. Login stores a trimmed player
 * name or clears it, and the activity is recreated either way.
 */
package com.cynovik.guide.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.WebViewActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.sdk.core.LfyMaster;

import org.apache.commons.lang3.StringUtils;

/** What menu entries and links do: app links, scoreboard, deleting guides, rating, login. */
public enum MenuUrlUtil {
    INSTANCE;

    private static final String FEEDBACK_URL = "cynovik://feedback?mail=";

    /** False for URLs that neither handleUrl nor the web view can open. */
    public boolean canHandleUrl(String url) {
        return url == null || url.startsWith("http://") || url.startsWith("https://") || url.startsWith(FEEDBACK_URL);
    }

    public boolean handleUrl(Activity activity, String url, String title) {
        if (url == null || !url.startsWith(FEEDBACK_URL)) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + url.substring(FEEDBACK_URL.length())))
                .putExtra(Intent.EXTRA_SUBJECT, title));
        return true;
    }

    /** With upToCaller, up returns to the activity. */
    public void openScoreboard(Activity activity, boolean upToCaller, String title) {
        // Uri.encode escapes the user id for the query string.
        String url = BuildConfig.SERVER_URL + "pages/scoreboard.html?user=" + Uri.encode(Settings.getInstance().getUserId());
        Intent intent = WebViewActivity.createWithTitleAndUrl(activity, title, url, true, false);
        if (upToCaller) {
            // The key matches WebViewActivity.EXTRA_PARENT_ACTIVITY_CLASS, which turns on up
            // navigation back to this activity's class.
            intent.putExtra("extra_parent_activity_class", activity.getClass().getName());
        }
        activity.startActivity(intent);
    }

    public void showDeleteContent(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.delete_tours_confirm)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> LfyMaster.getInstance().getDownloadManager().deleteAllGuides())
                .show();
    }

    public void rateApp(Activity activity) {
        // A market: link needs a store app to handle it; without one, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /** The activity is then rebuilt with the new state. */
    public void loginOrOut(Activity activity) {
        Settings settings = Settings.getInstance();
        // A non-blank stored id means the player is logged in, so this branch logs out.
        if (StringUtils.isNotBlank(settings.getUserId())) {
            settings.setUserId(null);
            activity.recreate();
            return;
        }
        EditText name = new EditText(activity);
        name.setHint(R.string.player_name);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.login)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.login, null)
                .show();
        // Set after show so that a refused name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // isBlank treats a whitespace-only name as empty, and the stored name is trimmed.
            if (StringUtils.isBlank(name.getText())) {
                name.setError(activity.getString(R.string.player_name_required));
                return;
            }
            settings.setUserId(name.getText().toString().trim());
            dialog.dismiss();
            activity.recreate();
        });
    }
}
