/*
 * Shows a redeem code field, prefilled from newInstance's argument, on a white clickable panel,
 * and sends the trimmed code to the SDK catalog manager. The host activity must implement
 * RedeemCallback: attaching hides its redeem bar, and detaching shows the bar again and then
 * reports the detach. On success the fragment pops the back stack and the host opens the returned
 * guide; a failure only marks the field with an error.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/** A redeem code field and button; a known code closes it and opens its guide. */
public class RedeemFragment extends Fragment {
    public interface RedeemCallback {
        void openRedeemGuide(LfyCatalogItem guide);

        void onRedeemDetach();

        void hideRedeemBar();

        void showRedeemBar();
    }

    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private RedeemCallback mCallback;

    public static RedeemFragment newInstance(String code) {
        RedeemFragment frag = new RedeemFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (RedeemCallback) context;
        mCallback.hideRedeemBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        // Clickable so taps do not pass through to views beneath the panel.
        view.setClickable(true);
        EditText code = new EditText(inflater.getContext());
        code.setSingleLine();
        code.setHint(R.string.redeem_code);
        code.setText(requireArguments().getString("code"));
        Button redeem = new Button(inflater.getContext());
        redeem.setText(R.string.redeem);
        redeem.setOnClickListener(v -> redeem(code));
        view.addView(code);
        view.addView(redeem);
        return view;
    }

    private void redeem(EditText field) {
        String code = field.getText().toString().trim();
        // An empty or whitespace-only code is refused here without calling the SDK.
        if (code.isEmpty()) {
            field.setError(getString(R.string.redeem_error));
            return;
        }
        mDisposable.add(LfyMaster.getInstance().getCatalogManager().redeemCode(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(guide -> {
                    // The top back stack entry is popped before the host opens the guide.
                    getParentFragmentManager().popBackStack();
                    mCallback.openRedeemGuide(guide);
                }, error -> field.setError(getString(R.string.redeem_error))));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing drops a pending redeem so its callback cannot touch the field after the view is
        // gone; clear, unlike dispose, keeps the container usable when the view is created again.
        mDisposable.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback.showRedeemBar();
        mCallback.onRedeemDetach();
    }
}
