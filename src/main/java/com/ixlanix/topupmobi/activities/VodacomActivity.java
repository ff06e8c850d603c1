/*
 * Nine image buttons, eight amounts and a live option, each set one integer result code and finish
 * the screen straight away. The caller tells the choices apart by that code alone. Nothing is
 * stored between taps, and going back instead of tapping gives the framework's default cancelled
 * result.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

/**
 * Denomination picker for Vodacom that answers its caller only through the result code, with no
 * result Intent data.
 */
public class VodacomActivity extends AppCompatActivity {

    /**
     * Runs on each creation. No Intent extras are read, and nothing is saved for a configuration
     * change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById returns null and
        // setting the listeners throws.
        setContentView(R.layout.activity_vodacom);

        // The 10, 20, 50, 100, 200, 500, 1000 and 2000 mt buttons return 101 to 108 in that order,
        // and the live button returns 109.
        ImageButton ibtnVodacom10mt = findViewById(R.id.ibtnVodacom10mt);
        ImageButton ibtnVodacom20mt = findViewById(R.id.ibtnVodacom20mt);
        ImageButton ibtnVodacom50mt = findViewById(R.id.ibtnVodacom50mt);
        ImageButton ibtnVodacom100mt = findViewById(R.id.ibtnVodacom100mt);
        ImageButton ibtnVodacom200mt = findViewById(R.id.ibtnVodacom200mt);
        ImageButton ibtnVodacom500mt = findViewById(R.id.ibtnVodacom500mt);
        ImageButton ibtnVodacom1000mt = findViewById(R.id.ibtnVodacom1000mt);
        ImageButton ibtnVodacom2000mt = findViewById(R.id.ibtnVodacom2000mt);

        ImageButton ibtnVodacomLive = findViewById(R.id.ibtnVodacomLive);

        /**
         * button pressed methods
         */

        ibtnVodacom10mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult comes before finish so that this code is the one delivered. Each
                // handler below repeats the pair with the next code.
                setResult(101);
                finish();
            }
        });

        ibtnVodacom20mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(102);
                finish();
            }
        });
        ibtnVodacom50mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(103);
                finish();
            }
        });
        ibtnVodacom100mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(104);
                finish();
            }
        });
        ibtnVodacom200mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(105);
                finish();
            }
        });
        ibtnVodacom500mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(106);
                finish();
            }
        });
        ibtnVodacom1000mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(107);
                finish();
            }
        });
        ibtnVodacom2000mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries nothing but the code, so any code changed here must still
                // match the checks in the caller.
                setResult(108);
                finish();
            }
        });

        /**
         * LIVE BUTTON
         */

        ibtnVodacomLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live carries no extra data either. Only its code separates it from the amount
                // buttons.
                setResult(109);
                finish();
            }
        });

    }
}
