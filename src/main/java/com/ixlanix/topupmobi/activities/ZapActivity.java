/*
 * Shows three ZAP denomination buttons and a live button, each handing its own result code back to
 * the activity that started it for a result and finishing at once. These codes lie in the 700s,
 * apart from the 1 to 10 of the network picker and from RESULT_CANCELED, 0, which a back press
 * leaves.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

/**
 * Denomination picker for ZAP, answering only through the result code, with no Intent data.
 */
public class ZapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zap);

        // The 715, 1530 and 3825 mt buttons return 701 to 703 in that order, and the live button
        // returns 704.
        ImageButton ibtnZap715mt = findViewById(R.id.ibtnZap715mt);
        ImageButton ibtnZap1530mt = findViewById(R.id.ibtnZap1530mt);
        ImageButton ibtnZap3825mt = findViewById(R.id.ibtnZap3825mt);

        ImageButton ibtnZapLive = findViewById(R.id.ibtnZapLive);

        /**
         * button pressed methods
         */

        ibtnZap715mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish so this code is the one handed back; no Intent data goes with
                // it.
                setResult(701);
                finish();
            }
        });

        ibtnZap1530mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(702);
                finish();
            }
        });
        ibtnZap3825mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(703);
                finish();
            }
        });

        /**
         * LIVE BUTTON
         */

        ibtnZapLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 704 follows the three fixed amounts; in this code the live button carries no
                // amount of its own.
                setResult(704);
                finish();
            }
        });

    }
}
