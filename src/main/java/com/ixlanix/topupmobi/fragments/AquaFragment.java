/*
 * Builds the AQUA page, whose one button starts MzAquaActivity with a plain Intent that carries no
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
import com.ixlanix.topupmobi.activities.MzAquaActivity;

/**
 * AQUA page of the main pager: its button opens MzAquaActivity.
 */
public class AquaFragment extends Fragment {

    public static AquaFragment newInstance() {
        AquaFragment fragment = new AquaFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_aqua, container, false);

        Button btnAquaPage = (Button) view.findViewById(R.id.btnAquaPage);
        btnAquaPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only on a tap of the shown view, while getActivity() is the attached host.
                startActivity(new Intent(getActivity(), MzAquaActivity.class));
            }
        });

        return view;
    }
}
