/*
 * Offers six image buttons, each of which ends the activity at once with its own result code, 401
 * through 406 in button order. The launching activity learns the choice only from that code, since
 * no data Intent is attached.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

public class TdmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tdm);

        final ImageButton ibtnTdm20mt = (ImageButton) findViewById(R.id.ibtnTdm20mt);
        ibtnTdm20mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes run 401 to 406 from ibtnTdm20mt to ibtnTdm1000mt; a new button needs a
                // code not used here.
                setResult(401);
                finish();
            }
        });

        final ImageButton ibtnTdm50mt = (ImageButton) findViewById(R.id.ibtnTdm50mt);
        ibtnTdm50mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(402);
                finish();
            }
        });

        final ImageButton ibtnTdm100mt = (ImageButton) findViewById(R.id.ibtnTdm100mt);
        ibtnTdm100mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(403);
                finish();
            }
        });

        final ImageButton ibtnTdm250mt = (ImageButton) findViewById(R.id.ibtnTdm250mt);
        ibtnTdm250mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(404);
                finish();
            }
        });

        final ImageButton ibtnTdm500mt = (ImageButton) findViewById(R.id.ibtnTdm500mt);
        ibtnTdm500mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(405);
                finish();
            }
        });

        final ImageButton ibtnTdm1000mt = (ImageButton) findViewById(R.id.ibtnTdm1000mt);
        ibtnTdm1000mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(406);
                finish();
            }
        });

    }
}
