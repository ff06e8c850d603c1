/*
 * Shows ten network buttons and hands the chosen one back to the activity that started it for a
 * result. Each button's listener sets its own result code and finishes at once, so the caller
 * tells the choice from the code alone. A back press leaves the default RESULT_CANCELED, which is
 * 0, and no button uses 0.
 */
package com.ixlanix.topupmobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

/**
 * Network picker of the Airtime page. Like the denomination pickers it answers only with the
 * result code, here 1 to 10, and sets no result Intent data.
 */
public class VoucherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold all ten button ids looked up below; findViewById returns null for a
        // missing id, and the setOnClickListener call that follows would then throw.
        setContentView(R.layout.activity_voucher);

        // The networks return 1 to 10 in this order: Vodacom, mCel, Movitel, TDM, IN, MozPin, ZAP,
        // StarTimes, TV Cabo and TMT. MainActivity.onActivityResult names the voucher button from
        // the code, and the Airtime page opens the denomination picker from that name.
        ImageButton ibtnVoucherVodacom = findViewById(R.id.ibtnVoucherVodacom);
        ImageButton ibtnVoucherMcel = findViewById(R.id.ibtnVoucherMcel);
        ImageButton ibtnVoucherMovitel = findViewById(R.id.ibtnVoucherMovitel);
        ImageButton ibtnVoucherTdm = findViewById(R.id.ibtnVoucherTdm);
        ImageButton ibtnVoucherIn = findViewById(R.id.ibtnVoucherIn);
        ImageButton ibtnVoucherMozPin = findViewById(R.id.ibtnVoucherMozPin);
        ImageButton ibtnVoucherZap = findViewById(R.id.ibtnVoucherZap);
        ImageButton ibtnVoucherStarTimes = findViewById(R.id.ibtnVoucherStarTimes);
        ImageButton ibtnVoucherTVCabo = findViewById(R.id.ibtnVoucherTVCabo);
        ImageButton ibtnVoucherTmt = findViewById(R.id.ibtnVoucherTmt);

        /**
         * button pressed methods
         */

        ibtnVoucherVodacom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is set before finish so that it is the one delivered; setResult with no
                // Intent leaves the caller's data argument null.
                setResult(1);
                // Closes the picker on the first tap, so one visit yields exactly one code.
                finish();
            }
        });

        ibtnVoucherMcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From here to TMT the listeners differ only in the number passed to setResult.
                setResult(2);
                finish();
            }
        });
        ibtnVoucherMovitel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(3);
                finish();
            }
        });
        ibtnVoucherTdm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(4);
                finish();
            }
        });
        ibtnVoucherIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(5);
                finish();
            }
        });
        ibtnVoucherMozPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(6);
                finish();
            }
        });
        ibtnVoucherZap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(7);
                finish();
            }
        });
        ibtnVoucherStarTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(8);
                finish();
            }
        });
        ibtnVoucherTVCabo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(9);
                finish();
            }
        });
        ibtnVoucherTmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 10 is the highest code; a further network would take the next free number and
                // need a matching case where the caller reads the code.
                setResult(10);
                finish();
            }
        });

    }
}
