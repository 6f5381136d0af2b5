/*
 * Shows a network error message with a close button. When newInstance is given the retry flag, it
 * also shows a retry button that asks the SDK's catalog manager to check for updates again. The
 * flag travels in the fragment arguments, so it survives the dialog being recreated.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;

/** Tells that the download failed; with a retry, asks the catalog again. */
public class NetworkErrorDialog extends DialogFragment {
    private static final String ARG_RETRY = "retry";

    public static NetworkErrorDialog newInstance(boolean retry) {
        NetworkErrorDialog dialog = new NetworkErrorDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_RETRY, retry);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.network_error)
                .setNegativeButton(R.string.blog_close, null);
        if (requireArguments().getBoolean(ARG_RETRY)) {
            builder.setPositiveButton(R.string.retry, (dialog, which) -> LfyMaster.getInstance().getCatalogManager().checkUpdate());
        }
        return builder.create();
    }
}
