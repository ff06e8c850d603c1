/*
 * Activates the app for a cell number and key typed by the user. onCreate sets the hints and
 * button text from the shared MainActivity.LANGUAGE. Each tap on the button starts a background
 * thread that posts cellNumber, key and the device IMEI as JSON to MainActivity.URL_ACTIVATE. The
 * JSON reply picks one of two dialogs: a welcome dialog that closes the screen when dismissed, or
 * one showing the server's error text in the chosen language. Dialogs are posted back with
 * runOnUiThread because the request runs off the UI thread.
 */
package com.ixlanix.topupmobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlanix.topupmobi.MainActivity;
import com.ixlanix.topupmobi.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity {

    /**
     * The two input fields and the button are looked up once in onCreate; the worker thread reads
     * the fields again on every tap.
     */
    private EditText etActivationCellNumber;
    private EditText etActivationKey;
    private Button btnActivateActivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        etActivationCellNumber = (EditText) findViewById(R.id.etActivationCellNumber);
        etActivationKey = (EditText) findViewById(R.id.etActivationKey);
        btnActivateActivate = (Button) findViewById(R.id.btnActivateActivate);

        //set language
        if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
            // English strings. When LANGUAGE matches neither ENGLISH nor PORTUGUESE, neither
            // branch runs and the layout's own hints and label stay.
            etActivationCellNumber.setHint(R.string.register_cellnumber);
            etActivationKey.setHint(R.string.activate_key);
            btnActivateActivate.setText(R.string.activate);
        } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
            etActivationCellNumber.setHint(R.string.register_cellnumber_por);
            etActivationKey.setHint(R.string.activate_key_por);
            btnActivateActivate.setText(R.string.activate_por);
        }

        // Each tap starts a fresh thread, so repeated taps send repeated requests that run side by
        // side.
        btnActivateActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        try {
                            final String cellnumber = etActivationCellNumber.getText().toString();
                            final String key = etActivationKey.getText().toString();
                            // When either field is empty, the thread ends with no request and no
                            // message to the user.
                            if (!cellnumber.equals("") && !key.equals("")) {
                                // A thread may call prepare only once, which holds because every
                                // tap gets a new thread.
                                Looper.prepare();
                                HttpClient client = new DefaultHttpClient();
                                // Only the connection phase is bounded, at 10000 ms, that is 10
                                // seconds; a failed connect throws into the catch below.
                                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                                HttpPost post;
                                JSONObject json = new JSONObject();
                                String strResponse = "";
                                try {
                                    post = new HttpPost(MainActivity.URL_ACTIVATE);
                                    json.put("cellNumber", cellnumber);
                                    json.put("key", key);
                                    try {
                                        // getDeviceId throws without the phone-state permission,
                                        // and a null result makes toString throw; in either case
                                        // imei is sent as an empty string rather than dropping the
                                        // request.
                                        json.put("imei", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId().toString());
                                    } catch (Exception e) {
                                        json.put("imei", "");
                                    }
                                    // The body is the JSON text, e.g.
                                    // {"cellNumber":"...","key":"...","imei":""}, labelled
                                    // application/json by the header set next.
                                    StringEntity se = new StringEntity(json.toString());
                                    se.setContentType(new BasicHeader("Content-Type", "application/json"));
                                    post.setEntity(se);
                                    // Blocks this worker thread until the whole reply body has
                                    // been read into a string.
                                    strResponse = EntityUtils.toString(client.execute(post).getEntity());
                                    // The reply must hold success, errorDescription_EN and
                                    // errorDescription_POR, even on success. If any is
                                    // missing, getBoolean/getString throw into the catch below,
                                    // which shows the error dialog.
                                    JSONObject jsonObject = new JSONObject(strResponse);
                                    boolean success = jsonObject.getBoolean("success");
                                    final String errorDescription_EN = jsonObject.getString("errorDescription_EN");
                                    final String errorDescription_POR = jsonObject.getString("errorDescription_POR");
                                    if (success) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On success the server's error descriptions are
                                                // ignored and a fixed welcome text is shown instead.
                                                AlertDialog dialog = new AlertDialog.Builder(ActivationActivity.this).create();
                                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                    dialog.setTitle(R.string.activate);
                                                    dialog.setMessage("Welcome!\nEarn rewards for selling Airtime!\nThe more you Sell the more you get!");
                                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                    dialog.setTitle(R.string.activate_por);
                                                    dialog.setMessage("Seja Bem Vindo!\nGanhe recompensas por vender recargas electronicas!\nQuanto mais vender mais irá ganhar!");
                                                }
                                                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // finish closes the activation screen only after the
                                                        // user has acknowledged the welcome.
                                                        finish();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                    } else {
                                        // On failure the dialog only dismisses, so the screen
                                        // stays open with the typed values and the user can
                                        // correct them and retry.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog dialog = new AlertDialog.Builder(ActivationActivity.this).create();
                                                if (MainActivity.LANGUAGE.equals(MainActivity.ENGLISH)) {
                                                    dialog.setTitle(R.string.activate);
                                                    dialog.setMessage(errorDescription_EN);
                                                } else if (MainActivity.LANGUAGE.equals(MainActivity.PORTUGUESE)) {
                                                    dialog.setTitle(R.string.activate_por);
                                                    dialog.setMessage(errorDescription_POR);
                                                }
                                                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    // Network errors, timeouts and malformed JSON all end here.
                                    ex.printStackTrace();
                                    // Hands the failure to MainActivity.showRequestError, passing
                                    // this activity and the English and Portuguese title
                                    // resources.
                                    MainActivity.showRequestError(ActivationActivity.this, R.string.activate, R.string.activate_por);
                                }
                                // Quit first, so the loop runs what is already queued and returns,
                                // and the thread ends.
                                Looper.myLooper().quitSafely();
                                Looper.loop(); //Loop in the message queue
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        //Open keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard as soon as the screen is created.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
