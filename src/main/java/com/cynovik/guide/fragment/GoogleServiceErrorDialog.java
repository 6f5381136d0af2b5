package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Holds Play services' own error dialog for a status; its result reaches the activity's
 * onActivityResult under the request code.
 */
public class GoogleServiceErrorDialog extends DialogFragment {
    public static GoogleServiceErrorDialog getInstance(int status, int requestCode) {
        GoogleServiceErrorDialog dialog = new GoogleServiceErrorDialog();
        Bundle args = new Bundle();
        args.putInt("status", status);
        args.putInt("request_code", requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return GoogleApiAvailability.getInstance().getErrorDialog(requireActivity(),
                requireArguments().getInt("status"), requireArguments().getInt("request_code"));
    }
}
