/*
 * Thirteen image buttons, twelve fixed amounts plus a live option, each set a result code and
 * close the screen at once. The caller decides what to sell from that integer alone. No fields or
 * saved state are used, each tap is independent, and pressing back returns the default cancelled
 * result.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

/**
 * Denomination picker for mCel, answering only through the result code. The codes are not
 * consecutive: 203 and 205 are unused.
 */
public class McelActivity extends AppCompatActivity {

    /**
     * The screen is created fresh each time the caller opens it, and nothing is read from the
     * starting Intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById returns null and
        // setting the listeners throws.
        setContentView(R.layout.activity_mcel);

        // The 10, 20, 50, 100, 150, 300, 600 and 2000 mt buttons return 201, 202, 204, 206, 207,
        // 208, 209 and 210, the live button returns 211, the data bundles of 30, 80 and 150 mt
        // return 212 to 214, and 200 mt returns 215. These are the codes that
        // MainActivity.onActivityResult checks.
        ImageButton ibtnMcel10mt = findViewById(R.id.ibtnMcel10mt);
        ImageButton ibtnMcel20mt = findViewById(R.id.ibtnMcel20mt);
        ImageButton ibtnMcel50mt = findViewById(R.id.ibtnMcel50mt);
        ImageButton ibtnMcel100mt = findViewById(R.id.ibtnMcel100mt);
        ImageButton ibtnMcel150mt = findViewById(R.id.ibtnMcel150mt);
        ImageButton ibtnMcel200mt = findViewById(R.id.ibtnMcel200mt);
        ImageButton ibtnMcel300mt = findViewById(R.id.ibtnMcel300mt);
        ImageButton ibtnMcel600mt = findViewById(R.id.ibtnMcel600mt);
        ImageButton ibtnMcel2000mt = findViewById(R.id.ibtnMcel2000mt);
        ImageButton ibtnMcelData30mt = findViewById(R.id.ibtnMcelData30mt);
        ImageButton ibtnMcelData80mt = findViewById(R.id.ibtnMcelData80mt);
        ImageButton ibtnMcelData150mt = findViewById(R.id.ibtnMcelData150mt);

        // The live button is looked up separately from the fixed amounts but is handled the same
        // way, differing only in its code.
        ImageButton ibtnMcelLive = findViewById(R.id.ibtnMcelLive);

        /**
         * button pressed methods
         */

        ibtnMcel10mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler pairs setResult with finish, and setResult has to run first because
                // a result set after finish is no longer delivered.
                setResult(201);
                finish();
            }
        });

        ibtnMcel20mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(202);
                finish();
            }
        });
        ibtnMcel50mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(204);
                finish();
            }
        });
        ibtnMcel100mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(206);
                finish();
            }
        });
        ibtnMcel150mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(207);
                finish();
            }
        });
        ibtnMcel200mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 200 mt button is wired between the 150 and 300 mt buttons, yet it returns
                // the highest code. Its code therefore cannot be worked out from its position in
                // the 201 to 210 run.
                setResult(215);
                finish();
            }
        });
        ibtnMcel300mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(208);
                finish();
            }
        });
        ibtnMcel600mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(209);
                finish();
            }
        });
        ibtnMcel2000mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(210);
                finish();
            }
        });
        ibtnMcelData30mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries no other data, so changing any code here also means changing
                // the matching check in the caller.
                setResult(212);
                finish();
            }
        });
        ibtnMcelData80mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(213);
                finish();
            }
        });
        ibtnMcelData150mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(214);
                finish();
            }
        });

        /**
         * LIVE BUTTON
         */

        ibtnMcelLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live gives the caller nothing but its code. Anything a live sale needs must be
                // gathered after the caller sees 211.
                setResult(211);
                finish();
            }
        });

    }
}
