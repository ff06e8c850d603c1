/*
 * Collects the values for an electricity meter key change and returns them to the calling
 * activity. The caller may pass a meter number in the extras, which is shown pre-filled. Each code
 * field has a text watcher that switches the ImageView beside it between the correct and wrong
 * drawables, by exact length. The proceed button copies all six texts into a result intent with
 * RESULT_OK and closes the screen.
 */
package com.ixlanix.topupmobi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.R;

public class ElectricityKeyChangeActivity extends AppCompatActivity {

    /**
     * Each EditText pairs with the ImageView after it, which shows whether that field's length
     * matches.
     */
    private EditText etElecPage3MeterNumber;
    private ImageView ivElecPage3MeterNumber;
    private  EditText etElecPage3Sgc;
    private ImageView ivElecPage3Sgc;
    private EditText etElecPage3Krn;
    private ImageView ivElecPage3Krn;
    private EditText etElecPage3Ti;
    private ImageView ivElecPage3Ti;
    private EditText etElecPage3At;
    private ImageView ivElecPage3At;
    private EditText etElecPage3Tt;
    private ImageView ivElecPage3Tt;

    /**
     * Filled from the fields only when proceed is tapped; they start empty and are not kept in
     * step while the user types.
     */
    private String meternumber = "";
    private String sgc = "";
    private String krn = "";
    private String ti = "";
    private String at = "";
    private String tt = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity_key_change);

        //METER NUMBER
        etElecPage3MeterNumber  = (EditText) findViewById(R.id.etElecPage3MeterNumber);
        ivElecPage3MeterNumber = (ImageView) findViewById(R.id.ivElecPage3MeterNumber);

        //SGC
        etElecPage3Sgc = (EditText) findViewById(R.id.etElecPage3Sgc);
        ivElecPage3Sgc = (ImageView) findViewById(R.id.ivElecPage3Sgc);

        //KRN
        etElecPage3Krn = (EditText) findViewById(R.id.etElecPage3Krn);
        ivElecPage3Krn = (ImageView) findViewById(R.id.ivElecPage3Krn);

        //TI
        etElecPage3Ti = (EditText) findViewById(R.id.etElecPage3Ti);
        ivElecPage3Ti = (ImageView) findViewById(R.id.ivElecPage3Ti);

        //AT
        etElecPage3At = (EditText) findViewById(R.id.etElecPage3At);
        ivElecPage3At = (ImageView) findViewById(R.id.ivElecPage3At);

        //TT
        etElecPage3Tt = (EditText) findViewById(R.id.etElecPage3Tt);
        ivElecPage3Tt = (ImageView) findViewById(R.id.ivElecPage3Tt);

        // SGC is marked correct at exactly 6 characters. Example: typing 12345 shows wrong, the
        // sixth character switches it to correct, and a seventh switches it back to wrong.
        // Watchers fire only after an edit, so each icon shows the layout's own image until its
        // field first changes.
        etElecPage3Sgc.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString().length() == 6){
                    ivElecPage3Sgc.setImageResource(R.drawable.correct);
                }else{
                    ivElecPage3Sgc.setImageResource(R.drawable.wrong);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // KRN must be exactly one character; empty or longer text shows wrong.
        etElecPage3Krn.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString().length() == 1){
                    ivElecPage3Krn.setImageResource(R.drawable.correct);
                }else{
                    ivElecPage3Krn.setImageResource(R.drawable.wrong);

                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // TI, and AT and TT below, each need exactly 2 characters.
        etElecPage3Ti.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString().length() == 2){
                    ivElecPage3Ti.setImageResource(R.drawable.correct);
                }else{
                    ivElecPage3Ti.setImageResource(R.drawable.wrong);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        etElecPage3At.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString().length() == 2){
                    ivElecPage3At.setImageResource(R.drawable.correct);
                }else{
                    ivElecPage3At.setImageResource(R.drawable.wrong);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        etElecPage3Tt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString().length() == 2){
                    ivElecPage3Tt.setImageResource(R.drawable.correct);
                }else{
                    ivElecPage3Tt.setImageResource(R.drawable.wrong);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // getExtras returns null when the caller passed no extras; the meter field then starts
        // empty, and its icon is not set here.
        Bundle dataBundle = getIntent().getExtras();
        if (dataBundle != null) {
            try{
                // A missing meternumber key yields null, and setText(null) shows an empty field.
                // Both the try and the catch mark the meter icon correct, with no length check.
                this.meternumber = dataBundle.getString("meternumber");
                etElecPage3MeterNumber.setText(meternumber);
                ivElecPage3MeterNumber.setImageResource(R.drawable.correct);
            }catch(Exception e){
                meternumber = "";
                ivElecPage3MeterNumber.setImageResource(R.drawable.correct);
            }
        }

        // The meter number has no watcher, so its icon is set only from the extras.
        Button btnElecKeyChangeProceed = (Button) this.findViewById(R.id.btnElecKeyChangeProceed);
        btnElecKeyChangeProceed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are sent exactly as typed; the correct and wrong icons do not stop the
                // user from proceeding.
                meternumber = etElecPage3MeterNumber.getText().toString();
                sgc = etElecPage3Sgc.getText().toString();
                krn = etElecPage3Krn.getText().toString();
                ti = etElecPage3Ti.getText().toString();
                at = etElecPage3At.getText().toString();
                tt = etElecPage3Tt.getText().toString();

                Intent data = new Intent();
                data.putExtra("meternumber", meternumber);
                data.putExtra("sgc", sgc);
                data.putExtra("krn", krn);
                data.putExtra("ti", ti);
                data.putExtra("at", at);
                data.putExtra("tt", tt);

                // RESULT_OK with all six extras goes to whichever activity started this one for a
                // result, and finish returns control there.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
