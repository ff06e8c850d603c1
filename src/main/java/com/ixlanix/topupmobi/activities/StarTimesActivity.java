/*
 * Shows a layout with one image button whose click returns result code 810 to the calling activity
 * and closes this screen.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

public class StarTimesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_times);

        ImageButton ibtnStarTimesLive = findViewById(R.id.ibtnStarTimesLive);
        ibtnStarTimesLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller receives 810 as resultCode in onActivityResult, with no data Intent
                // attached.
                setResult(810);
                finish();
            }
        });
    }
}
