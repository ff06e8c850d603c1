/*
 * Shows a set of Movitel image buttons and sends the user's pick back to the activity that started
 * this one. Each of the seven amount buttons and the live button sets its own result code, 301
 * through 308, and then closes the screen at once. No intent data goes back, so the caller can
 * tell the choices apart only by the result code. Nothing is kept between clicks, and no button
 * depends on another being pressed first.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

public class MovitelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movitel);

        // All eight views are looked up after setContentView. Looked up any earlier, findViewById
        // would return null and the setOnClickListener calls below would throw.
        ImageButton ibtnMovitel10mt = findViewById(R.id.ibtnMovitel10mt);
        ImageButton ibtnMovitel20mt = findViewById(R.id.ibtnMovitel20mt);
        ImageButton ibtnMovitel50mt = findViewById(R.id.ibtnMovitel50mt);
        ImageButton ibtnMovitel100mt = findViewById(R.id.ibtnMovitel100mt);
        ImageButton ibtnMovitel200mt = findViewById(R.id.ibtnMovitel200mt);
        ImageButton ibtnMovitel500mt = findViewById(R.id.ibtnMovitel500mt);
        ImageButton ibtnMovitel1000mt = findViewById(R.id.ibtnMovitel1000mt);


        ImageButton ibtnMovitelLive = findViewById(R.id.ibtnMovitelLive);

        /**
         *button pressed methods
         */

        ibtnMovitel10mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes rise by one per button in layout order: 10 MT gives 301, up to 1000 MT
                // giving 307. Changing any number changes the code the starting activity receives.
                setResult(301);
                finish();
            }
        });

        ibtnMovitel20mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(302);
                finish();
            }
        });
        ibtnMovitel50mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(303);
                finish();
            }
        });
        ibtnMovitel100mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(304);
                finish();
            }
        });
        ibtnMovitel200mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(305);
                finish();
            }
        });
        ibtnMovitel500mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(306);
                finish();
            }
        });
        ibtnMovitel1000mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(307);
                finish();
            }
        });

        /**
         * LIVE BUTTON
         */

        ibtnMovitelLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 308 comes right after the last amount code, so the live option never collides
                // with a fixed amount.
                setResult(308);
                finish();
            }
        });

    }
}
