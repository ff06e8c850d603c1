/*
 * Builds the DSTV page, whose one button starts DstvActivity with a plain Intent that carries no
 * extras and expects no result.
 */
package com.ixlanix.topupmobi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.activities.DstvActivity;

/**
 * DSTV page of the main pager: its button opens DstvActivity.
 */
public class DstvFragment extends Fragment {

    public static DstvFragment newInstance() {
        DstvFragment fragment = new DstvFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_dstv, container, false);

        Button btnDstvPage = (Button) view.findViewById(R.id.btnDstvPage);
        btnDstvPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only on a tap of the shown view, while getActivity() is the attached host.
                startActivity(new Intent(getActivity(), DstvActivity.class));
            }
        });

        return view;
    }
}
