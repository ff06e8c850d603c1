/*
 * Shows five MozPin amount buttons and hands the chosen one back to the starting activity as a
 * result code, 601 for 50 MT through 605 for 1000 MT, then finishes right away. The result carries
 * no intent data, and nothing is stored between clicks.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

public class MozPinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moz_pin);

        // Views are bound after setContentView, because lookups made before it return null.
        ImageButton ibtnMozPin50mt = findViewById(R.id.ibtnMozPin50mt);
        ImageButton ibtnMozPin100mt = findViewById(R.id.ibtnMozPin100mt);
        ImageButton ibtnMozPin200mt = findViewById(R.id.ibtnMozPin200mt);
        ImageButton ibtnMozPin500mt = findViewById(R.id.ibtnMozPin500mt);
        ImageButton ibtnMozPin1000mt = findViewById(R.id.ibtnMozPin1000mt);

        /**
         * button pressed methods
         */

        ibtnMozPin50mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no live button on this screen, so 605 is the highest code it can
                // return. A back press returns the default canceled result instead.
                setResult(601);
                finish();
            }
        });

        ibtnMozPin100mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(602);
                finish();
            }
        });
        ibtnMozPin200mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(603);
                finish();
            }
        });
        ibtnMozPin500mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(604);
                finish();
            }
        });
        ibtnMozPin1000mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(605);
                finish();
            }
        });

    }
}
