package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

public class TVCaboActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvcabo);

        // The only choice here is returned as result code 901, with no Intent data. The caller then
        // opens the TV Cabo payment screen.
        ImageButton ibtnTVCaboLive = findViewById(R.id.ibtnTVCaboLive);

        ibtnTVCaboLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(901);
                finish();
            }
        });

    }
}
