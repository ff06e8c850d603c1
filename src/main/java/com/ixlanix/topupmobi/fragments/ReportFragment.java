/*
 * Builds the report page, whose one button starts ReportActivity with a plain Intent that carries
 * no extras and expects no result.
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
import com.ixlanix.topupmobi.activities.ReportActivity;

/**
 * Report page of the main pager: its button opens ReportActivity.
 */
public class ReportFragment extends Fragment {

    public static ReportFragment newInstance() {
        ReportFragment fragment = new ReportFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_report, container, false);

        Button btnReportPage = (Button) view.findViewById(R.id.btnReportPage);
        btnReportPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only on a tap of the shown view, while getActivity() is the attached host.
                startActivity(new Intent(getActivity(), ReportActivity.class));
            }
        });

        return view;
    }
}
