/*
 * Six image buttons on one layout each close the screen as soon as they are tapped, after setting
 * their own result code, so the caller learns which amount was picked only from that integer. No
 * fields or saved state are kept between taps. Leaving with the back button finishes with the
 * framework's default cancelled result instead of a 50x code.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

/**
 * Denomination picker for IN, answering only through the result code, with no Intent data.
 */
public class InActivity extends AppCompatActivity {

    /**
     * Runs on every creation, including after a configuration change. Nothing is read from the
     * starting Intent and nothing is restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the lookups below, otherwise findViewById returns null
        // and setting the listeners throws.
        setContentView(R.layout.activity_in);

        // The 399, 599, 899, 1500, 2500 and 3500 mt buttons return 501 to 506 in that order. There
        // is no live button on this screen.
        ImageButton ibtnIn399mt = findViewById(R.id.ibtnIn399mt);
        ImageButton ibtnIn599mt = findViewById(R.id.ibtnIn599mt);
        ImageButton ibtnIn899mt = findViewById(R.id.ibtnIn899mt);
        ImageButton ibtnIn1500mt = findViewById(R.id.ibtnIn1500mt);
        ImageButton ibtnIn2500mt = findViewById(R.id.ibtnIn2500mt);
        ImageButton ibtnIn3500mt = findViewById(R.id.ibtnIn3500mt);

        /**
         * button pressed methods
         */

        ibtnIn399mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult is called before finish so that this code is the one delivered with
                // the activity's result. Each handler below repeats the same pair of calls with
                // only the number changed.
                setResult(501);
                finish();
            }
        });

        ibtnIn599mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(502);
                finish();
            }
        });
        ibtnIn899mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(503);
                finish();
            }
        });
        ibtnIn1500mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(504);
                finish();
            }
        });
        ibtnIn2500mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(505);
                finish();
            }
        });
        ibtnIn3500mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the last of the six handlers. Because the result carries no data, a code
                // changed here must still match what the caller checks.
                setResult(506);
                finish();
            }
        });

    }
}
