/*
 * Builds the account page. Each of its two buttons starts its own screen, one for a new password
 * and one for a MOZPIN balance load, with a plain Intent that carries no extras and expects no
 * result.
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
import com.ixlanix.topupmobi.activities.NewPasswordActivity;
import com.ixlanix.topupmobi.activities.RechargeMozPinActivity;

/**
 * Account page of the main pager: change the password, or load the balance with a MOZPIN.
 */
public class AccountFragment extends Fragment {

    /**
     * Takes no arguments, so the fragment has no Bundle to restore and every instance is alike.
     */
    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; true would add it twice.
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        Button btnAccountChangePassword = (Button) view.findViewById(R.id.btnAccountChangePassword);
        btnAccountChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NewPasswordActivity.class));
            }
        });

        Button btnAccountMozPin = (Button) view.findViewById(R.id.btnAccountMozPin);
        btnAccountMozPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without startActivityForResult, so nothing the MOZPIN screen does comes
                // back to this page.
                startActivity(new Intent(getActivity(), RechargeMozPinActivity.class));
            }
        });

        return view;
    }
}
