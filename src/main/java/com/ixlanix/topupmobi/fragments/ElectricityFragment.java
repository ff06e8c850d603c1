/*
 * Builds the electricity page, whose one button starts ElectricityActivity with a plain Intent
 * that carries no extras and expects no result back.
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
import com.ixlanix.topupmobi.activities.ElectricityActivity;

/**
 * Electricity page of the main pager: its button opens ElectricityActivity.
 */
public class ElectricityFragment extends Fragment {

    public static ElectricityFragment newInstance() {
        ElectricityFragment fragment = new ElectricityFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_electricity, container, false);

        Button btnElectricityPage = (Button) view.findViewById(R.id.btnElectricityPage);
        btnElectricityPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only on a tap of the shown view, while getActivity() is the attached host.
                startActivity(new Intent(getActivity(), ElectricityActivity.class));
            }
        });

        return view;
    }
}
