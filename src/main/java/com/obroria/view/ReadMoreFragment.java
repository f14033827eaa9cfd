package com.obroria.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.app.AppResponse;
import com.obroria.util.Logger;

/**
 * Shows an app's full description and, when present, its what's-new text.
 */
@SuppressLint("ValidFragment")
public class ReadMoreFragment extends Fragment {

    /**
     * Set only by the one-argument constructor. The no-argument constructor, which Android uses
     * when recreating a fragment, leaves it null.
     */
    private AppResponse detail;

    public ReadMoreFragment() {

    }

    @SuppressLint("ValidFragment")
    public ReadMoreFragment(AppResponse detail) {
        this.detail = detail;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A failure in logging the event is caught, so the view is still built.
        try {
            ((BaseActivity) getActivity()).logEvent("ReadMore", "ReadMore clicked. App: " + detail.getData().getName());
        } catch (Exception e) {
            Logger.error(this, "Error when trying to send data.");
        }
        View view = inflater.inflate(R.layout.fragment_app_readmore, container, false);
        // Forces left-to-right layout for this view regardless of the device locale.
        ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_LTR);

        TextView readMore_txt = view.findViewById(R.id.app_read_more_text);
        LinearLayout whatsnew_view = view.findViewById(R.id.app_read_more_whats_new_view);
        TextView whatsnew_txt = view.findViewById(R.id.app_read_more_whats_new_txt);

        // A fragment the system recreated has no detail; its screen hides it, so it stays empty.
        if (detail == null) return view;
        // These lines need detail's data and its description to be non-null. An empty
        // what's-new text hides that whole section.
        readMore_txt.setText(detail.getData().getMedia().getDescription());
        if (detail.getData().getMedia().getNews().isEmpty()) {
            whatsnew_view.setVisibility(View.GONE);
        } else {
            whatsnew_txt.setText(detail.getData().getMedia().getNews());
        }

        return view;
    }
}
