/*
 * Builds a page that only inflates fragment_discount and wires no listeners, so it keeps no state
 * and reacts to nothing.
 */
package com.ixlanix.topupmobi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixlanix.topupmobi.R;

/**
 * Page 7 of the main pager, which MyPagerAdapter.getCount (7) never reaches: a plain text.
 */
public class DiscountFragment extends Fragment {

    public static DiscountFragment newInstance() {
        DiscountFragment fragment = new DiscountFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment framework attaches the view to container.
        return inflater.inflate(R.layout.fragment_discount, container, false);
    }
}
