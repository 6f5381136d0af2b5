/*
 * Builds, in code, a vertical layout that centres an indeterminate spinner above a downloading
 * label; it keeps no state and reports no progress, so the view looks the same for the whole
 * download.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;

/** The download screen shown during the first download. */
public class DownloadFrag extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        // A ProgressBar in its default style spins without a value, and none is ever set here.
        view.addView(new ProgressBar(inflater.getContext()));
        TextView text = new TextView(inflater.getContext());
        text.setText(R.string.downloading);
        view.addView(text);
        return view;
    }
}
