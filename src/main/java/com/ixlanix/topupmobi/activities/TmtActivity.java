/*
 * Offers one image button that ends the activity with result code 811 and no data Intent.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

public class TmtActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmt);

        final ImageButton ibtnTmtLive = (ImageButton) findViewById(R.id.ibtnTmtLive);

        ibtnTmtLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 811 is the only code this screen sets; leaving with back keeps the default
                // canceled result.
                setResult(811);
                finish();
            }
        });
    }
}
